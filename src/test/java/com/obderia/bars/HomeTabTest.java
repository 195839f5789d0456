/*
 * Drives the home tab end to end against a live test server, using Robolectric to open screens,
 * click views and send touch gestures. The static helpers register users at fixed offsets from the
 * viewer, sign the viewer in, and read row or card views back out of the UI. Each test covers one
 * flow: card browsing and paging, list rows with banners and paging, filters passed through result
 * screens, following, and buying chat time. Tests share the server and the static GftVariable
 * filter fields, so each test uses its own phone range, latitude and nickname prefix, and setUp
 * resets the filters.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.obderia.db.BasicString;
import com.obderia.db.HttpFormUtil;
import com.obderia.method.FormFile;
import com.obderia.method.EasyToolForMap;
import com.obderia.userinfo.UserInformation;
import com.obderia.userinfo.pic.CycleViewPager;
import com.obderia.variable.GftVariable;

import im.activity.BarChatActivity;

/** The home tab, nearby users as cards and as a list (FragmentYp, YePu, YpList, Filtrate, BuyTime). */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
	private Application app;

	@Before
	public void setUp() {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
		// The filter fields are static and outlive a test, and the filter test leaves cityId at
		// 220100, so every test starts here with no sex, online, city or mark filter.
		GftVariable.isSex = "0";
		GftVariable.isLine = "0";
		GftVariable.cityId = "0";
		GftVariable.marks = "";
	}

	/** A birthday 30 years and 100 days ago: the code shows 30. */
	static String birthday() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -30);
		// Going 100 days past the thirtieth birthday keeps the shown age at 30 whatever today's
		// date is, because the thirty-first birthday is still about 265 days away.
		c.add(Calendar.DAY_OF_YEAR, -100);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Registers a user i * 0.01 degree (1.11 km) north of (lat, lng), south for i < 0, and returns the numeric id. */
	static String user(String phone, String nick, String sex, String city, double lat, double lng, int i) {
		String uid = AppRun.register(phone, "pw1234");
		AppRun.call("SaveUserInfo", "uid", uid, "NickName", nick, "Sex", sex, "Birthday", birthday(), "TalkContent", "hi " + nick);
		// Only latitude moves, so i = 1 puts the user 0.01 degree (about 1.11 km) north and i = -2
		// puts them 0.02 degree (about 2.22 km) south, at the viewer's longitude.
		AppRun.call("UpdateLocation", "uid", uid, "Lat", String.valueOf(lat + i * 0.01), "Lng", String.valueOf(lng), "CityId",
				city, "CityName", "城" + city);
		return AppRun.server().useridOf(phone);
	}

	/** Signs the viewer in, with the fix where StartPage keeps it. */
	void viewer(String phone, double lat, double lng) {
		String uid = AppRun.register(phone, "pw1234");
		AppRun.signIn(phone, "pw1234");
		// commit() writes synchronously, so the viewer's position is stored before any screen is
		// opened.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("LAT", String.valueOf(lat))
				.putString("LNG", String.valueOf(lng)).commit();
		EasyToolForMap.Uid = uid;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int background(View v, int id) {
		// getCreatedFromResId gives the drawable resource the background was inflated from, so
		// tests can compare it with R.drawable ids.
		return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** A tap (x1 == x0) or a sideways swipe on the card stack. */
	static void touch(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		// When x1 equals x0 the loop never runs, which leaves only DOWN and UP: a tap. For 160 to
		// 20 it sends moves at 125, 90, 55 and 20, at t+10 to t+40 ms, then UP at t+60.
		for (int i = 1; x1 != x0 && i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, 100, 0));
		// Gives the card stack time to finish its fling animation before the caller looks at the
		// next card.
		AppRun.settle(400);
	}

	static List<String> nicks(List<Map<String, Object>> users) {
		List<String> l = new ArrayList<String>();
		for (Map<String, Object> m : users) {
			// The user maps use the key "Nickname" with that exact capitalization.
			l.add((String) m.get("Nickname"));
		}
		return l;
	}

	/** The row views of the list now shown, in order. */
	static List<View> rows(YpList yl) {
		// The list lives inside the pull-to-refresh wrapper, so rows are read from its refreshable
		// ListView.
		ListView lv = ((PullToRefreshListView) yl.getView().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Children without iyl_ll_info, such as headers or footers, are skipped. Only children
			// that are currently laid out are seen, so rows off screen are not returned.
			if (lv.getChildAt(i).findViewById(R.id.iyl_ll_info) != null) {
				l.add(lv.getChildAt(i));
			}
		}
		return l;
	}

	@Test
	public void cardsShowTheNearbyUsersSwipeOpenTheProfileAndLoadTheNextPage() throws Exception {
		double lat = 41.0, lng = 90.0;
		// Size 12 lets ids[i] hold card i; index 0 stays unused.
		String[] ids = new String[12];
		for (int i = 1; i <= 11; i++) {
			// Phones run from 13000041101 to 13000041111. Even i is sex "0" and placed i steps
			// south, odd i is sex "1" and placed north. The distance |i| × 1.11 km grows with i,
			// which matches the card1..card11 order the assertions expect.
			ids[i] = user("1300004" + (1100 + i), "card" + i, i % 2 == 0 ? "0" : "1", "510100", lat, lng, i % 2 == 0 ? -i : i);
		}
		// card1's picture: a PNG the server holds (its first banner)
		InputStream in = new URL(BasicString.bannerUrl + "banner1.png").openStream();
		byte[] png = new byte[4096];
		// A single read fills the 4096-byte buffer, and copyOf trims it to the count that read
		// returned.
		png = Arrays.copyOf(png, in.read(png));
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", AppRun.server().uidOf("13000041101"));
		// Uploaded as the multipart field "file", so card1 has a head picture for the card to
		// load.
		HttpFormUtil.post(BasicString.baseUrl + "SaveUserHeadPic", p, new FormFile[] { new FormFile("h.png", png, "file", "image/png") });
		viewer("13000041100", lat, lng);
		MainActivity main = (MainActivity) AppRun.open(new Intent(app, MainActivity.class));
		// Waits for the first page of nearby users to arrive before the card stack is inspected.
		AppRun.settle(1500);
		FragmentYp fy = (FragmentYp) main.getCurrentActivity();
		SwipeFlingAdapterView cards = (SwipeFlingAdapterView) fy.findViewById(R.id.my_frame3);
		// Eleven users match, but only ten are in the adapter, so card11 has to come from the
		// following page.
		assertEquals(10, cards.getAdapter().getCount());
		View top = cards.getSelectedView();
		assertEquals("card1", text(top, R.id.iy_tv_niakname));
		assertEquals("30岁", text(top, R.id.iy_tv_age));
		assertEquals("城510100", text(top, R.id.iy_tv_address));
		assertEquals("hi card1", text(top, R.id.iy_tv_singtrue));
		ImageView picView = (ImageView) top.findViewById(R.id.iy_iv_pic);
		// Polls up to 100 times at 100 ms, about 10 s in all, because the picture loads
		// asynchronously.
		for (int i = 0; i < 100 && picView.getDrawable() == null; i++) {
			AppRun.settle(100);
		}
		Drawable pic = picView.getDrawable();
		// Width and height are compared as one string, so a mismatch shows both values.
		assertEquals(64 + "x" + 24, pic.getIntrinsicWidth() + "x" + pic.getIntrinsicHeight());

		// a tap opens the top user's profile; the chat button opens the chat with that user
		touch(cards, 160, 160);
		// getNextStartedActivity removes the intent it returns, so the chat intent read below is
		// the one that comes after the profile.
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(UserInformation.class.getName(), profile.getComponent().getClassName());
		assertEquals(ids[1], profile.getStringExtra("USER_ID"));
		cards.getSelectedView().findViewById(R.id.iy_ll_chat).performClick();
		// The chat button takes longer than a tap to start its activity, hence the 3 s wait.
		AppRun.settle(3000);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(BarChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13000041101@bars.local", chat.getStringExtra("to"));
		assertEquals(ids[1], chat.getStringExtra("userId"));

		// swiping left and right moves through the users; past the tenth the next page comes
		for (int i = 1; i <= 10; i++) {
			assertEquals("card" + i, text(cards.getSelectedView(), R.id.iy_tv_niakname));
			// Odd i swipes right to 300 and even i swipes left to 20. Both directions remove the
			// top card, so card i is on top at step i.
			touch(cards, 160, i % 2 == 0 ? 20 : 300);
		}
		AppRun.settle(1000);
		// Once the tenth card is swiped away, the next page has loaded and card11 is on top.
		assertEquals("card11", text(cards.getSelectedView(), R.id.iy_tv_niakname));
	}

	@Test
	public void listShowsDistancesBannersAndThePageAfter() throws Exception {
		double lat = 42.0, lng = 90.0;
		for (int i = 1; i <= 11; i++) {
			user("1300004" + (1200 + i), "row" + i, "1", "510100", lat, lng, i);
		}
		viewer("13000041200", lat, lng);
		// FragmentYp is opened on its own, without MainActivity around it.
		FragmentYp fy = (FragmentYp) AppRun.open(new Intent(app, FragmentYp.class));
		// The switch button moves from the card stack to the list (fy.yl).
		fy.findViewById(R.id.fy_ll_switch).performClick();
		AppRun.settle(1500);
		List<View> rows = rows(fy.yl);
		assertEquals("row1", text(rows.get(0), R.id.iyl_tv_nickname));
		// row1 is one step north, 0.01 degree or 1.11 km, and row2 is two steps, 2.22 km.
		assertEquals("1.11km", text(rows.get(0), R.id.iyl_tv_distance));
		assertEquals("30岁", text(rows.get(0), R.id.iyl_tv_age_star));
		assertEquals("2.22km", text(rows.get(1), R.id.iyl_tv_distance));

		// the banners of getbannerpics cycle in the pager; a tap opens Banner
		CycleViewPager banner = (CycleViewPager) fy.getFragmentManager().findFragmentById(R.id.yl_fl_banner);
		ViewPager pager = (ViewPager) banner.getView().findViewById(R.id.cycle_view_pager);
		assertEquals(3 + 2, pager.getAdapter().getCount());
		pager.getChildAt(0).performClick();
		assertEquals(Banner.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// pulling up past the end loads Page 1 and adds it under the first ten
		PullToRefreshListView ptr = (PullToRefreshListView) fy.yl.getView().findViewById(R.id.pull_to_refresh_listview);
		ListView lv = ptr.getRefreshableView();
		// Twenty scrolls of 300 px bring the list to its end, so the next drag starts the pull-up
		// load.
		for (int i = 0; i < 20; i++) {
			lv.scrollListBy(300);
			AppRun.settle(50);
		}
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
		for (int i = 1; i <= 8; i++) {
			// Drags upward from y = 300 in eight 30 px steps to y = 60, 240 px in all, within 200
			// ms.
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 160, 300 - 30 * i, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, 60, 0));
		AppRun.settle(1500);
		// The ListView wraps YPListAdapter in a HeaderViewListAdapter because of its headers and
		// footers, so it is unwrapped to reach mList.
		List<Map<String, Object>> shown = ((YPListAdapter) ((HeaderViewListAdapter) lv.getAdapter())
				.getWrappedAdapter()).mList;
		assertTrue(shown.size() > 10);
		// Index 9 is the last user of the first page and index 10 the first of the next, which
		// shows the new page was appended after the first ten.
		assertEquals("row10", shown.get(9).get("Nickname"));
		assertEquals("row11", shown.get(10).get("Nickname"));

		// back to the cards and to a new list: the banner is there again
		fy.findViewById(R.id.fy_ll_switch).performClick();
		// Two clicks go back to the cards and then to a rebuilt list, so the banner fragment is
		// looked up again.
		fy.findViewById(R.id.fy_ll_switch).performClick();
		AppRun.settle(1500);
		banner = (CycleViewPager) fy.getFragmentManager().findFragmentById(R.id.yl_fl_banner);
		assertEquals(5, ((ViewPager) banner.getView().findViewById(R.id.cycle_view_pager)).getAdapter().getCount());
		rows = rows(fy.yl);
		rows.get(0).findViewById(R.id.iyl_ll_info).performClick();
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(UserInformation.class.getName(), profile.getComponent().getClassName());
		// A list row hands the profile the phone as "toPhone", where a card tap sends "USER_ID".
		assertEquals("13000041201", profile.getStringExtra("toPhone"));
		rows.get(0).findViewById(R.id.iyl_ll_chat).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(BarChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13000041201@bars.local", chat.getStringExtra("to"));
	}

	/** Opens the screen the activity started for a result. */
	static Activity child(Activity parent, int requestCode) throws Exception {
		// Pops the next started-for-result intent and checks its request code before opening the
		// screen it names.
		IntentForResult r = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		return AppRun.open(r.intent);
	}

	/** Hands the finished screen's result back to the one that started it. */
	static void back(Activity parent, Activity child) {
		// Only a screen that has called finish() has a final result to hand back.
		assertTrue(child.isFinishing());
		// Delivers the child's result code and data to the parent; the settle that follows lets
		// the parent reload its list.
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		AppRun.settle(1500);
	}

	static List<String> mine(FragmentYp fy, String prefix) {
		List<String> l = new ArrayList<String>();
		// Only nicknames with this test's prefix are kept, so users that other tests registered on
		// the shared server are ignored.
		for (String n : nicks(fy.yp.list)) {
			if (n.startsWith(prefix)) {
				l.add(n);
			}
		}
		return l;
	}

	@Test
	public void filtersNarrowTheUsersShownAndAreKept() throws Exception {
		double lat = 43.0, lng = 90.0;
		// Two cities, each with one sex "1" user and one sex "0" user, so every filter combination
		// leaves a distinct set.
		user("13000041301", "flt1", "1", "220100", lat, lng, 1);
		user("13000041302", "flt2", "0", "220100", lat, lng, 2);
		user("13000041303", "flt3", "1", "430100", lat, lng, 3);
		user("13000041304", "flt4", "0", "430100", lat, lng, 4);
		viewer("13000041300", lat, lng);
		FragmentYp fy = (FragmentYp) AppRun.open(new Intent(app, FragmentYp.class));
		assertEquals("[flt1, flt2, flt3, flt4]", mine(fy, "flt").toString());

		// male (2) only
		fy.findViewById(R.id.fy_ll_filtrate).performClick();
		// 66 is the request code FragmentYp uses to start the filter screen; the city list below
		// uses 101.
		Activity f = child(fy, 66);
		f.findViewById(R.id.cfs_rl_male).performClick();
		f.findViewById(R.id.cfs_bt_sure).performClick();
		back(fy, f);
		assertEquals("[flt1, flt3]", mine(fy, "flt").toString());

		// a city from CityList, then female: both rules hold, the earlier choice is replaced
		fy.findViewById(R.id.fy_ll_filtrate).performClick();
		f = child(fy, 66);
		f.findViewById(R.id.cfs_rl_area).performClick();
		Activity cities = child(f, 101);
		ListView lv = (ListView) cities.findViewById(R.id.city_lv);
		// Picks the item at position 1 (id 1). The assertion expects it to name 长春市, and combined
		// with the female rule it leaves only flt2 from city 220100.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		back(f, cities);
		assertEquals("长春市", text(f.getWindow().getDecorView(), R.id.cfs_tv_city));
		f.findViewById(R.id.cfs_rl_female).performClick();
		// online is a switch: on, then off again
		f.findViewById(R.id.cfs_rl_online).performClick();
		// Each click flips isLine, so two clicks leave the online filter off.
		assertEquals("1", GftVariable.isLine);
		f.findViewById(R.id.cfs_rl_online).performClick();
		assertEquals("0", GftVariable.isLine);
		f.findViewById(R.id.cfs_bt_sure).performClick();
		back(fy, f);
		assertEquals("[flt2]", mine(fy, "flt").toString());

		// the search text is kept with the filters; "all" drops sex and search but keeps the city
		((TextView) fy.findViewById(R.id.fy_et_seach_content)).setText("flt4");
		fy.findViewById(R.id.fy_ll_go).performClick();
		AppRun.settle(1500);
		// With female and 220100 still in force, the search "flt4" finds nobody, so the toast is
		// shown.
		assertEquals("没有搜索到相关数据", ShadowToast.getTextOfLatestToast());
		fy.findViewById(R.id.fy_ll_filtrate).performClick();
		f = child(fy, 66);
		f.findViewById(R.id.cfs_rl_all).performClick();
		f.findViewById(R.id.cfs_bt_sure).performClick();
		back(fy, f);
		assertEquals("[flt1, flt2]", mine(fy, "flt").toString());
		// The city choice survives "all", which is why flt3 and flt4 stay out.
		assertEquals("220100", GftVariable.cityId);

		// closing Filtrate without "sure" changes nothing
		fy.findViewById(R.id.fy_ll_filtrate).performClick();
		f = child(fy, 66);
		f.findViewById(R.id.cfs_rl_male).performClick();
		// Cancel finishes the screen without "sure", so the male choice is never applied.
		f.findViewById(R.id.cfs_ll_cancel).performClick();
		back(fy, f);
		assertEquals("[flt1, flt2]", mine(fy, "flt").toString());
	}

	static String follows(String viewerPhone, String target) {
		// GetUserDetail is read as the viewer, so isinterest reflects whether the viewer follows
		// target.
		Map<String, Object> u = (Map<String, Object>) AppRun.call("GetUserDetail", "uid",
				AppRun.server().uidOf(viewerPhone), "userid", target).get("userinfo");
		// Joins the follow flag and the follower count, giving "1/1" right after a follow and
		// "0/0" after the unfollow.
		return u.get("isinterest") + "/" + u.get("Interset_num");
	}

	@Test
	public void followFromACardOrARowTogglesTheMarkTheCountAndTheServer() throws Exception {
		double lat = 44.0, lng = 90.0;
		String a = user("13000041401", "fol1", "1", "510100", lat, lng, 1);
		viewer("13000041400", lat, lng);
		FragmentYp fy = (FragmentYp) AppRun.open(new Intent(app, FragmentYp.class));
		SwipeFlingAdapterView cards = (SwipeFlingAdapterView) fy.findViewById(R.id.my_frame3);
		View top = cards.getSelectedView();
		assertEquals("fol1", text(top, R.id.iy_tv_niakname));
		// Before any follow the icon is public_fouces_on, and it switches to public_fouces_off
		// once followed.
		assertEquals(R.drawable.public_fouces_on, background(top, R.id.iy_iv_fouces));
		top.findViewById(R.id.iy_rl_fouces).performClick();
		AppRun.settle(500);
		// The card view is looked up again after each click, so the assertions read the view now
		// shown.
		top = cards.getSelectedView();
		assertEquals("1", text(top, R.id.iy_tv_fouces_number));
		assertEquals(R.drawable.public_fouces_off, background(top, R.id.iy_iv_fouces));
		// The server is checked as well as the card, so the click really sent the follow.
		assertEquals("1/1", follows("13000041400", a));
		top.findViewById(R.id.iy_rl_fouces).performClick();
		AppRun.settle(500);
		top = cards.getSelectedView();
		assertEquals("0", text(top, R.id.iy_tv_fouces_number));
		assertEquals(R.drawable.public_fouces_on, background(top, R.id.iy_iv_fouces));
		assertEquals("0/0", follows("13000041400", a));

		// the same from a row of the list
		fy.findViewById(R.id.fy_ll_switch).performClick();
		AppRun.settle(1500);
		// fol1 is the only user at latitude 44, so it is the first row.
		View row = rows(fy.yl).get(0);
		row.findViewById(R.id.iyl_ll_fouces).performClick();
		AppRun.settle(500);
		// The row is fetched again after the click, so the assertions read the view now shown.
		row = rows(fy.yl).get(0);
		assertEquals("1", text(row, R.id.iyl_tv_fouces_number));
		assertEquals(R.drawable.public_fouces_off, background(row, R.id.iyl_iv_fouces));
		assertEquals("1/1", follows("13000041400", a));
		row.findViewById(R.id.iyl_ll_fouces).performClick();
		AppRun.settle(500);
		assertEquals("0", text(rows(fy.yl).get(0), R.id.iyl_tv_fouces_number));
		assertEquals("0/0", follows("13000041400", a));
	}

	@Test
	public void buyTimeRefusesWithTooFewCoinsAndOpensTheChatOnceBought() throws Exception {
		String peer = user("13000041501", "time1", "0", "510100", 45.0, 90.0, 1);
		viewer("13000041500", 45.0, 90.0);
		// the extras YePu hands to BuyTime for a paid chat
		Intent i = new Intent(app, BuyTime.class).putExtra("to", "13000041501@bars.local").putExtra("picurl2", "")
				.putExtra("sex", "0").putExtra("Nickname", "time1").putExtra("userId", peer)
				.putExtra("userName", "13000041501");
		Activity buy = AppRun.open(i);
		// "Sure" with no length chosen only shows a toast and starts nothing.
		buy.findViewById(R.id.bt_bt_sure).performClick();
		assertEquals("您还未选择要购买的时间", ShadowToast.getTextOfLatestToast());
		// The twenty option is tried with a balance of 0 gems; it fails and the screen stays open.
		buy.findViewById(R.id.bt_rl_twenty).performClick();
		AppRun.settle(1000);
		assertEquals("购买时间失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(buy.isFinishing());
		// gem returns a floating value, so the comparison uses a delta of 0.
		assertEquals(0, AppRun.server().gem(AppRun.server().useridOf("13000041500")), 0);

		// With 30 gems the same option goes through.
		AppRun.server().addGem(AppRun.server().useridOf("13000041500"), 30);
		buy.findViewById(R.id.bt_rl_twenty).performClick();
		AppRun.settle(1000);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(BarChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13000041501@bars.local", chat.getStringExtra("to"));
		// A successful purchase hands the chat a recordId.
		assertNotNull(chat.getStringExtra("recordId"));
		assertTrue(buy.isFinishing());
		// The balance falls from 30 to 10, so the twenty option costs 20 gems.
		assertEquals(10, AppRun.server().gem(AppRun.server().useridOf("13000041500")), 0);
	}
}
