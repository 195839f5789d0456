/*
 * Drives the FOUND tab end to end against the test server that AppRun exposes, covering the
 * friends circle, the mood diary, mood details with replies, nearby people and the popularity and
 * charm rankings. Each test registers its own users through the user helper, signs in as one of
 * them and enters a screen through fromFound or by building the activity directly. It then reads
 * rows back through column. Server state is set up through AppRun.call and AppRun.server().call,
 * which bypass the UI, and is checked the same way. Lists are PullToRefresh wrappers, so the list
 * helper unwraps them and item positions carry a one-row offset.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.found.FriendDetails;
import com.obderia.found.NPAdapter;
import com.obderia.found.NearbyPersoal;
import com.obderia.list.ListTab;
import com.obderia.list.SentimentList;
import com.obderia.my.mooddiary.FriendsCircle;
import com.obderia.my.mooddiary.MoodDiary;
import com.obderia.my.mooddiary.PublishedActivity;
import com.obderia.userinfo.UserInformation;

/** The FOUND tab — nearby people, the friends circle with moods and replies, rankings. */
@RunWith(RobolectricTestRunner.class)
public class FoundTest {
	/**
	 * Robolectric application used for intents, shared preferences and the shadows that report
	 * started activities, popups and toasts.
	 */
	private Application app;

