/*
 * Drives the app's need-and-skill screens end to end under Robolectric. Each test signs a user in
 * through AppRun, opens real activities, fills forms by clicking and typing, and checks toasts,
 * list rows and detail screens against what the server answers. Robolectric does not run screens
 * started for a result on its own, so the helpers take the next started Intent, open it, act on
 * it, then hand its result back to the parent with result(). Polling helpers repeat settle until a
 * condition holds, so asynchronous answers land before any assertion. The toasts field holds how
 * many toasts are already checked, so each toast() call accepts only a newer one.
 */
package com.obderia.needandskills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
import com.obderia.bars.MainActivity;
import com.obderia.bars.R;
import com.obderia.bars.RequirementsAndSkills;
import com.obderia.userinfo.UserInformation;
import com.zalbetix.view.wheel.WheelView;

/** Needs and skills, published, listed, changed, deleted, seen and answered by others. */
@RunWith(RobolectricTestRunner.class)
public class NeedsAndSkillsTest {
	/**
	 * The application Robolectric runs for the test; its shadow records every started activity
	 * Intent, and started() pops those.
	 */
	private Application app;
	/**
	 * Controller of the MainActivity built by the latest tab() call. back() pauses and resumes it,
	 * and the skills test reaches the host's current child through it. It stays null until tab()
	 * runs.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Count of toasts already matched by toast(). It starts at 0 in each test, since JUnit makes a
	 * new instance per test, and it only moves forward.
	 */
	private int toasts;

	@Before
	public void setUp() {
		// Called for each test before any activity is built, ahead of the user() and AppRun.call
		// steps that use the server.
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	// ------------------------------------------------------------ helpers

	private static String user(String phone, double coins) {
		// Registers and signs in phone with a fixed password; the tests treat the most recent
		// signIn as the acting user. Coins are added only when positive, so 0 leaves the balance
		// as registration set it. Returns the id looked up by phone, which the profile and details
		// screens take as USER_ID or userId.
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		if (coins > 0) {
			AppRun.server().addGem(AppRun.server().useridOf(phone), coins);
		}
		return AppRun.server().useridOf(phone);
	}

	/** Lets the app run until done holds, at most ~5 s. */
	private static void waitFor(BooleanSupplier done) {
		// done is checked before each settle step, so a condition that already holds costs no
		// waiting. After 500 tries the loop returns quietly and the caller's own assertion reports
		// the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			AppRun.settle(50);
		}
	}

