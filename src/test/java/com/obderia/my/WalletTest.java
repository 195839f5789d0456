/*
 * Drives the wallet screens under Robolectric against StubServer. Each test registers accounts and
 * seeds balances, gifts, identity documents or cards through direct server calls, then signs in.
 * It then clicks through MyWeallet, AccountTopUp, the details tabs, WithdrawalFemale and the bank
 * and invite screens, checking the texts, toasts and stored server state. The wallet() helper
 * reaches MyWeallet through the "my" page, so its intent carries what that page passes along. Each
 * click that reaches the server is followed by AppRun.settle before asserting, and pausing then
 * resuming a screen is how a test makes it reload.
 */
package com.obderia.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.AppRun;
import com.obderia.bars.MyBaseInform;
import com.obderia.bars.R;
import com.obderia.stub.StubServer;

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

/** The wallet, top-up, details, bank cards and withdrawal, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	/**
	 * One password shared by every account these tests register and sign in with.
	 */
	private static final String PWD = "secret1";
	private Application app;
	private StubServer server;

	@Before
	public void setUp() {
		// Taken fresh for each test; tests seed state on it directly (addGem, call, reviewDocs,
		// payOrder) instead of through the UI.
		server = AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void balanceAndTopUpStayUnpaidUntilPaid() throws Exception {
		// register returns the uid that server calls take; the same phone and password are then
		// used to sign in.
		String uid = AppRun.register("13000070201", PWD);
		server.addGem(uid, 30);
		AppRun.signIn("13000070201", PWD);
		ActivityController<?> wallet = wallet();
		// The 30 seeded by addGem shows as the balance before any top-up.
		assertEquals("30元", text(wallet.get(), R.id.mwf_tv_yb_balance));
		((ListView) wallet.get().findViewById(R.id.mwf_lv)).performItemClick(null, 0, 0);
		// Row 0 of the wallet list opens the top-up screen, whose preset 100.00 is what later
		// turns the 30 into 130.
		Activity topUp = AppRun.next();
		assertEquals("本次充值应支付 100.00 元", text(topUp, R.id.atu_tv_rmb));
		topUp.findViewById(R.id.atu_ll_alipay).performClick();
		topUp.findViewById(R.id.atu_bt_sure).performClick();
		AppRun.settle(1000);
		// Alipay is chosen first and, with nothing arranged, the payment reports failure.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		topUp.findViewById(R.id.atu_ll_wx).performClick();
		topUp.findViewById(R.id.atu_bt_sure).performClick();
		AppRun.settle(1000);
		// The wx attempt leaves an order on the server whose number is also saved under OrderNum
		// in the userInfo preferences.
		String wxOrder = server.lastOrderNum(uid);
		assertEquals(wxOrder, app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("OrderNum", ""));
		// Reloading the wallet shows that an order that exists but is unpaid does not change the
		// 30.
		wallet.pause().resume();
		AppRun.settle(500);
		assertEquals("30元", text(wallet.get(), R.id.mwf_tv_yb_balance));

		// With setNextPaid(true) the same Alipay path now ends in the success toast.
		PayTask.setNextPaid(true);
		topUp.findViewById(R.id.atu_ll_alipay).performClick();
		topUp.findViewById(R.id.atu_bt_sure).performClick();
		AppRun.settle(1000);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// The successful attempt made a new order, distinct from the wx one.
		assertFalse(wxOrder.equals(server.lastOrderNum(uid)));
		// Only this server-side payment credits the account: 30 + 100 = 130 after the reload.
		server.payOrder(server.lastOrderNum(uid));
		wallet.pause().resume();
		AppRun.settle(500);
		assertEquals("130元", text(wallet.get(), R.id.mwf_tv_yb_balance));
	}

	@Test
	public void aSecondPointInTheTopUpAmountIsDroppedAndAClearedAmountCostsNothing() throws Exception {
		// With topup_type "2" the amount is typed into the free-amount field.
		Activity topUp = AppRun.open(new Intent(app, AccountTopUp.class).putExtra("topup_type", "2"));
		EditText amount = (EditText) topUp.findViewById(R.id.atu_et_other_num);
		amount.setText("1.2");
		// Appending a second point is refused with a toast, and the text stays 1.2.
		amount.append(".");
		assertEquals("已经输入\".\"不能重复输入", ShadowToast.getTextOfLatestToast());
		assertEquals("1.2", amount.getText().toString());
		// The due amount is shown with two decimals: 1.2 becomes 1.20.
		assertEquals("本次充值应支付 1.20 元", text(topUp, R.id.atu_tv_rmb));
		amount.setText("");
		// An empty amount shows as 0.0, not 0.00.
		assertEquals("本次充值应支付 0.0 元", text(topUp, R.id.atu_tv_rmb));
	}

	@Test
	public void detailTabsListTheStoredMovements() throws Exception {
		String ua = AppRun.register("13000070202", PWD), ub = AppRun.register("13000070203", PWD);
		// Account a starts with 50 and gives one of goods 4 to b, leaving 40, so the gift cost 10.
		server.addGem(ua, 50);
		give(ua, ub, "4", "1");
		AppRun.signIn("13000070202", PWD);
		wallet().get().findViewById(R.id.mwf_bt_right).performClick();
		TabActivity tabs = (TabActivity) AppRun.next();
		AppRun.settle(500);
		Activity all = tabs.getCurrentActivity();
		assertEquals(OrderAll.class, all.getClass());
		// The "all" tab shows the remaining 40 and both movements, newest first: −10, then +50.
		assertEquals("40", text(all, R.id.odp_tv_yb1));
		assertEquals(2, rows(all));
		assertEquals("- ¥10", text(row(all, 0), R.id.iod_tv_yb));
		assertEquals("+ ¥50", text(row(all, 1), R.id.iod_tv_yb));
		((RadioButton) tabs.findViewById(R.id.odt_rb1)).setChecked(true);
		AppRun.settle(1000);
		Activity in = tabs.getCurrentActivity();
		assertEquals("充值50Y币", text(row(in, 0), R.id.iod_tv_content));
		assertEquals(1, rows(in));
		((RadioButton) tabs.findViewById(R.id.odt_rb3)).setChecked(true);
		AppRun.settle(1000);
		Activity out = tabs.getCurrentActivity();
		assertTrue(text(row(out, 0), R.id.iod_tv_content).endsWith("啤酒×1"));
		assertEquals(1, rows(out));

		// A newly registered user with no movements gets the no-data layout.
		AppRun.register("13000070204", PWD);
		AppRun.signIn("13000070204", PWD);
		Activity none = AppRun.open(new Intent(app, OrderAll.class));
		assertEquals(View.VISIBLE, none.findViewById(R.id.odp_ll_data).getVisibility());
	}

	@Test
	public void withdrawalWaitsForTheRealNameReview() throws Exception {
		String uid = AppRun.register("13000070205", PWD);
		AppRun.signIn("13000070205", PWD);
		// Without documents on file, the withdraw button sends the user to RealName.
		wallet().get().findViewById(R.id.mwf_bt_left).performClick();
		assertEquals(RealName.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", uid);
		p.put("RealName", "张三");
		p.put("IdNo", "510104199001011234");
		server.call("UploadDocs", p);
		// wallet() is called again after each server change so that the "my" page reads the
		// current review state.
		wallet().get().findViewById(R.id.mwf_bt_left).performClick();
		assertEquals("正在审核中，审核通过才可以提现", ShadowToast.getTextOfLatestToast());
		// A rejected review gives its own toast; only an approved one opens WithdrawalFemale.
		server.reviewDocs(uid, false);
		wallet().get().findViewById(R.id.mwf_bt_left).performClick();
		assertEquals("认证未通过", ShadowToast.getTextOfLatestToast());
		server.reviewDocs(uid, true);
		wallet().get().findViewById(R.id.mwf_bt_left).performClick();
		assertEquals(WithdrawalFemale.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bankCardsAndWithdrawalLimits() throws Exception {
		String ua = AppRun.register("13000070206", PWD), ub = AppRun.register("13000070207", PWD);
		// a gets 1040 and gives two of goods 7 to b; b, once approved, can withdraw 1040.
		server.addGem(ua, 1040);
		give(ua, ub, "7", "2");
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", ub);
		p.put("RealName", "张三");
		p.put("IdNo", "510104199001011234");
		server.call("UploadDocs", p);
		server.reviewDocs(ub, true);
		AppRun.signIn("13000070207", PWD);
		ActivityController<WithdrawalFemale> c = Robolectric.buildActivity(WithdrawalFemale.class).setup();
		AppRun.settle(500);
		WithdrawalFemale wf = c.get();
		assertEquals("1040", text(wf, R.id.wf_tv_point));
		wf.findViewById(R.id.wf_bt_sure_exchange).performClick();
		// Withdrawing with no bank card is refused.
		assertEquals("请添加你需要提现的银行", ShadowToast.getTextOfLatestToast());

		wf.findViewById(R.id.wf_ll_selector_bank).performClick();
		Activity add = AppRun.next();
		// The add-card form checks its fields in order: bank first, then holder.
		add.findViewById(R.id.bt_bt_sure).performClick();
		assertEquals("银行还未添加", ShadowToast.getTextOfLatestToast());
		((ListView) add.findViewById(R.id.bt_lvs)).performItemClick(null, 1, 1);
		add.findViewById(R.id.bt_bt_sure).performClick();
		assertEquals("持卡人还未填写", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.bt_et_name)).setText("李四");
		((EditText) add.findViewById(R.id.bt_et_bank_no)).setText("6225880137705223");
		((EditText) add.findViewById(R.id.bt_et_open_address)).setText("成都");
		add.findViewById(R.id.bt_bt_sure).performClick();
		AppRun.settle(1000);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// A successful add closes the form; resuming WithdrawalFemale then reloads the card list.
		assertTrue(add.isFinishing());
		c.pause().resume();
		AppRun.settle(1000);
		assertEquals("李四", text(wf, R.id.wf_tv_name));   // the holder typed for the card
		View card = ((ListView) wf.findViewById(R.id.wf_lv)).getChildAt(0);
		assertEquals("6225880137705223", text(card, R.id.ibl_tv_bankno));
		assertEquals("中国建设银行", banks(ub).get(0).get("BankType"));
		// A new card is stored switched on; a tap on its switch turns IsOn to false on the server.
		assertEquals("true", banks(ub).get(0).get("IsOn"));
		touch(card.findViewById(R.id.ibl_switch), 1, 1);
		AppRun.settle(1000);
		assertEquals("false", banks(ub).get(0).get("IsOn"));

		wf.findViewById(R.id.wf_bt_sure_exchange).performClick();
		// The amount must be chosen before the exchange button works.
		assertEquals("兑换金额还未选择", ShadowToast.getTextOfLatestToast());
		wf.findViewById(R.id.wf_bt_input).performClick();
		PopupWindow input = shadowOf(app).getLatestPopupWindow();
		((EditText) input.getContentView().findViewById(R.id.wd_et_number)).setText("1040.5");
		input.getContentView().findViewById(R.id.wd_bt_sure).performClick();
		// 1040.5 exceeds the 1040 available, so the dialog stays open.
		assertEquals("输入金额大于你当前可兑换金额", ShadowToast.getTextOfLatestToast());
		assertTrue(input.isShowing());
		((EditText) input.getContentView().findViewById(R.id.wd_et_number)).setText("499");
		input.getContentView().findViewById(R.id.wd_bt_sure).performClick();
		// 499 fits the balance and closes the dialog, but the exchange still enforces a minimum of
		// 500.
		assertFalse(input.isShowing());
		wf.findViewById(R.id.wf_bt_sure_exchange).performClick();
		assertEquals("每次兑现不得低于500", ShadowToast.getTextOfLatestToast());
		// The "all" button takes the full 1040, which passes both checks; afterwards the shown
		// points drop to 0.
		wf.findViewById(R.id.wf_bt_all).performClick();
		wf.findViewById(R.id.wf_bt_sure_exchange).performClick();
		AppRun.settle(1000);
		assertTrue(text(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.ed_tv_tip).contains("提现金额1040元"));
		assertEquals("0", text(wf, R.id.wf_tv_point));

		// A swipe from x 10 to 300 across the card row deletes it on the server; after reload the
		// bank list is hidden.
		touch(card.findViewById(R.id.ibl_rl_range), 10, 300);
		AppRun.settle(1000);
		assertTrue(banks(ub).isEmpty());
		c.pause().resume();
		AppRun.settle(1000);
		assertEquals(View.GONE, wf.findViewById(R.id.wf_rl_bank_list).getVisibility());
	}

	@Test
	public void aWithdrawalAmountIsRefusedWhileTheBalanceIsUnknown() throws Exception {
		// The UID "nobody" is stored in the userInfo preferences, so no balance can load.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("UID", "nobody").commit();
		WithdrawalFemale wf = Robolectric.buildActivity(WithdrawalFemale.class).setup().get();
		AppRun.settle(500);
		wf.findViewById(R.id.wf_bt_input).performClick();
		PopupWindow input = shadowOf(app).getLatestPopupWindow();
		((EditText) input.getContentView().findViewById(R.id.wd_et_number)).setText("600");
		input.getContentView().findViewById(R.id.wd_bt_sure).performClick();
		// With the balance unknown even 600 counts as too much, and the dialog stays open.
		assertEquals("输入金额大于你当前可兑换金额", ShadowToast.getTextOfLatestToast());
		assertTrue(input.isShowing());
	}

	@Test
	public void bankPickerAndInviteCodeExchange() throws Exception {
		String ua = AppRun.register("13000070208", PWD), ub = AppRun.register("13000070209", PWD);
		AppRun.signIn("13000070209", PWD);
		Activity bank = AppRun.open(new Intent(app, Bank.class));
		((ListView) bank.findViewById(R.id.bank_lv)).performItemClick(null, 1, 1);
		assertEquals("中国建设银行", shadowOf(bank).getResultIntent().getStringExtra("result"));
		bank = AppRun.open(new Intent(app, Bank.class));
		// Backing out finishes the picker with an empty result rather than none.
		bank.findViewById(R.id.bank_ll_back).performClick();
		assertTrue(bank.isFinishing());
		assertEquals("", shadowOf(bank).getResultIntent().getStringExtra("result"));

		wallet().get().findViewById(R.id.mwf_ll_invite).performClick();
		Activity exchange = AppRun.next();
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", ua);
		// GetMyIvCode gives a's code, and then b's own code.
		String code = (String) server.call("GetMyIvCode", p).get("code");
		p.put("uid", ub);
		String own = (String) server.call("GetMyIvCode", p).get("code");
		// These tries must run in this order: own code refused, a's code accepted, then a's code
		// refused because b already used one.
		String[][] tries = { { own, "不能使用自己的邀请码" }, { code, "兑换成功" }, { code, "你已经兑换过邀请码" } };
		for (String[] t : tries) {
			((EditText) exchange.findViewById(R.id.ei_et_code)).setText(t[0]);
			exchange.findViewById(R.id.ei_bt_exchange).performClick();
			AppRun.settle(1000);
			assertEquals(t[1], ShadowToast.getTextOfLatestToast());
		}
	}

	/** Opens MyWeallet from the "my" page, as a user does, with the IdentityState that page read. */
	private ActivityController<?> wallet() throws Exception {
		Activity my = AppRun.open(new Intent(app, MyBaseInform.class));
		AppRun.settle(500);
		my.findViewById(R.id.my_rl_wallet).performClick();
		// The intent the "my" page started is passed to buildActivity, so MyWeallet gets that
		// page's extras.
		ActivityController<?> c = Robolectric.buildActivity(MyWeallet.class, shadowOf(app).getNextStartedActivity())
				.setup();
		AppRun.settle(500);
		return c;
	}

	private void give(String from, String to, String goods, String num) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", from);
		p.put("touid", to);
		p.put("goodsid", goods);
		p.put("goodsnum", num);
		server.call("sendgoods", p);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> banks(String uid) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", uid);
		// Reads b's stored cards straight from the server, as maps with fields such as BankType
		// and IsOn.
		return (List<Map<String, Object>>) server.call("GetBanks", p).get("data");
	}

	/** A press at x1 and a release at x2 (a tap, or a swipe when they are far apart). */
	private static void touch(View v, float x1, float x2) {
		// Both events use y 5 and meta state 0; the release comes 10 ms after the press.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x2, 5, 0));
	}

	private static int rows(Activity a) {
		ListView l = ((PullToRefreshListView) a.findViewById(R.id.odp_pull_to_refresh_listview)).getRefreshableView();
		// The wrapped count minus pull-to-refresh headers and footers gives the number of item
		// rows.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The i-th item row of the details list (its header is child 0). */
	private static View row(Activity a, int i) {
		// getChildAt counts attached child views, so this only reaches rows that have been laid
		// out.
		return ((PullToRefreshListView) a.findViewById(R.id.odp_pull_to_refresh_listview)).getRefreshableView()
				.getChildAt(i + 1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
