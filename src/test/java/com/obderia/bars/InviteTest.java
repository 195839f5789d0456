/*
 * Checks the invite flow against the test server and chat backend. The owner's invite code is read
 * from the invite screen and shared to QQ through the share popup; a friend then registers with
 * that code, and the owner's reward balance and reward detail list are checked. Screens are opened
 * the way the app opens them, from the My tab and from Login.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.my.RewardDetails;

/** My invite code, sharing it, and the reward when someone registers with it. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	private Application app;

	@Before
	public void setUp() {
		AppRun.server();
		AppRun.prosody();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aCodeSharedAndUsedAtRegistrationRewardsItsOwner() throws Exception {
		// n is below 2500, so owners fall in 13000035000 to 13000037499 and friends in 13000037500
		// to 13000039999. The two ranges never overlap, and the numbers change from run to run.
		int n = new Random().nextInt(2500);
		String owner = "1300003" + (5000 + n), friend = "1300003" + (7500 + n);
		AppRun.register(owner, "secret1");
		AppRun.signIn(owner, "secret1");
		Activity iw = openInviteWithdrawal();
		String code = text(iw, R.id.iw_tv_code);
		// The code is six characters long, and a new account starts with a balance of "0".
		assertEquals(6, code.length());
		assertEquals("0", text(iw, R.id.iw_tv_money));
		iw.findViewById(R.id.iw_bt_share).performClick();
		// Sharing opens a popup window, and its QQ item starts the share.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.smi_ll_qq).performClick();
		OnekeyShare shared = OnekeyShare.lastShown;
		assertEquals("QQ", shared.params.get("platform"));
		// The shared text carries the code followed by a comma, and the link ends with the owner's
		// numeric userid.
		assertTrue(shared.params.get("text").toString().contains("邀请码" + code + ","));
		assertTrue(shared.params.get("url").toString().endsWith("&userid=" + AppRun.server().uidOf(owner)));

		// a friend registers with the code (Login -> Register, the screen with an invite code field)
		Activity login = AppRun.open(new Intent(app, Login.class));
		login.findViewById(R.id.login_bt_register).performClick();
		Activity reg = AppRun.next();
		type(reg, R.id.register_et_phone, friend);
		// Asking for a verification code makes the server issue one, which smsCode then reads
		// back.
		reg.findViewById(R.id.register_tv_verification_code).performClick();
		AppRun.settle(500);
		type(reg, R.id.register_et_verification_code, AppRun.server().smsCode(friend));
		type(reg, R.id.register_et_password, "secret2");
		type(reg, R.id.register_et_invite_code, code);
		reg.findViewById(R.id.register_rb_female).performClick();
		reg.findViewById(R.id.register_cb_agree).performClick();
		reg.findViewById(R.id.register_bt_sure).performClick();
		Intent registered = null;
		// Polls up to 50 times at 200 ms, about 10 s, until registration starts its next screen.
		for (int t = 0; t < 50 && registered == null; t++) {
			AppRun.settle(200);
			registered = shadowOf(app).getNextStartedActivity();
		}
		assertEquals("com.obderia.my.PersonalInformation", registered.getComponent().getClassName());

		// Signs in as the owner again so the invite screen reads the owner's account.
		AppRun.signIn(owner, "secret1");
		iw = openInviteWithdrawal();
		assertEquals("30", text(iw, R.id.iw_tv_money));
		iw.findViewById(R.id.iw_ll_details).performClick();
		RewardDetails details = (RewardDetails) AppRun.next();
		AppRun.settle(500);
		ListView rows = ((PullToRefreshListView) details.findViewById(R.id.rd_pull_to_refresh_listview)).getRefreshableView();
		// Headers and footers are subtracted, so exactly one reward row must exist.
		assertEquals(1, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		// Builds the view at the first position after the headers, which is the only reward row.
		assertEquals("奖励30元", text(rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows), R.id.ird_tv_money));
	}

	/** InviteWthdrawal as the My tab opens it. */
	private Activity openInviteWithdrawal() throws Exception {
		Activity my = AppRun.open(new Intent(app, MyBaseInform.class));
		my.findViewById(R.id.my_rl_invite).performClick();
		return AppRun.next();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
