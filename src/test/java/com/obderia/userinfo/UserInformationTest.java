/*
 * Checks the profile screen opened for another user (UserInformation) and the screens reached from
 * it: picture pager, voice intro, skill and need details, gift shop, chat, TaGiftTab, DataSet,
 * ShareFriend and Report. Each test seeds the server through AppRun.call or HttpFormUtil.post,
 * signs in, opens the profile with USER_ID and toPhone extras, and waits on AppRun.settle. It then
 * asserts the view texts and the next started intents. Server calls take the internal uid from
 * register or uidOf, whereas the profile and gift calls are keyed by the userid from useridOf;
 * user() returns the latter. followState reads the follow flag and the contact count back from the
 * server after each tap.
 */
package com.obderia.userinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.app.TabActivity;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loveplusplus.demo.image.ImagePagerActivity;
import com.obderia.bars.AppRun;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpFormUtil;
import com.obderia.found.Shop;
import com.obderia.method.FormFile;
import com.obderia.needandskills.DownNeedDetails;
import com.obderia.needandskills.DownSkillsDetails;
import com.obderia.userinfo.pic.CycleViewPager;

import im.activity.BarChatActivity;

/** Another user's profile (UserInformation, TaGiftTab, DataSet, Report). */
@RunWith(RobolectricTestRunner.class)
public class UserInformationTest {
	private Application app;

