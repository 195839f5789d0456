/*
 * Robolectric tests that drive meet orders end to end: a booker books and pays for another user's
 * skill, the other user answers, both confirm the meeting and both remark. The tests set users,
 * skills and coins directly on the StubServer from AppRun.server(), then open screens with AppRun
 * and tap them, and read the results back from both the screens and the server. A push reaches
 * only the user whose device pushTo last set up, and pushTo signs that user in. So a test calls
 * pushTo for the recipient first, then signs the actor in again before the step that sends the
 * push, and finally catches the push with awaitNotice. Screens load asynchronously, so most checks
 * go through assertSoon, which polls.
 */
package com.zalbetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.AppRun;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.my.MyInformation;
import com.obderia.my.MyOrderTab;
import com.obderia.news.Messages;
import com.obderia.stub.StubServer;
import com.obderia.userinfo.UserInformation;
import com.zalbetix.view.wheel.WheelAdapter;
import com.zalbetix.view.wheel.WheelView;

import push.model.EasySignlar;
import push.service.PushConnectService;

/** Meet orders, booked on a skill, paid with coins, answered, confirmed and remarked, and their pushes. */
@RunWith(RobolectricTestRunner.class)
public class MeetOrderTest {
	/**
	 * Password every test user is registered and signed in with.
	 */
	private static final String PWD = "secret1";
	private Application app;
	private StubServer server;

	@Before
	public void setUp() {
		server = AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// EasySignlar.hub is static, so it is closed and cleared here rather than left to the next
		// test.
		unbindPush();
	}