	@Before
	public void setUp() {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** Registers a user with the profile PersonalInformation would save; returns the uid. */
	private String user(String phone, String nick, String sex, String lat, String lng, String cityId) {
		// Registers with a fixed password, so every test signs in with "pw1111".
		String uid = AppRun.register(phone, "pw1111");
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", uid);
		p.put("NickName", nick);
		p.put("Sex", sex);
		p.put("Birthday", "1995-03-08");
		p.put("cityid", cityId);
		AppRun.server().call("SaveUserInfo", p);
		// A null lat skips UpdateLocation, so that user has no stored position. The ranking and
		// mood tests pass null because they never use distance.
		if (lat != null) {
			// The map is reused for the second request, so it is cleared to keep the profile
			// fields out of the location update.
			p.clear();
			p.put("uid", uid);
			p.put("Lat", lat);
			p.put("Lng", lng);
			AppRun.server().call("UpdateLocation", p);
		}
		return uid;
	}

	/**
	 * Opens Found, clicks one of its entry rows and returns the activity that the click started.
	 * The 800 ms settle lets the first load finish before the caller reads the screen.
	 */
	private Activity fromFound(int row) throws Exception {
		Activity found = AppRun.open(new Intent(app, Found.class));
		found.findViewById(row).performClick();
		Activity a = AppRun.next();
		AppRun.settle(800);
		return a;
	}

	/**
	 * Unwraps the PullToRefresh view into its inner ListView. That list has an extra row at the
	 * top, which is why item clicks below add 1 to a name's index and why getChildAt(1) is the
	 * first real entry.
	 */
	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The texts of one view id in the list's rows, in order (header and footer rows skipped). */
	private static List<String> column(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		// getView is called with a null convertView, so a fresh row is built for every item and
		// rows that are off screen are read too. Items whose getItem is null are the header or
		// footer and are skipped.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) != null) {
				View row = lv.getAdapter().getView(i, null, lv);
				out.add(((TextView) row.findViewById(id)).getText().toString());
			}
		}
		return out;
	}

	/**
	 * Content of the most recent popup window, which is where the condition and selector dialogs
	 * put their choices and their confirm button.
	 */
	private View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** Picks a picture in PublishedActivity as the gallery would answer ACTION_PICK. */
	private void pick(Activity pub, int colour) throws Exception {
		// Builds a 40×30 bitmap filled with one colour and writes it as a PNG into the cache dir.
		// The receiving test can then tell the two pictures apart by colour and check their width.
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(colour);
		File f = File.createTempFile("pick", ".png", app.getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		GridView grid = (GridView) pub.findViewById(R.id.noScrollgridview);
		// The last grid cell is the add slot, and clicking it must start an ACTION_PICK request.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, asked.getAction());
		// Hands the file URI back as the gallery's answer to that request, so the picture joins
		// the grid.
		shadowOf(pub).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	@Test
	public void aMoodWithTwoPicturesReachesAFollowerWhoseReplyComesBack() throws Exception {
		String a = "13000060101", b = "13000060102";
		String uidA = user(a, "Anna", "0", null, null, "0");
		user(b, "Ben", "1", null, null, "0");
		// Makes B follow A through the server directly; B's circle only shows A's mood because of
		// this.
		AppRun.call("Attention", "uid", AppRun.server().uidOf(b), "touid", uidA);

		// A writes from the friends circle, which has nothing yet, and sees the mood on coming back
		AppRun.signIn(a, "pw1111");
		Activity found = AppRun.open(new Intent(app, Found.class));
		found.findViewById(R.id.mf_rl_friend).performClick();
		// Building a controller from the started intent, instead of using AppRun.next, lets the
		// test pause and resume the circle around the publish screen.
		ActivityController<FriendsCircle> circle = Robolectric.buildActivity(FriendsCircle.class,
				shadowOf(app).getNextStartedActivity()).setup();
		AppRun.settle(800);
		// A has no moods yet, so the circle shows its empty prompt.
		assertEquals(View.VISIBLE, circle.get().findViewById(R.id.fc_ll_no_diray).getVisibility());
		circle.get().findViewById(R.id.fc_ll_publish).performClick();
		// The circle is paused while PublishedActivity is in front, so the later resume triggers
		// the reload that shows the new mood.
		circle.pause();
		Activity pub = AppRun.next();
		// Red first and green second, which the pixel check for B's view relies on.
		pick(pub, 0xffff0000);
		pick(pub, 0xff00ff00);
		((EditText) pub.findViewById(R.id.selectimg_et_content)).setText("Sunny by the river");
		pub.findViewById(R.id.selectimg_ll_send).performClick();
		AppRun.settle(1500);
		// Success toast after the upload, and the publish screen then finishes itself.
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pub.isFinishing());
		circle.resume();
		AppRun.settle(800);
		assertEquals(View.VISIBLE, circle.get().findViewById(R.id.fc_ll_lv).getVisibility());
		// Exactly one mood, with the typed text.
		assertEquals("[Sunny by the river]", column(list(circle.get(), R.id.pull_to_refresh_listview), R.id.ifc_tv_talk).toString());

		// ... and in the mood diary, with both pictures
		circle.get().findViewById(R.id.cf_iv_head).performClick();
		Activity diary = AppRun.next();
		AppRun.settle(1500);
		ListView days = list(diary, R.id.md_pull_to_refresh_listview);
		// getChildAt(1) skips the header row. The first day's grid must hold both uploaded
		// pictures.
		GridView pics = (GridView) days.getChildAt(1).findViewById(R.id.imd_gv);
		assertEquals(2, pics.getAdapter().getCount());

		// B, who follows A, sees it with the pictures loaded from the server
		AppRun.signIn(b, "pw1111");
		Activity bCircle = fromFound(R.id.mf_rl_friend);
		AppRun.settle(1500);
		ListView rows = list(bCircle, R.id.pull_to_refresh_listview);
		View row = rows.getChildAt(1);
		assertEquals("Anna", ((TextView) row.findViewById(R.id.ifc_tv_nickName)).getText().toString());
		assertEquals("Sunny by the river", ((TextView) row.findViewById(R.id.ifc_tv_talk)).getText().toString());
		GridView grid = (GridView) row.findViewById(R.id.ifc_gv);
		// Both pictures are laid out as grid children; their bitmaps are still loading at this
		// point.
		assertEquals(2, grid.getChildCount());
		// Waits up to 100 × 100 ms for the second picture's drawable to become a BitmapDrawable,
		// which marks the asynchronous download as finished.
		for (int i = 0; i < 100 && !(((ImageView) grid.getChildAt(1).findViewById(R.id.igp_pic))
				.getDrawable() instanceof BitmapDrawable); i++) {
			AppRun.settle(100);
		}
		for (int i = 0; i < 2; i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getChildAt(i)
					.findViewById(R.id.igp_pic)).getDrawable()).getBitmap();
			assertEquals(40, shown.getWidth());
			int px = shown.getPixel(20, 15);
			// The channel checks allow for PNG round-trip loss. For example, 0xffff0000 & 0xff0000
			// = 0xff0000, which is above 0xe00000, so the first picture must still be mostly red
			// and the second mostly green.
			assertTrue(Integer.toHexString(px), i == 0 ? (px & 0xff0000) > 0xe00000 : (px & 0xff00) > 0xe000);
		}

		// B replies in the details
		row.findViewById(R.id.ifc_ll_comments).performClick();
		Activity details = AppRun.next();
		assertEquals(FriendDetails.class, details.getClass());
		// Opens the comment box in FriendDetails before typing.
		details.findViewById(R.id.fd_ll_comments).performClick();
		((EditText) details.findViewById(R.id.fd_et_content)).setText("Lovely light");
		details.findViewById(R.id.fd_bt_submit).performClick();
		AppRun.settle(1000);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// fd_lv is a plain ListView, so column(Activity, …) needs no unwrapping and has no header
		// offset.
		assertEquals("[Lovely light]", column(details, R.id.fd_lv, R.id.ir_tv_recontent).toString());

		// A opens the same mood and reads B's reply
		AppRun.signIn(a, "pw1111");
		Activity aCircle = fromFound(R.id.mf_rl_friend);
		list(aCircle, R.id.pull_to_refresh_listview).getChildAt(1).findViewById(R.id.ifc_ll_comments).performClick();
		Activity aDetails = AppRun.next();
		// Seen from A, the reply names its author Ben and keeps its text.
		assertEquals("[Ben]", column(aDetails, R.id.fd_lv, R.id.ir_tv_nickName).toString());
		assertEquals("[Lovely light]", column(aDetails, R.id.fd_lv, R.id.ir_tv_recontent).toString());
	}

	/**
	 * Overload for plain ListViews found by id in an activity.
	 */
	private static List<String> column(Activity a, int listId, int id) {
		return column((ListView) a.findViewById(listId), id);
	}

	@Test
	public void emptyMoodsRepliesAndCirclesSayWhatTheCodeSays() throws Exception {
		String a = "13000060111", b = "13000060112";
		String uidA = user(a, "Ada", "0", null, null, "0");
		String uidB = user(b, "Bo", "1", null, null, "0");

		// a user with no moods and who follows nobody: both screens show their empty prompt
		AppRun.signIn(a, "pw1111");
		// Built as a controller so the diary can be paused while the publish screen is open and
		// resumed to reload.
		ActivityController<MoodDiary> diaryRun = Robolectric.buildActivity(MoodDiary.class,
				new Intent(app, MoodDiary.class)).setup();
		AppRun.settle(800);
		Activity diary = diaryRun.get();
		// With no moods, the empty-day prompt is shown and the list container is GONE.
		assertEquals(View.VISIBLE, diary.findViewById(R.id.md_ll_noday).getVisibility());
		assertEquals(View.GONE, diary.findViewById(R.id.md_ll_lv).getVisibility());
		Activity circle = fromFound(R.id.mf_rl_friend);
		assertEquals(View.VISIBLE, circle.findViewById(R.id.fc_ll_no_diray).getVisibility());

		// an empty mood is refused before anything is sent; a mood without pictures then fills the diary
		diary.findViewById(R.id.md_ll_noday).performClick();
		diaryRun.pause();
		Activity pub = AppRun.next();
		assertEquals(PublishedActivity.class, pub.getClass());
		pub.findViewById(R.id.selectimg_ll_send).performClick();
		AppRun.settle(500);
		// Sending with no text is refused with a toast, and the screen stays open.
		assertEquals("心情内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(pub.isFinishing());
		// Asks the server for A's moods starting from sayId "0". An empty list proves the refused
		// mood never reached the server.
		List<?> says = (List<?>) AppRun.call("GetSayDetails", "uid", uidA, "sayId", "0").get("data");
		assertEquals(0, says.size());
		((EditText) pub.findViewById(R.id.selectimg_et_content)).setText("Rainy");
		pub.findViewById(R.id.selectimg_ll_send).performClick();
		AppRun.settle(1000);
		assertTrue(pub.isFinishing());
		diaryRun.resume();
		AppRun.settle(800);
		assertEquals(View.VISIBLE, diary.findViewById(R.id.md_ll_lv).getVisibility());
		assertEquals(View.GONE, diary.findViewById(R.id.md_ll_noday).getVisibility());
		says = (List<?>) AppRun.call("GetSayDetails", "uid", uidA, "sayId", "0").get("data");
		// A mood sent without pictures is stored with an empty SayFile.
		assertEquals("", ((Map<?, ?>) says.get(0)).get("SayFile"));
		// TalkID of the stored mood, used to reply to it and to open its details.
		String sayId = (String) ((Map<?, ?>) says.get(0)).get("TalkID");

		// B (not following) does not see A's mood; a reply to a reply names whom it answers
		AppRun.signIn(b, "pw1111");
		// B does not follow A here, so B's circle stays on the empty prompt.
		assertEquals(View.VISIBLE, fromFound(R.id.mf_rl_friend).findViewById(R.id.fc_ll_no_diray).getVisibility());
		// B's reply goes straight to the server, giving A a reply to answer.
		AppRun.call("ReSay", "uid", uidB, "SayRecordId", sayId, "SayLevel", "0", "SayContent", "Hi Ada");
		AppRun.signIn(a, "pw1111");
		// FriendDetails takes the mood from these extras, including the raw time string.
		Intent open = new Intent(app, FriendDetails.class).putExtra("TALKID", sayId).putExtra("NICKNAME", "Ada")
				.putExtra("HEADURL", "").putExtra("TALKTIME", "2015-03-08T10:20:00").putExtra("TALKCONETNT", "Rainy");
		Activity details = AppRun.open(open);
		// Time display: "2015-03-08T10:20:00" is shown as "2015-03-08 10:20", with the T replaced
		// and the seconds dropped.
		assertEquals("2015-03-08 10:20", ((TextView) details.findViewById(R.id.fd_tv_time)).getText().toString());
		// A mood without pictures gives an empty picture grid.
		assertEquals(0, ((GridView) details.findViewById(R.id.fd_gv)).getAdapter().getCount());
		ListView replies = (ListView) details.findViewById(R.id.fd_lv);
		// Clicking Bo's reply at position 0 opens the comment box aimed at that reply.
		replies.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, details.findViewById(R.id.fd_rl_comments).getVisibility());
		EditText text = (EditText) details.findViewById(R.id.fd_et_content);
		StringBuilder longText = new StringBuilder();
		// 101 characters, one over the limit that the refusal toast states.
		for (int i = 0; i < 101; i++) {
			longText.append('x');
		}
		text.setText(longText);
		details.findViewById(R.id.fd_bt_submit).performClick();
		assertEquals("评论内容不能超过100个字符", ShadowToast.getTextOfLatestToast());
		text.setText("Hi Bo");
		details.findViewById(R.id.fd_bt_submit).performClick();
		AppRun.settle(1000);
		// Position 1 is Ada's answer, which follows Bo's reply.
		View second = replies.getAdapter().getView(1, null, replies);
		assertEquals("Ada", ((TextView) second.findViewById(R.id.ir_tv_nickName)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.ir_tv_reply_nickName).getVisibility());
		assertEquals("Bo", ((TextView) second.findViewById(R.id.ir_tv_reply_nickName)).getText().toString());
		// An answer to a reply shows the answered nickname separately and prefixes its text with a
		// full-width colon.
		assertEquals("：Hi Bo", ((TextView) second.findViewById(R.id.ir_tv_recontent)).getText().toString());
		View first = replies.getAdapter().getView(0, null, replies);
		// A direct reply to the mood has no answered nickname, so that view is GONE.
		assertEquals(View.GONE, first.findViewById(R.id.ir_tv_reply_nickName).getVisibility());
	}

	@Test
	public void nearbyPeopleAreNearestFirstFilteredBySexAndOpenTheirProfile() throws Exception {
		String viewer = "13000060121";
		// All four users share a longitude, so distance is set by latitude alone: NearBoy is
		// 0.005° away, NearGirl 0.01° and FarGirl 0.09°.
		user(viewer, "Vic", "1", "30.5600", "104.1800", "0");
		user("13000060122", "NearGirl", "0", "30.5700", "104.1800", "0");
		user("13000060123", "FarGirl", "0", "30.6500", "104.1800", "0");
		user("13000060124", "NearBoy", "1", "30.5650", "104.1800", "0");
		AppRun.signIn(viewer, "pw1111");
		// The screen reads the viewer's position from these preferences as well as from the
		// server.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("LAT", "30.5600")
				.putString("LNG", "104.1800").commit();
		Activity near = fromFound(R.id.mf_rl_nearby);
		assertEquals(NearbyPersoal.class, near.getClass());
		ListView lv = list(near, R.id.nearby_people_list1);
		List<String> names = column(lv, R.id.ifn_tv_nickname);
		assertTrue(names.toString(), names.indexOf("NearGirl") < names.indexOf("FarGirl"));
		assertTrue(names.indexOf("NearBoy") < names.indexOf("NearGirl"));
		// 0.01° of latitude × about 111.2 km per degree gives 1.11 km, shown with two decimals.
		assertEquals("1.11km", column(lv, R.id.ifn_tv_distance).get(names.indexOf("NearGirl")));

		// FarGirl was last seen long ago: the online option leaves her out
		Object far = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(AppRun.server(), "store"), "byPhone",
				ClassParameter.from(String.class, "13000060123"));
		ReflectionHelpers.setField(far, "lastSeen", 0L);
		// Each row gives a condition id, the title it must show, a name that must be listed, and a
		// name that must be listed only when the condition is cd_ll_all. The order shows that
		// conditions replace each other: female right after online lists FarGirl again, and online
		// right after male lists NearGirl.
		String[][] filters = { { "cd_ll_female", "只看女生", "NearGirl", "NearBoy" },
				{ "cd_ll_male", "只看男生", "NearBoy", "NearGirl" }, { "cd_ll_all", "查看全部", "NearGirl", "NearBoy" },
				{ "cd_ll_on_line", "在线", "NearBoy", "FarGirl" }, { "cd_ll_female", "只看女生", "FarGirl", "NearBoy" },
				{ "cd_ll_male", "只看男生", "NearBoy", "NearGirl" }, { "cd_ll_on_line", "在线", "NearGirl", "FarGirl" },
				{ "cd_ll_all", "查看全部", "NearBoy", "FarGirl" } };
		for (String[] f : filters) {
			near.findViewById(R.id.neraby_people_conditions).performClick();
			popup().findViewById(app.getResources().getIdentifier(f[0], "id", app.getPackageName())).performClick();
			popup().findViewById(R.id.cd_bt_sure).performClick();
			AppRun.settle(800);
			assertEquals(f[1], ((TextView) near.findViewById(R.id.aanp_tv_title)).getText().toString());
			names = column(lv, R.id.ifn_tv_nickname);
			assertTrue(f[0] + names, names.contains(f[2]));
			// The fourth name must appear exactly when the choice is cd_ll_all, and must be
			// missing for every narrower condition.
			assertEquals(f[0] + names, f[0].equals("cd_ll_all"), names.contains(f[3]));
		}

		// +1 for the list's top row. After the final cd_ll_all pass, FarGirl is listed again.
		int row = names.indexOf("FarGirl") + 1;
		lv.performItemClick(null, row, 0);
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(UserInformation.class.getName(), profile.getComponent().getClassName());
		// The profile intent carries the user id and the phone, and UserInformation loads the
		// profile from them.
		assertEquals(AppRun.server().useridOf("13000060123"), profile.getStringExtra("USER_ID"));
		assertEquals("13000060123", profile.getStringExtra("toPhone"));
		Activity shown = AppRun.open(profile);
		assertEquals("FarGirl", ((TextView) shown.findViewById(R.id.ui_tv_nickname)).getText().toString());
	}

	@Test
	public void nearbyLoadMoreTwiceBeforeTheReplyAddsThePageOnce() throws Exception {
		user("13000069100", "Viewer", "1", "30.5600", "104.1800", "0");
		// Registers 21 users, with phones 13000069110 to 13000069130, all at the same spot, so
		// more than one page of nearby people exists.
		for (int i = 10; i < 31; i++) {
			user("130000691" + i, "np" + i, "0", "30.5700", "104.1800", "0");
		}
		AppRun.signIn("13000069100", "pw1111");
		Activity near = fromFound(R.id.mf_rl_nearby);
		// Two loads are requested before either reply arrives. The list must still gain the next
		// page only once.
		ReflectionHelpers.callInstanceMethod(near, "moreData");
		ReflectionHelpers.callInstanceMethod(near, "moreData");
		AppRun.settle(800);
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> m : ((NPAdapter) ReflectionHelpers.getField(near, "adapter")).aList) {
			ids.add((String) m.get("Userid"));
		}
		assertTrue(ids.toString(), ids.size() > 20);
		// No Userid may repeat; a duplicate would mean the page was appended twice.
		assertEquals(ids.toString(), new HashSet<String>(ids).size(), ids.size());
	}

	@Test
	public void rankingsFollowWhatUsersReceivedAndSpent() throws Exception {
		String c = "13000060131", g = "13000060132", r = "13000060133";
		String uidC = user(c, "Charm", "0", null, null, "510100");
		String uidG = user(g, "Giver", "1", null, null, "0");
		String uidR = user(r, "Runner", "0", null, null, "0");
		// Gems so that the sends below can be paid for.
		AppRun.server().addGem(uidG, 10000);
		AppRun.server().addGem(uidR, 100);
		AppRun.call("SendGoods", "uid", uidG, "touid", uidC, "goodsid", "8", "goodsnum", "6"); // 6 x 1888 charm
		AppRun.call("SendGoods", "uid", uidG, "touid", uidR, "goodsid", "6", "goodsnum", "1"); // 120 charm
		AppRun.call("SendGoods", "uid", uidR, "touid", uidG, "goodsid", "4", "goodsnum", "1"); // 10 charm, R spends 10

		AppRun.signIn(c, "pw1111");
		// The local filter matches on this city name against each user's cityid, 510100 for Charm.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("CITY", "成都市").commit();
		Activity ranks = fromFound(R.id.mf_rl_list);
		assertEquals(SentimentList.class, ranks.getClass());
		ListView lv = list(ranks, R.id.pull_to_refresh_listview);
		List<String> names = column(lv, R.id.is_tv_nickname);
		int ic = names.indexOf("Charm"), ir = names.indexOf("Runner"), ig = names.indexOf("Giver");
		// Ordered by charm received: Charm gets 6 × 1888 = 11328, Runner 120 and Giver 10.
		assertTrue(names.toString(), ic >= 0 && ic < ir && ir < ig);
		// 11328 charm is shown as "1万", both in Charm's row and in the header.
		assertEquals("1万", column(lv, R.id.is_tv_sentiment_num).get(ic));
		// Rank numbers are 1-based, so index ic shows ic + 1. The header repeats the signed-in
		// user's own rank.
		assertEquals(String.valueOf(ic + 1), column(lv, R.id.is_tv_range).get(ic));
		assertEquals(String.valueOf(ic + 1), ((TextView) ranks.findViewById(R.id.sentiment_tv_ranking)).getText().toString());
		assertEquals("1万", ((TextView) ranks.findViewById(R.id.is_tv_popularity)).getText().toString());

		// male only, then female and local (C's city 成都市 -> 510100)
		ranks.findViewById(R.id.sl_ll_selector).performClick();
		popup().findViewById(R.id.ld_ll_male).performClick();
		popup().findViewById(R.id.ld_bt_sure).performClick();
		AppRun.settle(800);
		names = column(lv, R.id.is_tv_nickname);
		// Male only leaves Giver and removes both female users.
		assertTrue(names.contains("Giver") && !names.contains("Charm") && !names.contains("Runner"));
		ranks.findViewById(R.id.sl_ll_selector).performClick();
		popup().findViewById(R.id.ld_ll_female).performClick();
		popup().findViewById(R.id.ld_ll_local).performClick();
		popup().findViewById(R.id.ld_bt_sure).performClick();
		AppRun.settle(800);
		names = column(lv, R.id.is_tv_nickname);
		// Female plus local keeps Charm. Runner is female but has cityid "0", so the local filter
		// drops her.
		assertTrue(names.toString(), names.contains("Charm") && !names.contains("Runner"));
		// +1 for the header row. The click starts a profile for Charm's user id.
		lv.performItemClick(null, names.indexOf("Charm") + 1, 0);
		assertEquals(AppRun.server().useridOf(c),
				shadowOf(app).getNextStartedActivity().getStringExtra("USER_ID"));

		// ListTab: charm by what was received, wealth by what was spent
		ListTab tabs = (ListTab) AppRun.open(new Intent(app, ListTab.class));
		AppRun.settle(500);
		names = column(list(tabs.getCurrentActivity(), R.id.pull_to_refresh_listview), R.id.il_tv_nickname);
		assertTrue(names.toString(), names.indexOf("Charm") < names.indexOf("Runner")
				&& names.indexOf("Runner") < names.indexOf("Giver"));
		((RadioButton) tabs.findViewById(R.id.list_rb2)).setChecked(true);
		AppRun.settle(800);
		// The second radio button switches the host to the "wl" tab, which lists wealth.
		assertEquals("wl", tabs.getTabHost().getCurrentTabTag());
		ListView wealth = list(tabs.getCurrentActivity(), R.id.pull_to_refresh_listview);
		names = column(wealth, R.id.il_tv_nickname);
		int wg = names.indexOf("Giver"), wr = names.indexOf("Runner");
		assertTrue(names.toString(), wg >= 0 && wg < wr);
		// The wealth column shows what each user spent, as computed by the server. Giver's total
		// outranks Runner's 10 from the one gift.
		assertEquals("7983", column(wealth, R.id.il_tv_charm).get(wg));
		assertEquals("10", column(wealth, R.id.il_tv_charm).get(wr));
	}

	@Test
	public void rankingFilterWithNoMatchEmptiesTheList() throws Exception {
		// Lhasa is the only user set up here, with cityid 540100.
		user("13000069151", "Lhasa", "0", null, null, "540100");
		AppRun.signIn("13000069151", "pw1111");
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("CITY", "拉萨市").commit();
		Activity ranks = fromFound(R.id.mf_rl_list);
		ListView lv = list(ranks, R.id.pull_to_refresh_listview);
		assertFalse(column(lv, R.id.is_tv_nickname).isEmpty());
		ranks.findViewById(R.id.sl_ll_selector).performClick();
		popup().findViewById(R.id.ld_ll_male).performClick();
		popup().findViewById(R.id.ld_ll_local).performClick();
		popup().findViewById(R.id.ld_bt_sure).performClick();
		AppRun.settle(800);
		// No male user is in that city, so the filtered list has no rows at all.
		assertEquals("[]", column(lv, R.id.is_tv_nickname).toString());
	}
}