	/** The next toast says expected. */
	private void toast(String expected) {
		// A matching toast that was already counted can't end the wait, because the count must
		// also grow. Example: with toasts at 3, a fourth toast reading expected ends it.
		waitFor(() -> ShadowToast.shownToastCount() > toasts && expected.equals(ShadowToast.getTextOfLatestToast()));
		// Moves the mark past every toast shown so far, including any unmatched ones in between,
		// so the next call looks only at later toasts.
		toasts = ShadowToast.shownToastCount();
		// If the wait ran out, this reports the latest toast's actual text.
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	private static String text(View root, int id) {
		// Casts to TextView, so id must name a TextView or a subclass such as EditText or Button.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** View id of a shows expected (once the answer is in). */
	private static void see(String expected, Activity a, int id) {
		// Reads the view afresh on each poll, because the text appears only once the server's
		// answer has been handled.
		waitFor(() -> expected.equals(text(a, id)));
		assertEquals(expected, text(a, id));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// A fixed settle(200) after each click lets its handlers run. Steps that depend on a
		// server answer still poll through see, rows or toast.
		AppRun.settle(200);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private Intent started() {
		// Pops the next started Intent, so each call consumes one. Calling helpers out of order
		// hands them the wrong screen.
		return shadowOf(app).getNextStartedActivity();
	}

	/** MainActivity, its needs-and-skills tab, and there the Need (0) or Skills (1) page. */
	private Activity tab(int page) {
		// Builds a fresh MainActivity on each call and replaces main, so later back() calls act on
		// the newest host; calling tab(0) after tab(1) starts over.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		AppRun.settle(300);
		// This radio button makes the host show RequirementsAndSkills as its current child. That
		// child's own current child is the Need page until ras_rb2 switches it.
		click(main.get(), R.id.main_rb_requirements_and_skills);
		RequirementsAndSkills ras = (RequirementsAndSkills) main.get().getCurrentActivity();
		if (page == 1) {
			click(ras, R.id.ras_rb2);
		}
		return ras.getCurrentActivity();
	}

	/** The host comes back to the front, as when a screen opened from it closes. */
	private void back() {
		// The tests rely on the resume that follows the pause to reload the page lists after a
		// form has closed.
		main.pause().resume();
		AppRun.settle(300);
	}

	private static ListView list(Activity page) {
		return ((PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
	}

	/** Rows of a pull-to-refresh list (less header and footer), once n are in. */
	private static int rows(Activity page, int n) {
		// Subtracting 2 removes the header and footer wrapped around the rows: an adapter count of
		// 22 means 20 rows.
		waitFor(() -> list(page).getAdapter().getCount() - 2 == n);
		// Returns the count even if the wait ran out, so the caller's assertEquals shows what
		// arrived.
		return list(page).getAdapter().getCount() - 2;
	}

	/** Row n (0 first) of a pull-to-refresh list, whose header takes position 0. */
	private static View row(Activity page, int n) {
		// Row n exists once the count less 2 exceeds n; row 0 needs a count of at least 3.
		waitFor(() -> list(page).getAdapter().getCount() - 2 > n);
		ListView l = list(page);
		// Builds the view at adapter position n + 1 with no view to recycle, so row 0 is position
		// 1. The view returned is new and not attached to the list.
		return l.getAdapter().getView(n + 1, null, l);
	}

	/** The switch of row 0 of the Skills page, once it shows on. */
	private static SkillSwitch onOff(Activity skills, boolean on) {
		// Rereads row 0 on each poll, because every call builds a new view. The switch is returned
		// even if it never reached the wanted state, and the caller asserts on it.
		waitFor(() -> ((SkillSwitch) row(skills, 0).findViewById(R.id.is_ss_onoff)).isChecked() == on);
		return (SkillSwitch) row(skills, 0).findViewById(R.id.is_ss_onoff);
	}

	/** Hands what child set as its result back to parent, which started it with request. */
	private static void result(Activity parent, Intent request, Activity child) {
		// The child must have called finish; a screen that refused its input and stayed open fails
		// here.
		assertTrue(child.isFinishing());
		// Feeds the child's result code and data to the parent for the original request, which
		// Robolectric does not do between activities by itself.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppRun.settle(100);
	}

	private static Dialog dialog() {
		// The most recently shown dialog; helpers call this right after the click that opens one.
		return ShadowDialog.getLatestDialog();
	}

	private static void wheel(Dialog d, int id, int item) {
		((WheelView) d.findViewById(id)).setCurrentItem(item);
	}

	/** Picks a date a year ahead on DialogDateChoose (next year's entry, month and day as it opens). */
	private static void nextYear(Dialog d) {
		wheel(d, R.id.dialog_time_wv_year, 1);
		// The date and time-range dialogs share this sure button id.
		d.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		AppRun.settle(100);
	}

	/** Scrolls DialogTimeRange's hour wheels to from and to (minutes as they open), then sure. */
	private static void hours(Dialog d, String from, String to) {
		// Reads the dialog's private hour arrays by reflection so an hour label becomes a wheel
		// index; a label not in the array gives indexOf -1.
		wheel(d, R.id.dialog_time_wv_start_hour,
				Arrays.asList((String[]) ReflectionHelpers.getField(d, "hourChStar")).indexOf(from));
		wheel(d, R.id.dialog_time_wv_end_hour,
				Arrays.asList((String[]) ReflectionHelpers.getField(d, "hourChEnd")).indexOf(to));
		// When the range is refused the dialog stays open, so hours() can be called again on the
		// same dialog. The need form test does this, 11 to 11 and then 10 to 12.
		d.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		AppRun.settle(100);
	}

	/** NeedProject, opened by form for a result: the offline group, entertainment, item picked. */
	private void project(Activity form, int item) throws Exception {
		// Takes the Intent the form's last click started, so pn_rl_project or ps_rl_project must
		// have been clicked just before.
		Intent i = started();
		Activity p = AppRun.open(i);
		// The offline group opens before its entertainment section, whose grid then takes the
		// click by position.
		click(p, R.id.np_rl_offlone);
		click(p, R.id.np_rl_entertainment);
		((AdapterView<?>) p.findViewById(R.id.np_gv_entertainment)).performItemClick(null, item, item);
		result(form, i, p);
	}

	/** NeedProject's free entry, CoutomSkills (empty is refused), then name goes back to form. */
	private void custom(Activity form, String name) throws Exception {
		// Two nested screens are opened for a result. The custom entry's result must reach
		// NeedProject before NeedProject passes the name on to form, so the two result() calls run
		// inner first.
		Intent i = started();
		Activity p = AppRun.open(i);
		click(p, R.id.np_rl_skills);
		Intent ci = started();
		Activity c = AppRun.open(ci);
		// Saving with the field empty must toast and keep the screen open; if it closed, the later
		// result() would still see the first finish.
		click(c, R.id.cs_tv_save);
		toast("需求不能为空");
		type(c, R.id.cs_et_coutom, name);
		click(c, R.id.cs_tv_save);
		result(p, ci, c);
		result(form, i, p);
	}

	/** WillPay, opened by form for a result: amount and unit (a wp_rb id), saved. */
	private void pay(Activity form, String amount, int unit) throws Exception {
		// unit is a wp_rb id. The tests use wp_rb2, shown later as 元/小时, and wp_rb4, shown as 元/天.
		Intent i = started();
		Activity w = AppRun.open(i);
		type(w, R.id.wp_et_number, amount);
		click(w, unit);
		click(w, R.id.wp_tv_save);
		result(form, i, w);
	}

	/** Fills a new need from the Need page: offline "陪看电影", 09 to 11 a year ahead, 80 per hour. */
	private Activity newNeed(Activity need) throws Exception {
		// nm_ll_publish starts PublishNeed with IsModify "no", which is checked before the form is
		// opened.
		click(need, R.id.nm_ll_publish);
		Intent i = started();
		assertEquals("no", i.getStringExtra("IsModify"));
		Activity form = AppRun.open(i);
		click(form, R.id.pn_rl_project);
		project(form, 0);
		// Fixed time is chosen first, since that mode asks for the date and hour range set next.
		click(form, R.id.pn_tv_fixed_time);
		click(form, R.id.pn_rl_date);
		nextYear(dialog());
		click(form, R.id.pn_rl_time);
		hours(dialog(), "09", "11");
		click(form, R.id.pn_rl_pay);
		// 80 with wp_rb2 is what the list and details later show as 80元/小时.
		pay(form, "80", R.id.wp_rb2);
		type(form, R.id.pn_et_address, "春熙路");
		type(form, R.id.pn_et_describe, "周末看电影");
		// Returns the form unpublished, so each test presses publish itself.
		return form;
	}

	/** Fills a new skill from the Skills page: offline "陪唱歌" at weekends, 60 per hour, at 九眼桥. */
	private Activity newSkill(Activity skills) throws Exception {
		click(skills, R.id.sm_ll_publish);
		// The skills form is reached through AppRun.next() rather than through an Intent from
		// started().
		Activity form = AppRun.next();
		click(form, R.id.ps_rl_project);
		project(form, 4);
		click(form, R.id.ps_rl_price);
		pay(form, "60", R.id.wp_rb2);
		// ps_rb2 is the time choice the details later show as 周末.
		click(form, R.id.ps_rb2);
		type(form, R.id.ps_et_address, "九眼桥");
		type(form, R.id.ps_et_describe, "民谣");
		return form;
	}

	// ------------------------------------------------------------ tests

	@Test
	public void publishedNeedShowsInMyListAndItsDetails() throws Exception {
		// The publisher gets 200 coins; the top-up test shows that a need offered beyond the
		// balance is refused.
		user("13000050001", 200);
		Activity need = tab(0);
		Activity form = newNeed(need);
		click(form, R.id.pn_btn_publish);
		toast("发布成功");
		// A successful publish finishes the form, and back() lets the Need page reload its list.
		assertTrue(form.isFinishing());
		back();
		View row = row(need, 0);
		assertEquals("陪看电影", text(row, R.id.in_tv_skills));
		assertEquals("线下需求", text(row, R.id.in_tv_is_online));
		assertEquals("抢单中", text(row, R.id.in_tv_status));
		// Position 1 is row 0 because of the header; the click opens NeedDetails, which
		// AppRun.next() then returns.
		list(need).performItemClick(row, 1, 1);
		Activity details = AppRun.next();
		see("需求项目：陪看电影", details, R.id.nd_tv_project);
		see("地点：春熙路", details, R.id.nd_tv_address);
		see("愿意支付：80元/小时", details, R.id.nd_tv_pay);
		// The date is a year ahead and so not fixed; only its shape and the 09 and 11 hours are
		// checked.
		assertTrue(text(details, R.id.nd_tv_time)
				.matches("预约时间：\\d{4}-\\d\\d-\\d\\d 09:\\d\\d-11:\\d\\d"));
	}

	@Test
	public void publishedSkillShowsInMySkillsAndItsDetails() throws Exception {
		user("13000050002", 0);
		Activity skills = tab(1);
		click(newSkill(skills), R.id.ps_bt_publish);
		toast("操作成功");
		back();
		View row = row(skills, 0);
		assertEquals("陪唱歌", text(row, R.id.is_tv_skills_name));
		assertEquals("60元/小时", text(row, R.id.is_tv_skills_price));
		assertEquals("线下交易", text(row, R.id.is_tv_is_online));
		list(skills).performItemClick(row, 1, 1);
		Activity details = AppRun.next();
		see("陪唱歌", details, R.id.sd_tv_name);
		see("60元/小时", details, R.id.sd_tv_price);
		see("周末", details, R.id.sd_tv_time);
		see("九眼桥", details, R.id.sd_tv_address);
	}

	@Test
	public void needFormChecksStopThePublishAndShortCoinsOpenTheTopUp() throws Exception {
		user("13000050003", 50);
		// Opened straight from an Intent, with no host list behind it; this form stays open for
		// each of the checks that follow.
		Activity form = AppRun.open(new Intent(app, PublishNeed.class).putExtra("IsModify", "no"));
		// Each publish is stopped by the first unset field, in the order project, trade mode,
		// date, time, pay; each toast() call pins that order.
		click(form, R.id.pn_btn_publish);
		toast("需求项目未设置");
		click(form, R.id.pn_rl_project);
		custom(form, "陪练琴");
		assertEquals("陪练琴", text(form, R.id.pn_tv_project));
		click(form, R.id.pn_btn_publish);
		toast("交易方式未设置");
		click(form, R.id.pn_tv_downline);
		assertEquals(View.VISIBLE, form.findViewById(R.id.push_need_rl_address).getVisibility());
		// Offline shows the address row and online hides it again, leaving online selected for the
		// rest of this form.
		click(form, R.id.pn_tv_online);
		assertEquals(View.GONE, form.findViewById(R.id.push_need_rl_address).getVisibility());
		// fixed time: a date, a time whose end comes after its start, then the pay
		click(form, R.id.pn_tv_fixed_time);
		click(form, R.id.pn_btn_publish);
		toast("预约日期未设置");
		click(form, R.id.pn_rl_date);
		nextYear(dialog());
		click(form, R.id.pn_btn_publish);
		toast("预约时间未设置");
		click(form, R.id.pn_rl_time);
		Dialog range = dialog();
		// An equal start and end is refused and the dialog stays showing; 10 to 12 is accepted and
		// closes it.
		hours(range, "11", "11");
		toast("结束时间不能小于等于开始时间");
		assertTrue(range.isShowing());
		hours(range, "10", "12");
		assertFalse(range.isShowing());
		click(form, R.id.pn_btn_publish);
		toast("意愿支付还未设置");
		click(form, R.id.pn_rl_pay);
		pay(form, "40", R.id.wp_rb2);
		// With pay already set per hour, not-fixed time is refused.
		click(form, R.id.pn_tv_not_fixed_time);
		toast("你选择的支付方式是按小时支付，不能选择“不固定时间”");
		// open-ended: a valid-until date, and no pay by the hour
		form = AppRun.open(new Intent(app, PublishNeed.class).putExtra("IsModify", "no"));
		click(form, R.id.pn_rl_project);
		project(form, 1);
		click(form, R.id.pn_btn_publish);
		toast("有效日期未设置");
		click(form, R.id.pn_rl_valid_time);
		// Accepts the valid-until date as the dialog opens, without moving a wheel.
		dialog().findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		click(form, R.id.pn_btn_publish);
		toast("意愿支付还未设置");
		click(form, R.id.pn_rl_pay);
		Intent wi = started();
		// The pay screen receives flag "0" from this not-fixed-time form; with that flag, per-hour
		// pricing is refused and the unit stays 元/单.
		assertEquals("0", wi.getStringExtra("flag"));
		Activity w = AppRun.open(wi);
		click(w, R.id.wp_tv_save);
		toast("愿意支付金额还未填写");
		click(w, R.id.wp_rb2);
		toast("您选择了不固定时间，不能按小时计价");
		assertEquals("元/单", text(w, R.id.wp_tv_unit));
		type(w, R.id.wp_et_number, "100");
		click(w, R.id.wp_tv_save);
		result(form, wi, w);
		see("100元/单", form, R.id.pn_tv_paynumber);
		// 100 offered, 50 held: the server refuses and the top-up opens for the amount offered
		click(form, R.id.pn_btn_publish);
		// The refusal shows up only as a started activity, so the test waits for an Intent rather
		// than a toast.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent top = started();
		assertEquals("com.obderia.my.AccountTopUp", top.getComponent().getClassName());
		// yb_value carries the amount offered, 100, not the shortfall of 50.
		assertEquals("100", top.getStringExtra("yb_value"));
		assertEquals("1", top.getStringExtra("topup_type"));
		// The form stays open after the refusal.
		assertFalse(form.isFinishing());
	}

	@Test
	public void skillFormChecksStopThePublishAndAskAnAddressOnlyOffline() throws Exception {
		user("13000050004", 0);
		Activity form = AppRun.open(new Intent(app, PublishSkills.class));
		// Skill checks run in the order name, trade mode, address (offline only), price.
		click(form, R.id.ps_bt_publish);
		toast("技能名称还未设置");
		click(form, R.id.ps_rl_project);
		custom(form, "吉他");
		click(form, R.id.ps_bt_publish);
		toast("交易方式未设置");
		click(form, R.id.ps_tv_downline);
		click(form, R.id.ps_bt_publish);
		toast("交易地址还未填写");
		type(form, R.id.ps_et_address, "玉林路");
		click(form, R.id.ps_bt_publish);
		toast("技能价格还未设置");
		// online and by the hour: no address asked
		click(form, R.id.ps_tv_online);
		// The address is cleared after switching online, and the publish still succeeds without
		// it.
		type(form, R.id.ps_et_address, "");
		click(form, R.id.ps_rl_price);
		pay(form, "30", R.id.wp_rb2);
		click(form, R.id.ps_bt_publish);
		toast("操作成功");
		assertTrue(form.isFinishing());
	}

	@Test
	public void myNeedIsChangedFromItsDetailsThenDeleted() throws Exception {
		user("13000050005", 200);
		Activity need = tab(0);
		click(newNeed(need), R.id.pn_btn_publish);
		toast("发布成功");
		back();
		list(need).performItemClick(row(need, 0), 1, 1);
		// Built with its own controller from the Intent the row click started, so
		// dc.pause().resume() can reload it after the edit.
		ActivityController<NeedDetails> dc = Robolectric.buildActivity(NeedDetails.class, started()).setup();
		Activity details = dc.get();
		see("已有0人（应邀）", details, R.id.nd_tv_personal_num);
		click(details, R.id.nd_iv_edit);
		Intent i = started();
		// Editing reuses PublishNeed with IsModify "yes"; project and pay come back filled and are
		// not clickable.
		assertEquals("yes", i.getStringExtra("IsModify"));
		Activity form = AppRun.open(i);
		see("陪看电影", form, R.id.pn_tv_project);
		see("80元/小时", form, R.id.pn_tv_paynumber);
		assertFalse(form.findViewById(R.id.pn_rl_project).isClickable());
		assertFalse(form.findViewById(R.id.pn_rl_pay).isClickable());
		type(form, R.id.pn_et_describe, "改看话剧");
		click(form, R.id.pn_tv_online);
		click(form, R.id.pn_tv_fixed_time);
		click(form, R.id.pn_rl_date);
		nextYear(dialog());
		click(form, R.id.pn_rl_time);
		hours(dialog(), "14", "17");
		click(form, R.id.pn_btn_publish);
		toast("修改成功");
		assertTrue(form.isFinishing());
		// Resuming the details controller makes it show the changed need, which the next checks
		// read.
		dc.pause().resume();
		see("改看话剧", details, R.id.nd_tv_details);
		see("地点：线上交易", details, R.id.nd_tv_address);
		assertTrue(text(details, R.id.nd_tv_time).contains(" 14:"));
		click(details, R.id.nd_ll_delete);
		toast("删除成功");
		assertTrue(details.isFinishing());
		back();
		// After delete and back() the list has zero rows and the empty-state view nm_ll_data
		// shows.
		assertEquals(0, rows(need, 0));
		assertEquals(View.VISIBLE, need.findViewById(R.id.nm_ll_data).getVisibility());
	}

	@Test
	public void aNeedIsChangedWithoutChoosingItsTimesAgain() throws Exception {
		user("13000050014", 200);
		// uidOf, not useridOf, supplies the uid these direct server calls take.
		String uid = AppRun.server().uidOf("13000050014");
		// Publishes an open-ended need straight through the server (TimeType 0, empty StartTime,
		// EndTime as the valid-until date) and keeps its recordid.
		String open = (String) AppRun.call("Publishneeds", "uid", uid, "Needs", "陪逛街购物", "OrderWay", "0",
				"OrderArea", "", "StartTime", "", "EndTime", "2037-05-01", "TimeType", "0", "OrderSex", "2",
				"StartAge", "0", "EndAge", "0", "PayType", "0", "PayMoney", "90", "SelfNeeds", "拎包").get("recordid");
		Activity form = AppRun.open(new Intent(app, PublishNeed.class).putExtra("IsModify", "yes").putExtra("needsId", open));
		see("2037-05-01", form, R.id.pn_tv_valid_time);
		// The edit is published without the date being chosen again; below, the fixed-time need is
		// likewise saved without its range being picked again.
		click(form, R.id.pn_btn_publish);
		toast("修改成功");
		String fixed = (String) AppRun.call("Publishneeds", "uid", uid, "Needs", "陪看电影", "OrderWay", "0",
				"OrderArea", "", "StartTime", "2037-05-01 09:00", "EndTime", "2037-05-01 12:00", "TimeType", "1",
				"OrderSex", "2", "StartAge", "0", "EndAge", "0", "PayType", "1", "PayMoney", "80", "SelfNeeds", "").get("recordid");
		form = AppRun.open(new Intent(app, PublishNeed.class).putExtra("IsModify", "yes").putExtra("needsId", fixed));
		see("预约时间：2037-05-01 09:00-12:00", form, R.id.pn_tv_time);
		click(form, R.id.pn_btn_publish);
		toast("修改成功");
		// The server still holds the original start, returned with seconds in ISO form, so the
		// edit sent the loaded times back unchanged.
		assertEquals("2037-05-01T09:00:00", ((Map<?, ?>) AppRun.call("GetNeedsDetail", "uid", uid, "Recordid", fixed)
				.get("data")).get("StartTime"));
	}

	@Test
	public void mySkillIsSwitchedOffAndOnChangedAndDeleted() throws Exception {
		user("13000050006", 0);
		Activity skills = tab(1);
		click(newSkill(skills), R.id.ps_bt_publish);
		toast("操作成功");
		// Pass one finds the switch on, touches it and expects IsUsed "1" on the server; pass two
		// finds it off, touches it and expects "0". After the loop the switch is on again.
		for (boolean on : new boolean[] { true, false }) {
			back();
			SkillSwitch onOff = onOff(skills, on);
			assertEquals(on, onOff.isChecked());
			// SkillSwitch is toggled by a lone ACTION_UP event sent straight to onTouchEvent.
			onOff.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			String used = on ? "1" : "0";
			// Polls the server's first skill rather than the screen, since the row is rebuilt only
			// after back().
			waitFor(() -> used.equals(((Map<?, ?>) ((List<?>) AppRun.call("getskills",
					"uid", AppRun.server().uidOf("13000050006")).get("data")).get(0)).get("IsUsed")));
		}
		back();
		assertTrue(onOff(skills, true).isChecked());
		// changed from its details
		list(skills).performItemClick(row(skills, 0), 1, 1);
		click(AppRun.next(), R.id.sd_ll_edit);
		Activity form = AppRun.next();
		see("修改", form, R.id.ps_bt_publish);
		see("陪唱歌", form, R.id.ps_tv_project);
		see("九眼桥", form, R.id.ps_et_address);
		assertTrue(((RadioButton) form.findViewById(R.id.ps_rb2)).isChecked());
		click(form, R.id.ps_rl_price);
		// 150 with wp_rb4 shows as 150元/天 after the edit.
		pay(form, "150", R.id.wp_rb4);
		click(form, R.id.ps_bt_publish);
		toast("操作成功");
		back();
		// Waits for the new price before counting rows, so the reload has landed; one row left
		// means the skill was changed in place.
		waitFor(() -> "150元/天".equals(text(row(skills, 0), R.id.is_tv_skills_price)));
		assertEquals(1, rows(skills, 1));
		assertEquals("150元/天", text(row(skills, 0), R.id.is_tv_skills_price));
		// edit mode: the rows show delete and edit instead of the switch
		click(main.get().getCurrentActivity(), R.id.ras_tv_edit);
		View row = row(skills, 0);
		assertEquals(View.GONE, row.findViewById(R.id.is_ss_onoff).getVisibility());
		row.findViewById(R.id.is_iv_delete).performClick();
		toast("删除成功！");
		assertEquals(0, rows(skills, 0));
		assertEquals(View.VISIBLE, skills.findViewById(R.id.sm_ll_data).getVisibility());
	}

	@Test
	public void pullingUpLoadsTheNextPageOfMyNeedsAndSkills() throws Exception {
		user("13000050013", 30);
		String uid = AppRun.server().uidOf("13000050013");
		// i runs from 0 to 20, giving 21 needs and 21 skills: one more than the 20 rows the first
		// page shows.
		for (int i = 0; i <= 20; i++) {
			AppRun.call("Publishneeds", "uid", uid, "Needs", "需求" + i, "OrderWay", "0", "OrderArea", "",
					"StartTime", "", "EndTime", "2037-05-01", "TimeType", "0", "OrderSex", "2", "StartAge", "0",
					"EndAge", "0", "PayType", "0", "PayMoney", "1", "SelfNeeds", "");
			AppRun.call("Publishskills", "uid", uid, "Skills", "技能" + i, "TimeType", "0", "OrderWay", "0",
					"OrderArea", "", "payMoney", "10", "PayType", "0", "SelfDesc", "");
		}
		Activity need = tab(0);
		assertEquals(20, rows(need, 20));
		// moreData is private and called by reflection in place of a pull-up gesture; it brings in
		// the 21st row.
		ReflectionHelpers.callInstanceMethod(need, "moreData");
		assertEquals(21, rows(need, 21));
		// Newest comes first, so the first published, 需求0, is the one that lands on page two.
		assertEquals("需求0", text(row(need, 20), R.id.in_tv_skills));
		Activity skills = tab(1);
		assertEquals(20, rows(skills, 20));
		ReflectionHelpers.callInstanceMethod(skills, "moreData");
		assertEquals(21, rows(skills, 21));
		assertEquals("技能0", text(row(skills, 20), R.id.is_tv_skills_name));
		// another user's NeedOrder, newest first: these 21 lead, so its second page begins with the oldest
		user("13000050017", 0);
		Activity orders = AppRun.open(new Intent(app, NeedOrder.class));
		assertEquals(20, rows(orders, 20));
		ReflectionHelpers.callInstanceMethod(orders, "moreData");
		assertEquals("需求0", text(row(orders, 20), R.id.ino_tv_skills));
	}

	@Test
	public void anotherUserAnswersMyNeedAndBooksMySkillWhileIAmRefusedMyOwn() throws Exception {
		// owner goes into the profile and detail extras; uid is for the server calls.
		String owner = user("13000050007", 200);
		String uid = AppRun.server().uidOf("13000050007");
		// OrderWay 1 with an area, fixed time and PayType 0 shows as 90元/单 at 太古里; the skill with
		// PayType 1 at 40 shows per hour.
		AppRun.call("Publishneeds", "uid", uid, "Needs", "陪逛街购物", "OrderWay", "1",
				"OrderArea", "太古里", "StartTime", "2037-05-01 09:00", "EndTime", "2037-05-01 12:00", "TimeType", "1",
				"OrderSex", "2", "StartAge", "0", "EndAge", "0", "PayType", "0", "PayMoney", "90", "SelfNeeds", "拎包");
		AppRun.call("Publishskills", "uid", uid, "Skills", "健身", "TimeType", "0", "OrderWay", "0",
				"OrderArea", "", "payMoney", "40", "PayType", "1", "SelfDesc", "私教");
		// the other user, on my profile: my need, answered once only
		user("13000050008", 0);
		Activity profile = AppRun.open(new Intent(app, UserInformation.class).putExtra("USER_ID", owner));
		ListView needs = (ListView) profile.findViewById(R.id.ui_lv_need);
		// Waits until the profile's need list holds exactly the one need.
		waitFor(() -> needs.getAdapter().getCount() == 1);
		needs.performItemClick(null, 0, 0);
		Activity dn = AppRun.next();
		see("陪逛街购物", dn, R.id.dnd_tv_skill_name);
		see("90元/单", dn, R.id.dnd_tv_price);
		see("太古里", dn, R.id.dnd_tv_address);
		click(dn, R.id.dnd_bt_order);
		toast("订单预约成功");
		// NeedOrder, from the Need page, lists my need for them and opens it
		click(tab(0), R.id.nm_ll_order);
		Activity orders = AppRun.next();
		View row = row(orders, 0);
		assertEquals("陪逛街购物", text(row, R.id.ino_tv_skills));
		// The row's order button starts DownNeedDetails for the owner; di is kept and opened again
		// later as the owner.
		row.findViewById(R.id.ino_ll_order).performClick();
		Intent di = started();
		assertEquals(DownNeedDetails.class.getName(), di.getComponent().getClassName());
		assertEquals(owner, di.getStringExtra("userId"));
		// my skill: a date and a time are asked, then the booking opens at 2 hours x 40
		((ListView) profile.findViewById(R.id.ui_lv_skills)).performItemClick(null, 0, 0);
		Activity ds = AppRun.next();
		see("40元/小时", ds, R.id.dsd_tv_price);
		click(ds, R.id.dsd_bt_order);
		toast("预约日期未设置");
		click(ds, R.id.dsd_rl_date);
		nextYear(dialog());
		click(ds, R.id.dsd_bt_order);
		toast("预约时间未设置");
		click(ds, R.id.dsd_rl_time);
		hours(dialog(), "09", "11");
		click(ds, R.id.dsd_bt_order);
		Intent book = started();
		assertEquals("com.zalbetix.activity.yuePlayActivity", book.getComponent().getClassName());
		// 09 to 11 is 2 hours, and 2 × 40 gives 80.0, passed as a string.
		assertEquals("80.0", book.getStringExtra("goodsPrice"));
		// me: my own need and skill refuse me; my need's details list the answer and I pick it
		AppRun.signIn("13000050007", "secret1");
		Activity own = AppRun.open(di);
		see("陪逛街购物", own, R.id.dnd_tv_skill_name);
		click(own, R.id.dnd_bt_order);
		toast("亲，你在预约自己哟");
		// Reopens the skill details from their own Intent, now as the owner.
		click(AppRun.open(ds.getIntent()), R.id.dsd_bt_order);
		toast("亲，你在预约自己哟");
		// needsId from the order row's Intent names the need the owner published.
		Activity details = AppRun.open(new Intent(app, NeedDetails.class).putExtra("recordid", di.getStringExtra("needsId")));
		see("已有1人（应邀）", details, R.id.nd_tv_personal_num);
		// With an answer in, delete and edit are hidden.
		assertEquals(View.GONE, details.findViewById(R.id.nd_ll_delete).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.nd_iv_edit).getVisibility());
		ListView lv = (ListView) details.findViewById(R.id.nd_lv);
		// This answer list is read with getView(0) directly, with no header offset.
		View grab = lv.getAdapter().getView(0, null, lv);
		grab.findViewById(R.id.ind_ll_about_me).performClick();
		toast("订单预约成功");
		// Picking the answer turns the need's status to 抢单成功 on a fresh Need page.
		assertEquals("抢单成功", text(row(tab(0), 0), R.id.in_tv_status));
	}

	@Test
	public void aSkillThatIsGoneIsNotBooked() throws Exception {
		String owner = user("13000050015", 0);
		user("13000050016", 0);
		// skillsId "0" names no skill, so loading ends in a toast.
		Activity ds = AppRun.open(new Intent(app, DownSkillsDetails.class).putExtra("userId", owner).putExtra("skillsId", "0"));
		toast("技能不存在");
		click(ds, R.id.dsd_rl_date);
		nextYear(dialog());
		click(ds, R.id.dsd_rl_time);
		hours(dialog(), "09", "11");
		// Even with a date and time picked, booking is refused because the skill never loaded.
		click(ds, R.id.dsd_bt_order);
		toast("技能信息未加载");
	}
}