	@Test
	public void bookPayAcceptConfirmAndRemark() throws Exception {
		// Each test registers its own pair of phone numbers.
		String a = "13000020001", b = "13000020002";
		users(a, b);
		skill(b, "30", "1");
		server.addGem(server.useridOf(a), 100);
		// b's device must be listening before a books, or the new-order push (msgtype 8) would not
		// reach b. pushTo leaves b signed in, so a signs in after it.
		pushTo(b);
		AppRun.signIn(a, PWD);
		Activity details = openSkillOf(b);
		bookPast(details);
		// The skill screen starts the pay screen for a result. The test opens that intent itself.
		final Activity pay = AppRun.open(shadowOf(details).getNextStartedActivityForResult().intent);
		// The balance arrives from the server later, so it is polled. The price is already on
		// screen and is checked at once.
		assertSoon("100", () -> text(pay, R.id.yue_pay_tv_own_yb));
		assertEquals("60.0", text(pay, R.id.yue_pay_tv_pay_yb));
		pay.findViewById(R.id.yue_pay_order_bt_pay).performClick();
		assertSoon("发起订单成功", ShadowToast::getTextOfLatestToast);
		assertTrue(pay.isFinishing());
		// 100 coins less the 60.0 paid leaves 40.
		assertEquals(40, server.gem(server.useridOf(a)), 0.001);
		Activity meAbout = orderList(1);
		assertSoon(nick(b), () -> row(meAbout, R.id.ia_tv_nickName));

		// The push went to b's client, so b signs in before opening its notice.
		Intent pushed = awaitNotice("8");
		AppRun.signIn(b, PWD);
		Activity notice = AppRun.open(pushed);
		assertEquals("你有一个新订单，" + nick(a) + "想要约你一起去唱歌,你答应赴约吗？", text(notice, R.id.notic_tv_content));
		notice.findViewById(R.id.notic_bt_sure).performClick();
		// The screen started by 答应, where b sets the cipher and saves.
		Activity inform = AppRun.next();
		assertSoon("60币", () -> text(inform, R.id.yue_app_price_count));
		// a's device must now listen for the acceptance push (msgtype 9). b signs in again because
		// pushTo signed a in.
		pushTo(a);
		AppRun.signIn(b, PWD);
		((TextView) inform.findViewById(R.id.yue_app_et_cipher)).setText("红玫瑰");
		inform.findViewById(R.id.yue_apporder_bt_save).performClick();
		assertSoon("操作成功！", ShadowToast::getTextOfLatestToast);
		assertEquals(nick(b) + "答应了你的约会，预祝你们见面愉快！", text(AppRun.open(awaitNotice("9")), R.id.notic_tv_content));
		assertSoon("确定见面", () -> row(meAbout, R.id.ia_bt_status));   // reloaded on the push's broadcast
		assertEquals("暗号：红玫瑰", row(meAbout, R.id.ia_tv_remark));

		clickRow(meAbout);
		// After only a has confirmed, a's row waits for b. b, still signed in, then confirms from
		// the incoming-orders tab.
		assertSoon("等TA确认", () -> row(meAbout, R.id.ia_bt_status));
		Activity aboutMe = orderList(2);
		assertSoon("确认见面", () -> row(aboutMe, R.id.ia_bt_status));
		clickRow(aboutMe);
		assertEquals("双方已确认见面，预祝你们见面愉快。", text(AppRun.open(awaitNotice("12")), R.id.notic_tv_content));
		// Once both sides have confirmed, a's row offers the remark.
		assertSoon("未评论", () -> row(meAbout, R.id.ia_bt_status));

		// The status button of a 未评论 row opens the remark dialog that remark() fills in.
		clickRow(meAbout);
		remark("准时赴约，歌唱得好", 5, 4, 5);
		assertSoon("已评论", () -> row(meAbout, R.id.ia_bt_status));
		// A freshly opened tab 2 list, so b's row shows a's remark.
		Activity aboutMe2 = orderList(2);
		assertSoon("对方评论：准时赴约，歌唱得好", () -> row(aboutMe2, R.id.ia_tv_remark));
		clickRow(aboutMe2);
		remark("人很好，下次再约", 4, 4, 4);
		assertSoon("已评论", () -> row(aboutMe2, R.id.ia_bt_status));

		Activity profile = AppRun.open(new Intent(app, UserInformation.class).putExtra("USER_ID", server.useridOf(b)));
		ListView remarks = (ListView) profile.findViewById(R.id.ue_lv);
		assertSoon("共有1个技能", () -> text(profile, R.id.ui_tv_skills_number));
		// The remarks list fills only after the total-evaluation row is tapped.
		profile.findViewById(R.id.ui_rl_total_evalution).performClick();
		assertSoon("准时赴约，歌唱得好", () -> onlyRemark(remarks));
		Activity mine = AppRun.open(new Intent(app, MyInformation.class));   // b's own page lists it too
		mine.findViewById(R.id.mi_rl_total_evalution).performClick();
		assertSoon("准时赴约，歌唱得好", () -> onlyRemark((ListView) mine.findViewById(R.id.ue_lv)));
		assertSoon("对方评论：准时赴约，歌唱得好", () -> row(aboutMe2, R.id.ia_tv_remark));   // each side reads the other's remark
		Activity newsB = msgOrders();
		assertSoon("对方评论：准时赴约，歌唱得好", () -> row(newsB.findViewById(R.id.mol_pull_to_refresh_listview), R.id.ia_tv_remark));
	}