	@Before
	public void setUp() {
		// Called for its effect before each test; this class reaches the server through AppRun
		// rather than holding it.
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** Registers a user; returns the numeric id. */
	static String user(String phone, String nick) {
		// All accounts here share the password pw1234, which the tests use again at sign-in.
		String uid = AppRun.register(phone, "pw1234");
		AppRun.call("SaveUserInfo", "uid", uid, "NickName", nick, "Sex", "1", "Birthday", "1990-01-02", "TalkContent", "hi " + nick);
		return AppRun.server().useridOf(phone);
	}

	/** Opens the profile as the home cards and rows open it. */
	Activity profile(String userId, String phone) throws Exception {
		// USER_ID takes the userid and toPhone the phone that the chat target is built from.
		Activity a = AppRun.open(new Intent(app, UserInformation.class).putExtra("USER_ID", userId).putExtra("toPhone", phone));
		AppRun.settle(1000);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent started(String cls) {
		// Pops the next started intent, so successive calls check successive starts and fail on
		// null or on another class.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls, i.getComponent().getClassName());
		return i;
	}

	static void click(AdapterView<?> list, int position) {
		// Passes the child view at that position, with position and id both set to the index.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void profileShowsWhatTheServerHoldsAndOpensItsParts() throws Exception {
		String me = "13000041600", he = "13000041601";
		String myId = user(me, "viewer");
		String hisId = user(he, "Xiao");
		String hisUid = AppRun.server().uidOf(he);
		// Two pictures go up under the form name "file" to SaveUserPics, and a voice clip under
		// "voice" to the baseUrl2 SaveUserInfo.
		byte[] data = { 1, 2, 3 };
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", hisUid);
		HttpFormUtil.post(BasicString.baseUrl + "SaveUserPics", p, new FormFile[] {
				new FormFile("a.jpg", data, "file", "image/jpeg"), new FormFile("b.jpg", data, "file", "image/jpeg") });
		HttpFormUtil.post(BasicString.baseUrl2 + "SaveUserInfo", p, new FormFile[] { new FormFile("v.mp3", data, "voice", "audio/mpeg") });
		AppRun.call("Publishskills", "uid", hisUid, "Skills", "唱歌", "payMoney", "50", "PayType", "1", "OrderWay", "1", "SelfDesc", "sing");
		// He gets 20 before publishing a need that pays 20.
		AppRun.server().addGem(hisId, 20);
		AppRun.call("Publishneeds", "uid", hisUid, "Needs", "陪玩", "PayMoney", "20", "EndTime", "2030-01-01", "TimeType", "0", "SelfNeeds", "play");
		AppRun.call("addHopeGift", "uid", hisUid, "goodsid", "3", "hopenum", "1");
		AppRun.server().addGem(myId, 10);
		AppRun.call("sendgoods", "uid", AppRun.server().uidOf(me), "touid", hisId, "goodsid", "1", "goodsnum", "2");
		// The stored detail gives the voice file name and picture URLs the screen is expected to
		// use.
		Map<String, Object> info = (Map<String, Object>) AppRun.call("GetUserDetail", "userid", hisId).get("userinfo");
		String voice = BasicString.SayUrl + info.get("SelfMp3");
		List<Map<String, Object>> pics = (List<Map<String, Object>>) info.get("pics");
		AppRun.signIn(me, "pw1234");

		Activity a = profile(hisId, he);
		assertEquals("Xiao", text(a, R.id.ui_tv_nickname));
		assertEquals("ID:" + hisId, text(a, R.id.ui_tv_special_nickname));
		assertEquals("hi Xiao", text(a, R.id.ui_tv_signature));
		assertEquals("2", text(a, R.id.ui_tv_charm));
		assertEquals("1", text(a, R.id.ui_tv_gift_number));
		assertEquals("共有1个技能", text(a, R.id.ui_tv_skills_number));
		ListView skills = (ListView) a.findViewById(R.id.ui_lv_skills);
		assertEquals("50元/小时", ((TextView) skills.getChildAt(0).findViewById(R.id.iusn_tv_price)).getText().toString());
		ListView needs = (ListView) a.findViewById(R.id.ui_lv_need);
		assertEquals("陪玩", ((TextView) needs.getChildAt(0).findViewById(R.id.iusn_tv_name)).getText().toString());
		assertEquals(1, ((AdapterView<?>) a.findViewById(R.id.ui_wish)).getAdapter().getCount());
		// With pictures present, the default image is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.ui_defualt_img).getVisibility());

		// the pictures open in the pager at the one tapped
		String[] urls = { BasicString.SayUrl + pics.get(0).get("Pic_url"), BasicString.SayUrl + pics.get(1).get("Pic_url") };
		CycleViewPager cycle = (CycleViewPager) a.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
		ViewPager pager = (ViewPager) cycle.getView().findViewById(R.id.cycle_view_pager);
		// Item 2 of the pager is shown and its first child tapped; the pager intent carries both
		// URLs and index 1.
		pager.setCurrentItem(2, false);
		pager.getChildAt(0).performClick();
		Intent pictures = started(ImagePagerActivity.class.getName());
		assertArrayEquals(urls, pictures.getStringArrayExtra("image_urls"));
		assertEquals(1, pictures.getIntExtra("image_index", -1));

		// the voice intro plays from the server's file
		final MediaPlayer[] player = new MediaPlayer[1];
		// The voice source is given a 1000 ms duration and no preparation delay, so 300 ms in it
		// plays and by 1500 ms it has finished.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Captures the MediaPlayer the screen creates so its state can be read.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				player[0] = mp;
			}
		});
		a.findViewById(R.id.ui_iv_voice).performClick();
		AppRun.settle(300);
		assertEquals(DataSource.toDataSource(voice), shadowOf(player[0]).getDataSource());
		assertTrue(player[0].isPlaying());
		AppRun.settle(1200);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());   // released once played

		// skill and need rows, the gift button and the chat button
		click(skills, 0);
		// A skill row opens skill details by the owner's userid, but a need row opens need details
		// by the need's id.
		assertEquals(hisId, started(DownSkillsDetails.class.getName()).getStringExtra("userId"));
		click(needs, 0);
		assertEquals(String.valueOf(((List<Map<String, Object>>) info.get("needs")).get(0).get("DUserNeedsId")),
				started(DownNeedDetails.class.getName()).getStringExtra("needsId"));
		a.findViewById(R.id.ui_ll_send_gift).performClick();
		Intent shop = started(Shop.class.getName());
		// The gift button opens the shop in TYPE "1" aimed at his userid.
		assertEquals("1", shop.getStringExtra("TYPE"));
		assertEquals(hisId, shop.getStringExtra("USER_ID"));
		// Connects to the local XMPP server on 5222 to make sure my chat account exists before the
		// chat tap.
		XMPPConnection xmpp = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "bars.local"));
		xmpp.connect();
		try {
			// the chat account the app's registration makes (prosody keeps it from an earlier run)
			xmpp.getAccountManager().createAccount(me, "pw1234");
		} catch (XMPPException e) {
		}
		xmpp.disconnect();
		// The login flag is cleared before the tap, and 3000 ms is allowed for the chat login.
		BasicString.glIMLogin = false;
		a.findViewById(R.id.ui_ll_free_chat).performClick();
		AppRun.settle(3000);
		// The chat target is his phone number at the bars.local domain.
		assertEquals(he + "@bars.local", started(BarChatActivity.class.getName()).getStringExtra("to"));

		// a received gift opens TaGiftTab: what he received and what he wishes for
		click((AdapterView<?>) a.findViewById(R.id.ui_received_gift), 0);
		TabActivity gifts = (TabActivity) AppRun.next();
		AppRun.settle(500);
		ListView received = ((PullToRefreshListView) gifts.getCurrentActivity()
				.findViewById(R.id.mg_pull_listview)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter in headers, so the wrapped adapter is
		// counted: one received gift.
		assertEquals(1, ((HeaderViewListAdapter) received.getAdapter()).getWrappedAdapter().getCount());
		// rb2 switches to HeWishGift, which lists the one wish added by addHopeGift.
		gifts.findViewById(R.id.tgt_rb2).performClick();
		AppRun.settle(1000);
		Activity wish = gifts.getCurrentActivity();
		assertEquals(HeWishGift.class, wish.getClass());
		ListView wishes = ((PullToRefreshListView) wish.findViewById(R.id.mg_pull_listview))
				.getRefreshableView();
		assertEquals(1, ((HeaderViewListAdapter) wishes.getAdapter()).getWrappedAdapter().getCount());
	}

	static String followState(String viewer, String target) {
		// Returns "isinterest/number of followed contacts" for the viewer, e.g. "1/1" after a
		// follow.
		Map<String, Object> mine = AppRun.call("getcontact", "uid", AppRun.server().uidOf(viewer), "type", "0");
		return ((Map<String, Object>) AppRun.call("GetUserDetail", "uid", AppRun.server().uidOf(viewer), "userid", target)
				.get("userinfo")).get("isinterest") + "/" + ((List<?>) mine.get("interests")).size();
	}

	@Test
	public void followAndUnfollowFromTheProfileReachTheServerEachTime() throws Exception {
		String me = "13000041700", he = "13000041701";
		user(me, "fan");
		String hisId = user(he, "star");
		AppRun.signIn(me, "pw1234");
		Activity a = profile(hisId, he);
		String[] toasts = { "关注成功", "取消关注", "关注成功" };
		String[] states = { "1/1", "0/0", "1/1" };
		// Each tap toggles the follow and is checked against the server: follow, unfollow, follow
		// again.
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.ui_ll_fouces).performClick();
			AppRun.settle(500);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(states[i], followState(me, hisId));
		}
		// opened again while followed: the first tap unfollows
		a = profile(hisId, he);
		a.findViewById(R.id.ui_ll_fouces).performClick();
		AppRun.settle(500);
		assertEquals("取消关注", ShadowToast.getTextOfLatestToast());
		assertEquals("0/0", followState(me, hisId));
	}

	@Test
	public void ownProfileEmptyListsAndAnUnknownUser() throws Exception {
		String me = "13000041800";
		String myId = user(me, "self");
		AppRun.signIn(me, "pw1234");
		Activity a = profile(myId, me);
		assertEquals("self", text(a, R.id.ui_tv_nickname));
		// On his own empty profile, the no-pictures and no-diary markers show and the voice intro
		// is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ui_defualt_img).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ui_ll_no_diray).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ui_ll_say).getVisibility());
		assertEquals(0, ((ListView) a.findViewById(R.id.ui_lv_skills)).getAdapter().getCount());
		assertEquals(0, ((ListView) a.findViewById(R.id.ui_lv_need)).getAdapter().getCount());
		assertEquals("0", text(a, R.id.ui_tv_gift_number));
		a.findViewById(R.id.ui_rl_total_evalution).performClick();
		AppRun.settle(500);
		// The rating page opens with zero on-time ratings and no rating content.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ue_page).getVisibility());
		assertEquals("按时赴约（0）", text(a, R.id.ue_tv_ontime));
		assertEquals(View.GONE, a.findViewById(R.id.ue_rl_content).getVisibility());
		a.findViewById(R.id.ui_ll_free_chat).performClick();
		assertEquals("亲，你在和自己说话哟", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.ui_ll_send_gift).performClick();
		assertEquals("亲，你不能给自己送礼哟", ShadowToast.getTextOfLatestToast());
		// Both the chat and gift buttons refuse on one's own profile with toasts, so no screen
		// starts.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// The id 999999 belongs to no seeded user, so the server answers that the user does not
		// exist.
		Activity unknown = profile("999999", "");
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		// no profile came, so there is no average to show: the ratings still open
		unknown.findViewById(R.id.ui_rl_total_evalution).performClick();
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.ue_page).getVisibility());
	}

	@Test
	public void dataSetLeadsToReportWhichTheServerKeeps() throws Exception {
		String me = "13000041900", he = "13000041901";
		user(me, "judge");
		String hisId = user(he, "spam");
		String friend = user("13000041902", "pal");
		// The QRScan call adds pal to my contacts before ShareFriend lists them.
		AppRun.call("QRScan", "uid", AppRun.server().uidOf(me), "QROwner", friend);
		AppRun.signIn(me, "pw1234");
		Activity a = profile(hisId, he);
		a.findViewById(R.id.ui_ll_share).performClick();
		Activity set = AppRun.next();
		assertEquals(DataSet.class, set.getClass());
		set.findViewById(R.id.ds_rl_ta).performClick();
		assertEquals(View.VISIBLE, set.findViewById(R.id.ds_ll_share).getVisibility());
		// recommend him to a friend: ShareFriend lists the friends
		set.findViewById(R.id.ds_ll_yp).performClick();
		Activity share = AppRun.next();
		ListView friends = ((PullToRefreshListView) share
				.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		// One of the list's entries is the header, leaving 2 friend rows.
		assertEquals(2, friends.getCount() - 1);
		// Child 1 is the first friend row; recommending to it finishes ShareFriend.
		friends.performItemClick(friends.getChildAt(1), 1, 1);
		AppRun.settle(500);
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
		set.findViewById(R.id.ds_rl_report).performClick();
		Activity report = AppRun.next();
		// Report receives the profile's userid from DataSet.
		assertEquals(hisId, report.getIntent().getStringExtra("USER_ID"));
		report.findViewById(R.id.report_ll_send).performClick();
		// Sending with no reason chosen is refused.
		assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
		// The adv reason is stored as "3", with the typed content alongside it.
		report.findViewById(R.id.report_rl_adv).performClick();
		((TextView) report.findViewById(R.id.report_tv_content)).setText("ads all day");
		report.findViewById(R.id.report_ll_send).performClick();
		AppRun.settle(1000);
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
		assertTrue(report.isFinishing());
		// The reports are read by reflection from the server's store; the last one holds reporter
		// userid, target, reason and text.
		List<String[]> kept = ReflectionHelpers.getField(ReflectionHelpers.getField(AppRun.server(), "store"), "reports");
		String[] last = kept.get(kept.size() - 1);
		assertArrayEquals(new String[] { AppRun.server().useridOf(me), hisId, "3", "ads all day" },
				new String[] { last[0], last[1], last[2], last[3] });
	}
}
