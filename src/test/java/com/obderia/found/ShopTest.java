/*
 * Drives the gift shop end to end: each test registers two phone numbers, funds one account with
 * addGem, signs in through AppRun, and then taps through profiles, the shop grid, the send dialog
 * and the gift tabs. Outcomes are checked on both sides, on screen through toasts and TextViews
 * and on the server through balances and direct calls such as getgifts and GetOwnMsgs. Gift prices
 * follow from the balances the tests assert: grid position 3 is the beer at 10, position 2 costs
 * 5, position 6 costs 520, and position 0 is the rose, which one gem covers. Switching user always
 * means another AppRun.signIn before the next screen is opened.
 */
package com.obderia.found;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.AppRun;
import com.obderia.bars.R;
import com.obderia.my.AccountTopUp;
import com.obderia.my.MyGiftTab;
import com.obderia.stub.StubServer;
import com.obderia.userinfo.UserInformation;

import java.util.HashMap;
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

/** The shop and gifts, between two users on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * Every account the tests register shares this password, so signIn only needs the phone number
	 * to switch users.
	 */
	private static final String PWD = "secret1";
	private Application app;
	private StubServer server;

	@Before
	public void setUp() {
		server = AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aSendsBAGiftFromBsProfile() throws Exception {
		String a = "13000070101", b = "13000070102";
		// register returns the uid that server calls take, while profile and shop intents are
		// given the separate userid from server.useridOf.
		String ua = AppRun.register(a, PWD), ub = AppRun.register(b, PWD);
		// Thirty gems cover one beer at 10 and leave the 20 asserted after the send.
		server.addGem(ua, 30);
		AppRun.signIn(a, PWD);
		Activity profile = AppRun.open(profileOf(b));
		profile.findViewById(R.id.ui_ll_send_gift).performClick();
		// The shop opened from b's profile already knows b as the recipient, so the dialog can
		// send straight away.
		Activity shop = AppRun.next();
		AppRun.settle(1000);
		assertEquals("Y币：30", text(shop, R.id.shop_tv_yb));
		// Position 3 is the beer; its price of 10 is what takes the balance from 30 to 20 below.
		PopupWindow w = pickGift(shop, 3);
		// This button text marks a shop opened from someone's profile; the other entry points show
		// different labels in the tests below.
		assertEquals("送给好友", text(w.getContentView(), R.id.sgd_bt_send));
		w.getContentView().findViewById(R.id.sgd_bt_send).performClick();
		AppRun.settle(1000);
		assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shop.isFinishing());
		// The third argument makes this the floating-point assertEquals with delta 0, so the
		// balance must be exactly 20.
		assertEquals(20, server.gem(ua), 0);

		// The rb3 tab lists the gifts a has sent, and its row names the recipient rather than the
		// giver.
		TabActivity tabs = (TabActivity) AppRun.open(new Intent(app, MyGiftTab.class));
		((RadioButton) tabs.findViewById(R.id.mgt_rb3)).setChecked(true);
		AppRun.settle(1000);
		View sent = row(tabs.getCurrentActivity(), R.id.mg_pull_listview, 0);
		assertEquals("礼物：啤酒X1", text(sent, R.id.img_tv_gift_number));
		assertEquals(nickname(ub), text(sent, R.id.img_tv_giving_people));

		// Signed in as b, MyGiftTab opens on the received list without any tab click, where the
		// giver is a.
		AppRun.signIn(b, PWD);
		tabs = (TabActivity) AppRun.open(new Intent(app, MyGiftTab.class));
		View received = row(tabs.getCurrentActivity(), R.id.mg_pull_listview, 0);
		assertEquals("礼物：啤酒X1", text(received, R.id.img_tv_gift_number));
		assertEquals(nickname(ua), text(received, R.id.img_tv_giving_people));
		// The gift also left b a message with SmsgState "1" among those GetOwnMsgs returns for
		// state "2".
		assertTrue(told(ub, "1"));

		AppRun.signIn(a, PWD);
		// Back as a, b's profile now counts one received gift and its strip holds exactly that
		// item.
		profile = AppRun.open(profileOf(b));
		AppRun.settle(500);
		assertEquals("1", text(profile, R.id.ui_tv_gift_number));
		assertEquals(1, ((AdapterView<?>) profile.findViewById(R.id.ui_received_gift)).getAdapter().getCount());
	}

	@Test
	public void balanceRulesRefuseOrTopUpTheShortfall() throws Exception {
		String a = "13000070103", b = "13000070104";
		String ua = AppRun.register(a, PWD), ub = AppRun.register(b, PWD);
		// Twelve gems are less than three gifts at 5 (15) and less than the car at 520, so both
		// paths below hit the balance check.
		server.addGem(ua, 12);
		AppRun.signIn(a, PWD);
		// Sending to oneself is refused with a toast before any activity starts, which the null
		// from AppRun.next confirms.
		AppRun.open(profileOf(a)).findViewById(R.id.ui_ll_send_gift).performClick();
		assertEquals("亲，你不能给自己送礼哟", ShadowToast.getTextOfLatestToast());
		assertNull(AppRun.next());

		// TYPE 1 checks the balance against price x count before sending.
		Activity shop = AppRun.open(new Intent(app, Shop.class).putExtra("TYPE", "1").putExtra("USER_ID",
				server.useridOf(b)));
		PopupWindow w = pickGift(shop, 2);
		View v = w.getContentView();
		// The count starts at 1, so a minus tap is refused with a toast and the count stays 1.
		v.findViewById(R.id.sgd_ll_sub).performClick();
		assertEquals("礼物数量不能小于1", ShadowToast.getTextOfLatestToast());
		// Two adds take the count from 1 to 3.
		v.findViewById(R.id.sgd_ll_add).performClick();
		v.findViewById(R.id.sgd_ll_add).performClick();
		assertEquals("X3", text(v, R.id.sgd_tv_gift_num));
		// Three gifts at 5 cost 15 against 12 gems, so the client refuses and goes to top-up.
		v.findViewById(R.id.sgd_bt_send).performClick();
		assertEquals("Y币不足，即将进入充值页面", ShadowToast.getTextOfLatestToast());
		Activity topUp = AppRun.next();
		assertEquals(AccountTopUp.class, topUp.getClass());
		// The top-up is prefilled with the shortfall: 15 − 12 = 3, shown as 3.0 in the field and
		// 3.00 yuan in the label.
		assertEquals("3.0", text(topUp, R.id.atu_et_other_num));
		assertEquals("本次充值应支付 3.00 元", text(topUp, R.id.atu_tv_rmb));
		assertTrue(topUp.findViewById(R.id.atu_tv_rmb).isShown());
		AppRun.settle(500);
		// The refused send spent nothing and gave b nothing.
		assertEquals(12, server.gem(ua), 0);
		assertTrue(gifts(ub, "0").isEmpty());

		// Any other TYPE leaves the check to the server, through the friend picker.
		befriend(ua, ub);
		shop = AppRun.open(new Intent(app, Shop.class).putExtra("TYPE", "0"));
		// Position 6 is the car, which b later receives.
		w = pickGift(shop, 6);
		assertEquals("赠送好友", text(w.getContentView(), R.id.sgd_bt_send));
		w.getContentView().findViewById(R.id.sgd_bt_send).performClick();
		Activity picker = AppRun.next();
		AppRun.settle(500);
		ListView friends = list(picker, R.id.pull_to_refresh_listview);
		// Position 1 is the first friend row after the list header.
		friends.performItemClick(friends.getChildAt(1), 1, 1);
		AppRun.settle(1000);
		// This refusal comes from the server's reply, and the picker stays open so the same row
		// can be tapped again.
		assertEquals("YB不足", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		// 12 + 508 = 520, exactly the car's price, as the zero balance after the send shows.
		server.addGem(ua, 508);
		friends.performItemClick(friends.getChildAt(1), 1, 1);
		AppRun.settle(1000);
		assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
		assertEquals(0, server.gem(ua), 0);
		assertEquals("跑车", gifts(ub, "0").get(0).get("GoodName"));
	}

	@Test
	public void wishesAreAddedDeletedAndGivenFromTheProfile() throws Exception {
		String a = "13000070105", b = "13000070106";
		String ua = AppRun.register(a, PWD), ub = AppRun.register(b, PWD);
		// b needs 10 gems later to give a the beer from a's wish list.
		server.addGem(ub, 50);
		AppRun.signIn(a, PWD);
		// MyGiftTab is built through a controller so that pause and resume can make the wish list
		// reload.
		ActivityController<MyGiftTab> c = Robolectric.buildActivity(MyGiftTab.class).setup();
		((RadioButton) c.get().findViewById(R.id.mgt_rb1)).setChecked(true);
		AppRun.settle(1000);
		Activity wishes = c.get().getCurrentActivity();
		assertEquals(View.VISIBLE, wishes.findViewById(R.id.mwg_ll_data).getVisibility());
		// The beer is added first and the rose second; the list read after the loop shows the rose
		// in row 0 and the beer in row 1.
		for (int gift : new int[] { 3, 0 }) {
			wishes.findViewById(R.id.mwg_bt_add).performClick();
			Activity shop = AppRun.next();
			PopupWindow w = pickGift(shop, gift);
			assertEquals("添加愿望礼物", text(w.getContentView(), R.id.sgd_bt_send));
			w.getContentView().findViewById(R.id.sgd_bt_send).performClick();
			AppRun.settle(1000);
			assertEquals("添加愿望礼物成功", ShadowToast.getTextOfLatestToast());
			assertTrue(shop.isFinishing());
			// Without this pause and resume, the wish list read after the loop would not show the
			// gift just added.
			c.pause().resume();
			AppRun.settle(1000);
		}
		assertEquals("礼物：玫瑰X1", text(row(wishes, R.id.mwg_pull_listview, 0), R.id.img_tv_gift_number));
		assertEquals("礼物：啤酒X1", text(row(wishes, R.id.mwg_pull_listview, 1), R.id.img_tv_gift_number));

		AppRun.signIn(b, PWD);
		Activity profile = AppRun.open(profileOf(a));
		AdapterView<?> strip = (AdapterView<?>) profile.findViewById(R.id.ui_wish);
		assertEquals(2, strip.getAdapter().getCount());
		// Tapping any item of the strip opens a's gift tabs, in which rb2 lists a's wishes in the
		// same order.
		strip.performItemClick(null, 0, 0);
		TabActivity hers = (TabActivity) AppRun.next();
		((RadioButton) hers.findViewById(R.id.tgt_rb2)).setChecked(true);
		AppRun.settle(1000);
		View wish = row(hers.getCurrentActivity(), R.id.mg_pull_listview, 1);
		assertEquals("啤酒X1", text(wish, R.id.ihw_tv_gift_name));
		// b gives the wished beer: 50 − 10 = 40, and the beer reaches a's type "0" gifts.
		wish.findViewById(R.id.ihw_tv_send).performClick();
		AppRun.settle(1000);
		assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(40, server.gem(ub), 0);
		assertEquals("啤酒", gifts(ua, "0").get(0).get("GoodName"));

		// After a reload only the rose is left in a's type "2" list, so a granted wish leaves that
		// list.
		c.pause().resume();
		AppRun.settle(1000);
		assertEquals(1, gifts(ua, "2").size());
		// Deleting the last wish empties the list, and its empty view shows again.
		row(wishes, R.id.mwg_pull_listview, 0).findViewById(R.id.img_tv_delete).performClick();
		AppRun.settle(1000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(gifts(ua, "2").isEmpty());
		assertEquals(View.VISIBLE, wishes.findViewById(R.id.mwg_ll_data).getVisibility());
	}

	@Test
	public void aReceivedGiftIsSentBackOrDeleted() throws Exception {
		String a = "13000070107", b = "13000070108";
		String ua = AppRun.register(a, PWD), ub = AppRun.register(b, PWD);
		// Ten gems cover the one beer a sends here; b's single gem is below the beer's 10 but
		// covers the rose.
		server.addGem(ua, 10);
		server.addGem(ub, 1);
		// The gift is sent by a direct server call, without any screen and with no goodsnum.
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", ua);
		p.put("touid", server.useridOf(b));
		p.put("goodsid", "4");
		server.call("sendgoods", p);
		AppRun.signIn(b, PWD);
		TabActivity tabs = (TabActivity) AppRun.open(new Intent(app, MyGiftTab.class));
		Activity received = tabs.getCurrentActivity();
		View gift = row(received, R.id.mg_pull_listview, 0);
		// Sending back from a received row opens the shop addressed to the giver, whose nickname
		// the dialog shows.
		gift.findViewById(R.id.img_tv_go_send).performClick();
		Activity shop = AppRun.next();
		PopupWindow w = pickGift(shop, 3);
		assertEquals(nickname(ua), text(w.getContentView(), R.id.sgd_tv_send_who));
		assertEquals("回赠好友", text(w.getContentView(), R.id.sgd_bt_send));
		w.getContentView().findViewById(R.id.sgd_bt_send).performClick();
		assertEquals("Y币不足，即将进入充值页面", ShadowToast.getTextOfLatestToast());
		// The top-up start is read from Robolectric's queue of started intents, and the shop
		// activity is used again just after.
		assertEquals(AccountTopUp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The rose at position 0 fits b's one gem, so the second try succeeds.
		w = pickGift(shop, 0);
		w.getContentView().findViewById(R.id.sgd_bt_send).performClick();
		AppRun.settle(1000);
		assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
		assertEquals("玫瑰", gifts(ua, "0").get(0).get("GoodName"));

		// The row view taken before the send-back is used again to delete the received gift.
		gift.findViewById(R.id.img_tv_delete).performClick();
		AppRun.settle(1000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, received.findViewById(R.id.mg_ll_data).getVisibility());
		assertTrue(gifts(ub, "0").isEmpty());
		// a's type "1" list still holds one entry after b deletes the gift.
		assertEquals(1, gifts(ua, "1").size());
	}

	@Test
	public void theNextGiftStartsAtOneAfterADialogClosedByATapOutside() throws Exception {
		String a = "13000070109", b = "13000070110";
		String ua = AppRun.register(a, PWD);
		AppRun.register(b, PWD);
		server.addGem(ua, 30);
		AppRun.signIn(a, PWD);
		Activity shop = AppRun.open(new Intent(app, Shop.class).putExtra("TYPE", "1").putExtra("USER_ID",
				server.useridOf(b)));
		PopupWindow w = pickGift(shop, 3);
		// One add raises the count from 1 to 2 before the dialog is dismissed.
		w.getContentView().findViewById(R.id.sgd_ll_add).performClick();
		assertEquals("X2", text(w.getContentView(), R.id.sgd_tv_gift_num));
		w.dismiss(); // what a tap outside the dialog does
		w = pickGift(shop, 3);
		// The re-picked gift is charged at count 1: 30 − 10 = 20, where a kept count of 2 would
		// leave 10.
		w.getContentView().findViewById(R.id.sgd_bt_send).performClick();
		AppRun.settle(1000);
		assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(20, server.gem(ua), 0);
	}

	private Intent profileOf(String phone) {
		// Profile screens take the userid, not the uid, so the phone is turned into a userid
		// through the server.
		return new Intent(app, UserInformation.class).putExtra("USER_ID", server.useridOf(phone));
	}

	/** Taps a gift of the shop's grid (once its list has come) and returns the send dialog. */
	private PopupWindow pickGift(Activity shop, int position) {
		// Waits until the grid holds its items; the tap passes a null view, and the popup returned
		// is the latest one, which is the dialog this tap opened.
		AppRun.settle(1000);
		((PullToRefreshGridView) shop.findViewById(R.id.shop_pull_gridview)).getRefreshableView().performItemClick(null,
				position, position);
		return shadowOf(app).getLatestPopupWindow();
	}

	private static ListView list(Activity a, int id) {
		// The pull-to-refresh wrapper holds the real ListView, whose children and adapter the
		// tests read.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The i-th item row of a pull-to-refresh list (its header is child 0). */
	private static View row(Activity a, int id, int i) {
		// The settle comes first so the rows have arrived before a child is read.
		AppRun.settle(500);
		return list(a, id).getChildAt(i + 1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String nickname(String uid) {
		// The same uid fills both uid and userid, asking the server for that user's own details.
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", uid);
		p.put("userid", uid);
		return (String) ((Map<?, ?>) server.call("GetUserDetail", p).get("userinfo")).get("nickname");
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> gifts(String uid, String type) {
		// Gifttype chooses which of the user's gift lists comes back; the cast is unchecked
		// because call returns plain Objects.
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", uid);
		p.put("Gifttype", type);
		return (List<Map<String, Object>>) server.call("getgifts", p).get("gifts");
	}

	private boolean told(String uid, String type) {
		// True as soon as any message in the state "2" list has SmsgState equal to type; an empty
		// list gives false.
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", uid);
		p.put("state", "2");
		for (Object m : (List<?>) server.call("GetOwnMsgs", p).get("news")) {
			if (type.equals(((Map<?, ?>) m).get("SmsgState"))) {
				return true;
			}
		}
		return false;
	}

	private void befriend(String ua, String ub) {
		// The one map serves both calls: its two keys are overwritten to make the reverse follow.
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", ua);
		p.put("touid", ub);
		server.call("attention", p);
		p.put("uid", ub);
		p.put("touid", ua);
		server.call("attention", p);
	}
}