	@Test
	public void refusedOrderIsRefundedAndListedAsRefusedOnBothSides() throws Exception {
		String a = "13000020003", b = "13000020004";
		users(a, b);
		String skill = skill(b, "30", "0");
		server.addGem(server.useridOf(a), 50);
		AppRun.signIn(a, PWD);
		Activity empty = msgOrders();
		// The supplier gives "" only once the no-orders view is visible, and null before that, so
		// assertSoon waits for it.
		assertSoon("", () -> empty.findViewById(R.id.mol_ll_no_new).getVisibility() == View.VISIBLE ? "" : null);
		String order = order(a, skill, 1);
		assertEquals(20, server.gem(server.useridOf(a)), 0.001);
		// The refusal push (msgtype 11) must reach a's device.
		pushTo(a);
		RunningAppProcessInfo away = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		away.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(away));
		AppRun.signIn(b, PWD);
		// Opened directly with the extras the notice passes, instead of going through a push to b.
		Activity inform = AppRun.open(new Intent(app, YueOrderInformActivity.class).putExtra("orderId", order)
				.putExtra("orderStatus", "0").putExtra("type", "0"));   // as the notice's 查看详情 opens it
		// Refusing opens a dialog for the reason, and that reason reappears as "拒绝理由：临时有事" on a's
		// row.
		inform.findViewById(R.id.yue_apporder_bt_dos).performClick();
		Dialog dos = ShadowDialog.getLatestDialog();
		((TextView) dos.findViewById(R.id.dialog_dos_content)).setText("临时有事");
		dos.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		assertSoon("", () -> inform.isFinishing() ? "" : null);
		// The refusal gives back the 30 coins taken for the order.
		assertEquals(50, server.gem(server.useridOf(a)), 0.001);
		Intent pushed = awaitNotice("11");
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("很遗憾，" + nick(b) + "拒绝了你的约会,再约约其他人吧？", String.valueOf(shown.tickerText));
		// Tapping the notification leads to the order tabs.
		assertEquals(MyOrderTab.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		Activity refusedB = orderList(2);
		assertSoon("已拒绝赴约", () -> row(refusedB, R.id.ia_bt_status));
		Activity newsB = msgOrders();
		assertSoon("已拒绝赴约", () -> row(newsB.findViewById(R.id.mol_pull_to_refresh_listview), R.id.ia_bt_status));

		AppRun.signIn(a, PWD);
		Activity notice = AppRun.open(pushed);
		// The cancel button of a refusal notice opens the order read-only, with neither the save
		// nor the refuse button shown.
		notice.findViewById(R.id.notic_bt_cancel).performClick();
		Activity readOnly = AppRun.next();
		assertEquals(View.GONE, readOnly.findViewById(R.id.yue_apporder_bt_save).getVisibility());
		assertEquals(View.GONE, readOnly.findViewById(R.id.yue_apporder_bt_dos).getVisibility());
		Activity refusedA = orderList(1);
		assertSoon("TA拒绝赴约", () -> row(refusedA, R.id.ia_bt_status));
		assertEquals("拒绝理由：临时有事", row(refusedA, R.id.ia_tv_remark));
		Activity newsA = msgOrders();
		assertSoon("TA拒绝赴约", () -> row(newsA.findViewById(R.id.mol_pull_to_refresh_listview), R.id.ia_bt_status));
	}

	@Test
	public void meetingConfirmedFromTheNoticeAndRemarkedInTurn() throws Exception {
		String a = "13000020005", b = "13000020006";
		users(a, b);
		String skill = skill(b, "30", "0");
		server.addGem(server.useridOf(a), 50);
		// An order for yesterday 20:00-22:00, so the meeting is already over.
		String order = order(a, skill, -1);
		// b accepts on the server (OperType "0") without going through the screens.
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", server.uidOf(b));
		p.put("RecordId", order);
		p.put("Desc", "");
		p.put("OperType", "0");
		server.call("MeetOper", p);
		// a's confirmation push (msgtype 12) must reach b's device.
		pushTo(b);
		AppRun.signIn(a, PWD);
		Activity meAbout = orderList(1);
		assertSoon("确定见面", () -> row(meAbout, R.id.ia_bt_status));
		clickRow(meAbout);
		Intent pushed = awaitNotice("12");
		// a's device now listens for b's confirmation. b signs in again after pushTo.
		pushTo(a);
		AppRun.signIn(b, PWD);
		Activity notMet = AppRun.open(pushed);
		assertEquals("对方已确认见面，如果你们见面属实 ，请点击确认见面，预祝你们见面愉快。", text(notMet, R.id.notic_tv_content));
		notMet.findViewById(R.id.notic_bt_cancel).performClick();   // 还没见面
		assertSoon("", () -> notMet.isFinishing() ? "" : null);
		// Declining "not met yet" leaves the server state at "2". Confirming from the same intent
		// later moves it to "4".
		assertEquals("2", state(b, order));
		AppRun.open(pushed).findViewById(R.id.notic_bt_sure).performClick();     // 确认见面
		assertSoon("4", () -> state(b, order));
		// The second msgtype 12 push, caught on a's device, shows the joint text and hides the
		// sure button.
		Activity both = AppRun.open(awaitNotice("12"));
		assertEquals("双方已确认见面，预祝你们见面愉快。", text(both, R.id.notic_tv_content));
		assertEquals(View.GONE, both.findViewById(R.id.notic_bt_sure).getVisibility());

		Activity aboutMe = orderList(2);
		assertSoon("等TA评论", () -> row(aboutMe, R.id.ia_bt_status));
		clickRow(aboutMe);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		AppRun.signIn(a, PWD);
		Activity meAbout2 = orderList(1);
		assertSoon("未评论", () -> row(meAbout2, R.id.ia_bt_status));
		clickRow(meAbout2);
		remark("好", 5, 5, 5);
		// A one-character remark is refused with this toast. A fresh list still shows the order
		// unremarked.
		assertEquals("评论内容长度不小于5个字", ShadowToast.getTextOfLatestToast());
		Activity meAbout3 = orderList(1);
		assertSoon("未评论", () -> row(meAbout3, R.id.ia_bt_status));
	}

