/*
 * Starts the app from StartPage and follows where the splash leads: the guide on a first launch,
 * MainActivity with its five tabs for a signed-in user, no screen if the splash is left early, and
 * a toast when there is no network. After opening StartPage each test settles 3500 so the splash's
 * delayed step can run. The signed-in test also supplies a GPS fix and a geocoder answer before
 * the lifecycle goes on. It then checks which services started and that the server stored the
 * location.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.obderia.db.BasicString;

import im.service.IMChatService;
import im.service.IMSystemMsgService;
import im.service.ReConnectService;
import push.service.PushConnectService;

/** The app starts as a user starts it, from StartPage. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
	private Application app;

	@Before
	public void setUp() {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	private Activity start() throws Exception {
		Activity a = AppRun.open(new Intent(app, StartPage.class));
		// The splash acts after a delay; settling 3500 lets it open its next screen.
		AppRun.settle(3500);
		return a;
	}

	@Test
	public void firstLaunchShowsTheGuideWhichEndsAtLoginAndRegister() throws Exception {
		start();
		Activity guide = AppRun.next();
		assertEquals(GuideActivity.class, guide.getClass());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		// Jumps to the last guide page, where the start button is used.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		AppRun.settle(300);
		guide.findViewById(R.id.guide_bt_start).performClick();
		assertEquals(LoginAndRegister.class, AppRun.next().getClass());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void signedInUserReachesTheFiveTabsAndSendsTheLocation() throws Exception {
		BasicString.glIMLogin = false; // a new process: no chat session yet
		String phone = "13900000901";
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		// Same coordinates that GetArounds is queried with below.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.66);
		fix.setLongitude(104.06);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Only created at first, so the geocoder inside mLocationClient exists but has not been
		// asked yet; its shadow is primed before start.
		ActivityController<StartPage> c = Robolectric.buildActivity(StartPage.class, new Intent(app, StartPage.class)).create();
		Address address = new Address(Locale.CHINA);
		address.setLocality("成都市");
		Shadow.<ShadowGeocoder>extract(ReflectionHelpers.getField(c.get().mLocationClient, "geocoder"))
				.setFromLocation(Collections.singletonList(address));
		c.start().postCreate(null).resume().visible();
		AppRun.settle(3500);
		Activity main = AppRun.next();
		assertEquals(MainActivity.class, main.getClass());
		TabHost tabs = ((MainActivity) main).getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// Tab classes in tab order; each tab must show its screen once selected and settled.
		String[] screens = { "FragmentYp", "NewsTab", "RequirementsAndSkills", "Found", "MyBaseInform" };
		for (int i = 0; i < screens.length; i++) {
			tabs.setCurrentTab(i);
			AppRun.settle(300);
			assertEquals(screens[i], ((MainActivity) main).getCurrentActivity().getClass().getSimpleName());
		}
		// the push service, and once the home tab has signed in to the chat server, the chat services
		List<String> started = new ArrayList<String>();
		// Up to 100 rounds of settling 100, draining every started service each round and stopping
		// early once IMChatService appears.
		for (int i = 0; i < 100 && !started.contains(IMChatService.class.getName()); i++) {
			AppRun.settle(100);
			for (Intent s = shadowOf(app).getNextStartedService(); s != null; s = shadowOf(app).getNextStartedService()) {
				started.add(s.getComponent().getClassName());
			}
		}
		assertTrue(started.toString(), started.containsAll(Arrays.asList(PushConnectService.class.getName(),
				IMChatService.class.getName(), ReConnectService.class.getName(), IMSystemMsgService.class.getName())));
		Map<String, String> q = new HashMap<String, String>();
		q.put("lat", "30.66");
		q.put("lng", "104.06");
		q.put("Limit", "200");
		boolean located = false;
		for (Object u : (List<?>) AppRun.server().call("GetArounds", q).get("users")) {
			Map<?, ?> m = (Map<?, ?>) u;
			// The query uses the fix's own coordinates, so a stored location shows distance 0.00
			// for this phone.
			located |= phone.equals(m.get("Phone")) && "0.00".equals(m.get("Distance"));
		}
		assertTrue("UpdateLocation sent the fix", located);
	}

	@Test
	public void leavingDuringTheSplashOpensNoScreen() throws Exception {
		// Destroyed right after setup, before the splash delay runs out.
		Robolectric.buildActivity(StartPage.class, new Intent(app, StartPage.class)).setup().pause().stop().destroy();
		AppRun.settle(3500);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkStartPageSaysSo() throws Exception {
		// No active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals("网络异常，请检查是否打开网络连接", ShadowToast.getTextOfLatestToast());
	}
}