	@Test
	public void remarkNoticeKeepsItsDialogThroughAFailedSend() throws Exception {
		// A remark notice built by hand. No user or order is set up for it.
		Activity notice = AppRun.open(new Intent(app, PushNoticAcitivity.class).putExtra("json",
				"{\"msgtype\":\"14\",\"msgid\":\"m1\",\"tag\":\"\",\"isSys\":\"0\",\"msg\":{\"RecordId\":\"1\",\"Needs\":\"唱歌\"}}"));
		notice.findViewById(R.id.notic_bt_sure).performClick();   // 评论一下
		// 评论一下 keeps the notice open and shows the remark dialog over it.
		assertTrue(!notice.isFinishing());
		String base = BasicString.baseUrl2;
		BasicString.baseUrl2 = "http://127.0.0.1:1/ApiNew/";   // the remark's post gets no answer
		try {
			remark("准时赴约，歌唱得好", 5, 4, 5);
		} finally {
			// Restored in finally, so later tests talk to the stub again even if remark() throws.
			BasicString.baseUrl2 = base;
		}
		// With the post failing, the dialog stays up and the notice stays open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!notice.isFinishing());
	}

	@Test
	public void tooFewCoinsLeadToTopUp() throws Exception {
		String a = "13000020007", b = "13000020008";
		users(a, b);
		String skill = skill(b, "30", "1");
		// 20 coins against the 60.0 that this PayType "1" booking costs.
		server.addGem(server.useridOf(a), 20);
		AppRun.signIn(a, PWD);
		Activity details = openSkillOf(b);
		book(details, Calendar.getInstance(), "10", "12");
		// Kept so the same pay screen can be opened a second time.
		Intent payIntent = shadowOf(details).getNextStartedActivityForResult().intent;
		Activity pay = AppRun.open(payIntent);
		assertSoon("20", () -> text(pay, R.id.yue_pay_tv_own_yb));
		pay.findViewById(R.id.yue_pay_order_bt_pay).performClick();
		assertEquals("当前Y币不足，先进入充值界面充值", ShadowToast.getTextOfLatestToast());
		Activity topUp = AppRun.next();
		assertEquals(com.obderia.my.AccountTopUp.class, topUp.getClass());
		assertEquals("Y币：40.0", text(topUp, R.id.atu_tv_yb));
		assertEquals(20, server.gem(server.useridOf(a)), 0.001);

		server.addGem(server.useridOf(a), 50);
		Activity pay2 = AppRun.open(payIntent);
		assertSoon("70", () -> text(pay2, R.id.yue_pay_tv_own_yb));
		order(a, skill, 2);   // the coins go elsewhere after the screen read the balance
		// pay2 still shows 70, yet the test expects AccountTopUp to be started. The test therefore
		// checks that payment follows the server's balance, not the one on screen.
		pay2.findViewById(R.id.yue_pay_order_bt_pay).performClick();
		assertSoon(com.obderia.my.AccountTopUp.class.getName(), () -> {
			// peek leaves the intent queued and gives null until something is started, so
			// assertSoon keeps polling.
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next == null ? null : next.getComponent().getClassName();
		});
		assertTrue(!pay2.isFinishing());
	}

	@Test
	public void bookingChecksOnTheSkillScreen() throws Exception {
		String a = "13000020009", b = "13000020010";
		users(a, b);
		skill(b, "30", "0");
		AppRun.signIn(b, PWD);
		Activity own = openSkillOf(b);
		// The owner booking their own skill is stopped with a toast.
		own.findViewById(R.id.dsd_bt_order).performClick();
		assertEquals("亲，你在预约自己哟", ShadowToast.getTextOfLatestToast());
		AppRun.signIn(a, PWD);
		Activity details = openSkillOf(b);
		while (shadowOf(details).getNextStartedActivityForResult() != null) {
		}
		details.findViewById(R.id.dsd_bt_order).performClick();
		assertEquals("预约日期未设置", ShadowToast.getTextOfLatestToast());
		// Equal start and end hours. The error toast is shown, the time stays unset, and tapping
		// 预约 then reports the missing time as the latest toast.
		book(details, Calendar.getInstance(), "12", "12");
		assertTrue(ShadowToast.showedToast("结束时间不能小于等于开始时间"));
		assertEquals("预约时间未设置", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(details).getNextStartedActivityForResult());
		book(details, Calendar.getInstance(), "10", "12");
		// With PayType "0", the pay screen gets the flat price 30.0, whatever the hours.
		assertEquals("30.0", shadowOf(details).getNextStartedActivityForResult().intent.getStringExtra("goodsPrice"));
	}

	@Test
	public void dayThirtyOneThenFebruaryStillChooses() throws Exception {
		String a = "13000020013", b = "13000020014";
		users(a, b);
		skill(b, "30", "1");
		AppRun.signIn(a, PWD);
		Activity details = openSkillOf(b);
		details.findViewById(R.id.dsd_rl_date).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Day 31 is chosen in a 31-day month, then the month is switched to February. The dialog
		// must still accept and close.
		pick(d, R.id.dialog_time_wv_month, "1月");
		pick(d, R.id.dialog_time_wv_day, "31");
		pick(d, R.id.dialog_time_wv_month, "2月");
		d.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		assertTrue(!d.isShowing());
	}

	@Test
	public void closedOrderAndMessageListsNoLongerHearPushes() throws Exception {
		AppRun.register("13000020091", PWD);
		AppRun.signIn("13000020091", PWD);
		ActivityController<MyOrderTab> tabs = Robolectric.buildActivity(MyOrderTab.class).setup();
		((RadioButton) tabs.get().findViewById(R.id.mot_rb2)).setChecked(true);
		ActivityController<Messages> messages = Robolectric.buildActivity(Messages.class).setup();
		AppRun.settle(500);
		Intent push = new Intent("signala.push.notic");
		// Three receivers for the push broadcast are registered while these screens live. All of
		// them are gone once the screens are destroyed.
		assertEquals(3, shadowOf(app).getReceiversForIntent(push).size());
		tabs.pause().stop().destroy();
		messages.pause().stop().destroy();
		assertEquals(0, shadowOf(app).getReceiversForIntent(push).size());
	}

	// ------------------------------------------------------------------ helpers

	private void users(String... phones) {
		for (String phone : phones) {
			AppRun.register(phone, PWD);
		}
	}

	/** B's skill, published as PublishSkills sends it; returns its record id. */
	private String skill(String phone, String money, String payType) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", server.uidOf(phone));
		p.put("Skills", "唱歌");
		p.put("TimeType", "0");
		p.put("OrderWay", "1");
		p.put("OrderArea", "春熙路");
		p.put("payMoney", money);
		p.put("PayType", payType);
		p.put("SelfDesc", "KTV");
		return (String) server.call("Publishskills", p).get("recordid");
	}

	private String nick(String phone) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", server.uidOf(phone));
		p.put("userid", server.useridOf(phone));
		// Used to build the expected notice and row texts, which embed the users' nicknames.
		return (String) ((Map<?, ?>) server.call("GetUserDetail", p).get("userinfo")).get("nickname");
	}

	/** The booker's order on a skill, 20:00-22:00 of today + days, as CbSkills takes it; returns its id. */
	private String order(String booker, String skill, int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		// Calendar.add moves the date across month and year ends. days -1 gives yesterday's date,
		// and the times below are appended to it.
		String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", server.uidOf(booker));
		p.put("Recordid", skill);
		p.put("StartTime", date + " 20:00");
		p.put("EndTime", date + " 22:00");
		p.put("Content", "hello");
		return (String) server.call("CbSkills", p).get("RecordId");
	}

	private String state(String phone, String order) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", server.uidOf(phone));
		p.put("RecordId", order);
		// The raw MeetStats string. The tests compare it only with the values they assert.
		return (String) ((Map<?, ?>) server.call("MeetOrderDetail", p).get("data")).get("MeetStats");
	}

	/** The 消息 tab's 我的预约 list (MyOrderFragment) of the signed-in user. */
	private Activity msgOrders() throws Exception {
		Activity msg = AppRun.open(new Intent(app, com.obderia.news.MsgFragment.class));
		// Selects the 我的预约 tab, then lets it load for 300 ms.
		msg.findViewById(R.id.mf_rb02).performClick();
		AppRun.settle(300);
		return msg;
	}

	/** The skill screen as the signed-in user reaches it: the owner's profile, then the skill's row. */
	private Activity openSkillOf(String owner) throws Exception {
		Activity profile = AppRun.open(new Intent(app, UserInformation.class).putExtra("USER_ID", server.useridOf(owner)));
		ListView skills = (ListView) profile.findViewById(R.id.ui_lv_skills);
		// Waits until the profile lists exactly one skill. The owner must have published exactly
		// one.
		assertSoon("1", () -> String.valueOf(skills.getCount()));
		skills.performItemClick(null, 0, 0);
		Activity details = AppRun.next();
		// The skill screen counts as loaded once its name shows.
		assertSoon("唱歌", () -> text(details, R.id.dsd_tv_skill_name));
		return details;
	}

	/**
	 * Books two hours that are over, so that the meeting can be remarked: yesterday 10:00-12:00 (on 1 January,
	 * whose yesterday the year wheel lacks, today 00:00-02:00).
	 */
	private static void bookPast(Activity details) {
		Calendar day = Calendar.getInstance();
		if (day.get(Calendar.DAY_OF_YEAR) == 1) {
			book(details, day, "00", "02");
		} else {
			day.add(Calendar.DAY_OF_YEAR, -1);
			book(details, day, "10", "12");
		}
	}

	/** Chooses the date and the hours on the skill screen's wheels and taps 预约. */
	private static void book(Activity details, Calendar day, String from, String to) {
		details.findViewById(R.id.dsd_rl_date).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Labels must match the wheel items exactly. Calendar.MONTH counts from 0, so January
		// becomes "1月". Days are unpadded, for example "5".
		pick(d, R.id.dialog_time_wv_year, day.get(Calendar.YEAR) + "年");
		pick(d, R.id.dialog_time_wv_month, (day.get(Calendar.MONTH) + 1) + "月");
		pick(d, R.id.dialog_time_wv_day, String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		// The date and time dialogs share this confirm button id, so d is re-read from the latest
		// dialog before the time wheels are set.
		d.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		details.findViewById(R.id.dsd_rl_time).performClick();
		d = ShadowDialog.getLatestDialog();
		pick(d, R.id.dialog_time_wv_start_hour, from);
		pick(d, R.id.dialog_time_wv_start_minute, "00");
		pick(d, R.id.dialog_time_wv_end_hour, to);
		pick(d, R.id.dialog_time_wv_end_minue, "00");
		d.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		details.findViewById(R.id.dsd_bt_order).performClick();
	}

	private static void pick(Dialog d, int wheel, String label) {
		WheelView w = (WheelView) d.findViewById(wheel);
		// The wheel keeps its items in a private field, read here by reflection.
		WheelAdapter items = ReflectionHelpers.getField(w, "adapter");
		for (int i = 0; i < items.getItemsCount(); i++) {
			if (label.equals(items.getItem(i))) {
				w.setCurrentItem(i);
				return;
			}
		}
		// For example, a year the wheel does not offer.
		throw new AssertionError("no " + label + " on the wheel");
	}

	/** MyOrderTab of the signed-in user on tab 1 (orders I made) or 2 (orders made to me). */
	private Activity orderList(int tab) throws Exception {
		TabActivity tabs = (TabActivity) AppRun.open(new Intent(app, MyOrderTab.class));
		((RadioButton) tabs.findViewById(tab == 1 ? R.id.mot_rb1 : R.id.mot_rb2)).setChecked(true);
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** The text of a remarks list's only row (null while it holds no one row). */
	private static String onlyRemark(ListView remarks) {
		// While the count is not 1, this gives null, so assertSoon keeps waiting. Row 0 is drawn
		// fresh with getView to read its text.
		return remarks.getAdapter().getCount() != 1 ? null
				: ((TextView) remarks.getAdapter().getView(0, null, remarks).findViewById(R.id.iue_tv_content)).getText().toString();
	}

	/** The only row of an order list, as its adapter draws it now (null while the list holds no one row). */
	private static View firstRow(View list) {
		ListView lv = ((PullToRefreshListView) list).getRefreshableView();
		// The pull-to-refresh list wraps the rows in a header adapter. Unwrapping it counts only
		// order rows, not headers.
		ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		return rows.getCount() == 1 ? rows.getView(0, null, lv) : null;
	}

	private static String row(Activity list, int id) {
		// Order tabs use this list id. The message tab's list has another id, so it goes through
		// the View overload.
		return row(list.findViewById(R.id.pull_to_refresh_listview), id);
	}

	private static String row(View list, int id) {
		View row = firstRow(list);
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void clickRow(Activity list) {
		// Taps the row's status button, not the row. This needs exactly one row, since firstRow
		// gives null otherwise.
		firstRow(list.findViewById(R.id.pull_to_refresh_listview)).findViewById(R.id.ia_bt_status).performClick();
		AppRun.settle(300);
	}

	/** Lets the app work (up to some 5 s) until what reads expected, then asserts it. */
	private static void assertSoon(String expected, Supplier<String> what) {
		// Up to 50 rounds of 100 ms. The final assertEquals reports the last value read when it
		// never matched.
		for (int i = 0; i < 50 && !expected.equals(what.get()); i++) {
			AppRun.settle(100);
		}
		assertEquals(expected, what.get());
	}

	/** Fills the remark dialog that is showing and sends it. */
	private static void remark(String text, int time, int feel, int mix) {
		Dialog d = ShadowDialog.getLatestDialog();
		((RatingBar) d.findViewById(R.id.ia_rb_time)).setRating(time);
		((RatingBar) d.findViewById(R.id.ia_rb_same)).setRating(feel);
		((RatingBar) d.findViewById(R.id.ia_rb_qf)).setRating(mix);
		((TextView) d.findViewById(R.id.dialog_dos_content)).setText(text);
		d.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		AppRun.settle(300);
	}

	/** The notice EasySignlar opens for a push of msgtype, once it arrives (on the push client's thread). */
	private Intent awaitNotice(String msgtype) throws Exception {
		for (int i = 0; i < 100; i++) {
			// The push arrives on another thread. Idling the main looper runs the work it posted,
			// including the start of the notice.
			shadowOf(Looper.getMainLooper()).idle();
			// Every started intent is taken off the queue. Ones that are not the wanted notice are
			// dropped.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				if (next.getComponent() != null && PushNoticAcitivity.class.getName().equals(next.getComponent().getClassName())
						&& msgtype.equals(new JSONObject(next.getStringExtra("json")).getString("msgtype"))) {
					AppRun.settle(300);   // the signala.push.notic broadcast reaches its receivers
					return next;
				}
			}
			// 100 rounds of 50 ms give about 5 s before failing.
			Thread.sleep(50);
		}
		throw new AssertionError("no push " + msgtype);
	}

	/** Makes the push client that of phone's device: signed in as phone, the service started, bound on the hub. */
	private void pushTo(String phone) {
		// Only one push client exists at a time, so the previous one is closed first.
		unbindPush();
		AppRun.signIn(phone, PWD);
		Robolectric.buildService(PushConnectService.class).create().startCommand(0, 1);
		// Time for the service to connect and bind to the hub before anything is pushed.
		AppRun.settle(800);
	}

	private static void unbindPush() {
		if (EasySignlar.hub != null) {
			EasySignlar.hub.closed(null);
			EasySignlar.hub.stop();
			EasySignlar.hub = null;
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
