/*
 * Exercises the account screens against the test server and a local XMPP chat server. It covers
 * registration through Register1 and Register2, sign-in on LoginNew and Login, and password
 * recovery, plus how the chat login behaves when its server is down or its account has another
 * password. Each test takes fresh phone numbers from phone(), since the chat server keeps accounts
 * between runs. Screens are driven by typing into fields and clicking; started() and AppRun.next
 * pick up the next screen, AppRun.settle lets background work and toasts run, and chat(),
 * chatLogin and chatRegister reach the chat server directly to check or prepare accounts.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.obderia.db.BasicString;
import com.obderia.method.EasyToolForMap;

import im.manager.XmppConnectionManager;

/** Register, sign in, and get a forgotten password back. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/** prosody keeps its accounts while it runs: each run takes other numbers (0000-4899; 49xx About, 5000- Invite). */
	private static final int RUN = new Random().nextInt(4900);
	private Application app;

	@Before
	public void setUp() {
		AppRun.server();
		AppRun.prosody();
		app = RuntimeEnvironment.getApplication();
		// a new process: the chat is not logged in yet
		BasicString.glIMLogin = false;
	}

	@Test
	public void aNewPhoneRegistersThroughTheScreensAndReachesMainActivity() throws Exception {
		String phone = phone(1);
		Activity start = AppRun.open(new Intent(app, LoginAndRegister.class));
		start.findViewById(R.id.lar_bt_register).performClick();
		Activity r1 = AppRun.next();
		register(r1, phone);
		// Registration waits on both servers, so the next screen is given up to 10000 to appear.
		Intent next = started(10000);
		assertEquals(Register2.class.getName(), next.getComponent().getClassName());
		// Logging in from outside the app with the same phone and password proves the chat account
		// was made with secret1.
		assertTrue("the chat account is made on prosody", chatLogin(phone, "secret1"));

		Activity r2 = AppRun.open(next);
		// The male choice, which the server record below must show as sex 1.
		r2.findViewById(R.id.r2_ll_male).performClick();
		type(r2, R.id.r2_et_nickname, "Xiao");
		// the head picture: gallery, then crop, each handing back what the code reads
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		r2.findViewById(R.id.r2_iv_head).performClick();
		// Opens the head picture popup and picks the gallery option, which starts a pick request.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.hd_bt_picture).performClick();
		File picture = picture();
		Intent pick = shadowOf(app).getNextStartedActivity();
		// Answers the pick with a file Uri; the app then starts a crop request on that same Uri,
		// checked next.
		shadowOf(r2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(picture), crop.getData());
		// The crop result carries the picture as a Bitmap in the data extra.
		shadowOf(r2).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile(picture.getPath())));
		AppRun.settle(1000);
		r2.findViewById(R.id.r2_bt_input).performClick();
		AppRun.settle(300);
		// started(0) checks once without waiting.
		assertEquals(MainActivity.class.getName(), started(0).getComponent().getClassName());

		// The server's record must hold the nickname, sex 1 and a non-empty head picture, and the
		// same headpic value must be kept locally under USER_HEAD.
		Map<?, ?> user = detail(phone);
		assertEquals("Xiao", user.get("nickname"));
		assertEquals("1", user.get("sex"));
		assertTrue(user.get("headpic").toString().length() > 0);
		assertEquals(user.get("headpic"), prefs().getString("USER_HEAD", ""));
	}

	@Test
	public void skipOnTheProfileStepGoesOnToMainActivity() throws Exception {
		// Opened directly with no registration behind it.
		Activity r2 = AppRun.open(new Intent(app, Register2.class));
		r2.findViewById(R.id.r2_ll_skip).performClick();
		assertEquals(MainActivity.class.getName(), started(0).getComponent().getClassName());
	}

	@Test
	public void withTheChatServerDownARegistrationStillEndsOnMainActivity() throws Exception {
		String phone = phone(9);
		// the chat port the app reads from its login settings: nothing listens on 1
		app.getSharedPreferences("eim_login_set", Context.MODE_PRIVATE).edit().putInt("xmpp_port", 1).commit();
		Activity r1 = AppRun.open(new Intent(app, Register1.class));
		register(r1, phone);
		Intent next = started(10000);
		// With the chat server unreachable, registration goes straight to MainActivity instead of
		// Register2 and reports the server-unavailable message.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(app.getString(R.string.message_server_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signingInKeepsTheUserAndLogsIntoTheChat() throws Exception {
		String phone = phone(2);
		AppRun.register(phone, "secret1");
		Activity login = AppRun.open(new Intent(app, LoginNew.class));
		type(login, R.id.ln_et_phone, phone);
		type(login, R.id.ln_et_password, "secret1");
		login.findViewById(R.id.ln_bt_login).performClick();
		Intent main = started(3000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		String uid = AppRun.server().uidOf(phone);
		// Sign-in keeps uid, user id, phone and password in the userInfo preferences and also sets
		// the static EasyToolForMap.Uid.
		assertEquals(uid, prefs().getString("UID", ""));
		assertEquals(uid, EasyToolForMap.Uid);
		assertEquals(AppRun.server().useridOf(phone), prefs().getString("OWN_USER_ID", ""));
		assertEquals(phone, prefs().getString("login_phone", ""));
		assertEquals("secret1", prefs().getString("login_pw", ""));
		// the chat login is YePu's, in MainActivity's first tab: 401, register, log in
		AppRun.open(main);
		assertTrue("chat logged in", chatUp(10000));
		XMPPConnection chat = XmppConnectionManager.getInstance().getConnection();
		// The name part of the chat user's address is the phone.
		assertEquals(phone, StringUtils.parseName(chat.getUser()));
	}

	@Test
	public void aChatAccountWithAnotherPasswordIsNotRetriedWithoutEnd() throws Exception {
		String phone = phone(8);
		AppRun.register(phone, "secret1");
		// The chat account exists with other1 while the app uses secret1, so each app login gets a
		// 401 and its registration attempt a conflict.
		chatRegister(phone, "other1");
		AppRun.signIn(phone, "secret1");
		// the cards, then the list: each logs in (401), registers (conflict) and stops there
		FragmentYp fy = (FragmentYp) AppRun.open(new Intent(app, FragmentYp.class));
		// Two passes, the first view and the one after the switch click; each takes the connection
		// after 1000 and again 500 later, and the same instance both times means no new login or
		// registration began in between.
		for (int i = 0; i < 2; i++) {
			if (i > 0) {
				fy.findViewById(R.id.fy_ll_switch).performClick();
			}
			AppRun.settle(1000);
			XMPPConnection c = XmppConnectionManager.getInstance().getConnection();
			AppRun.settle(500);
			assertTrue("no new login or registration after the conflict", c == XmppConnectionManager.getInstance().getConnection());
		}
		// The chat is never counted as logged in.
		assertFalse(BasicString.glIMLogin);
	}

	@Test
	public void aForgottenPasswordIsResetAndTheNewOneSignsIn() throws Exception {
		String phone = phone(3);
		AppRun.register(phone, "secret1");
		// Gives the chat account the old password, as an earlier sign-in would have.
		chatRegister(phone, "secret1");
		Activity loginNew = AppRun.open(new Intent(app, LoginNew.class));
		loginNew.findViewById(R.id.ln_tv_forget).performClick();
		Activity retrieve = AppRun.next();
		type(retrieve, R.id.rp_et_phone, phone);
		// Requesting the code makes the server create it, so smsCode can read it back after the
		// settle.
		retrieve.findViewById(R.id.rp_tv_verification_code).performClick();
		AppRun.settle(500);
		type(retrieve, R.id.rp_et_verification_code, AppRun.server().smsCode(phone));
		retrieve.findViewById(R.id.rp_bt_next).performClick();
		Activity reset = AppRun.next();
		assertEquals("您的账号为" + phone, ((TextView) reset.findViewById(R.id.reset_tv_account)).getText().toString());
		type(reset, R.id.reset_et_password, "newpass2");
		reset.findViewById(R.id.reset_bt_sure).performClick();
		AppRun.settle(1000);
		assertEquals("成功修改密码", ShadowToast.getTextOfLatestToast());
		// After the reset the app opens Login, not LoginNew, so that screen's field ids are used.
		Activity login = AppRun.next();
		assertEquals(Login.class, login.getClass());
		type(login, R.id.login_et_phone, phone);
		type(login, R.id.login_et_password, "newpass2");
		login.findViewById(R.id.login_bt_login).performClick();
		Intent main = started(3000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// the chat account follows the new password: the next chat login goes through
		AppRun.open(main);
		// The chat login succeeds with the new password and the old one fails directly, so the
		// chat account's password was changed as well.
		assertTrue("chat logged in with the new password", chatUp(10000));
		assertFalse(chatLogin(phone, "secret1"));
	}

	@Test
	public void signInChecksAndAWrongPasswordStopBothLoginScreens() throws Exception {
		String phone = phone(4);
		AppRun.register(phone, "secret1");
		// Each row is phone, password and expected toast: empty phone, a 7-digit phone, empty
		// password, 5 characters, 21 characters, and a wrong password the server refuses.
		String[][] cases = { { "", "secret1", "手机号不能为空" }, { "1234567", "secret1", "手机号输入格式错误" },
				{ phone, "", "密码不能为空" }, { phone, "12345", "密码长度不能小于6个字符" },
				{ phone, "123456789012345678901", "密码长度不能大于20个字符" }, { phone, "secret9", "用户名或密码错误" } };
		// Field and button ids per screen, row 0 for LoginNew and row 1 for Login, both in phone,
		// password, button order.
		int[][] screens = { { R.id.ln_et_phone, R.id.ln_et_password, R.id.ln_bt_login },
				{ R.id.login_et_phone, R.id.login_et_password, R.id.login_bt_login } };
		Activity[] opened = { AppRun.open(new Intent(app, LoginNew.class)), AppRun.open(new Intent(app, Login.class)) };
		for (int s = 0; s < 2; s++) {
			for (String[] c : cases) {
				type(opened[s], screens[s][0], c[0]);
				type(opened[s], screens[s][1], c[1]);
				opened[s].findViewById(screens[s][2]).performClick();
				AppRun.settle(500);
				assertEquals(c[2], ShadowToast.getTextOfLatestToast());
				// The expected toast doubles as the failure message, naming the row that started a
				// screen.
				assertNull(c[2], shadowOf(app).getNextStartedActivity());
			}
		}
		// No case stored a uid.
		assertEquals("", prefs().getString("UID", ""));
	}

	@Test
	public void registerRefusesMissingFieldsATakenPhoneAndAWrongCode() throws Exception {
		String taken = phone(5), phone = phone(6);
		AppRun.register(taken, "secret1");
		Activity r1 = AppRun.open(new Intent(app, Register1.class));
		// Checked on the send-code button: empty, 7 digits, and a phone the server already has.
		String[][] code = { { "", "手机号不能为空" }, { "2345678", "手机号输入格式错误" }, { taken, "该手机号已注册" } };
		for (String[] c : code) {
			type(r1, R.id.r1_et_phone, c[0]);
			r1.findViewById(R.id.r1_tv_verification_code).performClick();
			AppRun.settle(500);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		type(r1, R.id.r1_et_phone, phone);
		// Each row is code, password and expected toast; the last has a well-formed code the
		// server never sent.
		String[][] register = { { "", "secret1", "验证码不能为空" }, { "1234", "", "密码不能为空" },
				{ "000000", "secret1", "验证码错误" } };
		for (String[] c : register) {
			type(r1, R.id.r1_et_verification_code, c[0]);
			type(r1, R.id.r1_et_password, c[1]);
			r1.findViewById(R.id.r1_bt_register1).performClick();
			AppRun.settle(500);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No account exists for the phone and no next screen started.
		assertNull(AppRun.server().uidOf(phone));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void passwordResetRefusesMissingFieldsAndAWrongCode() throws Exception {
		String phone = phone(7);
		AppRun.register(phone, "secret1");
		Activity retrieve = AppRun.open(new Intent(app, RetrievePassword.class));
		type(retrieve, R.id.rp_et_phone, phone);
		// No code was requested or typed, so it is refused before any screen opens.
		retrieve.findViewById(R.id.rp_bt_next).performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		type(retrieve, R.id.rp_et_verification_code, "000000");
		// A wrong code still opens the reset screen; the refusal shows later, when the old
		// password still signs in.
		retrieve.findViewById(R.id.rp_bt_next).performClick();
		Activity reset = AppRun.next();
		// Empty password field.
		reset.findViewById(R.id.reset_bt_sure).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.reset_et_password, "newpass2");
		reset.findViewById(R.id.reset_bt_sure).performClick();
		AppRun.settle(500);
		// No screen follows the refused reset, and a server login with the old password still
		// returns status 1.
		assertNull(shadowOf(app).getNextStartedActivity());
		Map<String, String> p = new HashMap<String, String>();
		p.put("unm", phone);
		p.put("pwd", "secret1");
		assertEquals("1", AppRun.server().call("login", p).get("status"));
	}

	@Test
	public void qqAndWechatSignInAreDeclined() throws Exception {
		Activity login = AppRun.open(new Intent(app, Login.class));
		// Neither third-party button may start a screen or store a uid.
		login.findViewById(R.id.login_ll_qq).performClick();
		AppRun.settle(200);
		login.findViewById(R.id.login_ll_wechart).performClick();
		AppRun.settle(200);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", prefs().getString("UID", ""));
	}

	/**
	 * The i-th number of this run is 1300003 plus four digits of (RUN + 97·i) mod 4900; for RUN =
	 * 123 and i = 3 that is (123 + 291) % 4900 = 414, giving 13000030414. Offsets 97 to 873 for i
	 * from 1 to 9 are distinct and below 4900, so one run's nine numbers never collide and stay in
	 * the 0000-4899 block.
	 */
	private static String phone(int i) {
		return "1300003" + String.format("%04d", (RUN + i * 97) % 4900);
	}

	/** Fills Register1 with the phone, the SMS code the server made for it and password secret1, and sends it. */
	private static void register(Activity r1, String phone) {
		type(r1, R.id.r1_et_phone, phone);
		// The code must exist on the server before smsCode can read it, hence the settle after the
		// request.
		r1.findViewById(R.id.r1_tv_verification_code).performClick();
		AppRun.settle(500);
		type(r1, R.id.r1_et_verification_code, AppRun.server().smsCode(phone));
		type(r1, R.id.r1_et_password, "secret1");
		// Returns right after the click; callers wait for the outcome with started().
		r1.findViewById(R.id.r1_bt_register1).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The app's userInfo preferences, where the tests find UID, OWN_USER_ID, login_phone, login_pw
	 * and USER_HEAD.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/** The next screen the app started within ms, not opened. */
	private Intent started(long ms) {
		// Checks, then settles 200, until an intent appears or ms has passed; ms = 3000 allows 16
		// checks (t = 0, 200, ..., 3000), ms = 0 checks once, and it returns null on timeout.
		for (long t = 0;; t += 200) {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null || t >= ms) {
				return i;
			}
			AppRun.settle(200);
		}
	}

	private boolean chatUp(long ms) {
		// Waits up to ms in steps of 200 for the app's login flag, then also requires the shared
		// connection to be authenticated.
		for (long t = 0; t < ms && !BasicString.glIMLogin; t += 200) {
			AppRun.settle(200);
		}
		return BasicString.glIMLogin && XmppConnectionManager.getInstance().getConnection().isAuthenticated();
	}

	private Map<?, ?> detail(String phone) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", AppRun.server().uidOf(phone));
		// The userinfo map that GetUserDetail returns for that phone's uid.
		return (Map<?, ?>) AppRun.server().call("GetUserDetail", p).get("userinfo");
	}

	private File picture() throws Exception {
		// A 40×40 fully transparent PNG in the cache dir, used both as the picked file and as the
		// decoded crop result.
		File f = new File(app.getCacheDir(), "head.png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	private static XMPPConnection chat() throws XMPPException {
		// Connects to the local chat server on port 5222 under the service name bars.local; with
		// SASL off, Smack logs in with the older non-SASL authentication.
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", 5222, "bars.local");
		c.setSASLAuthenticationEnabled(false);
		XMPPConnection x = new XMPPConnection(c);
		x.connect();
		return x;
	}

	private static boolean chatLogin(String phone, String pwd) throws XMPPException {
		// A connect failure is thrown to the caller; only a failed login counts as false.
		XMPPConnection x = chat();
		try {
			x.login(phone, pwd);
			return true;
		} catch (XMPPException e) {
			return false;
		} finally {
			// Disconnects on both outcomes so no session stays open.
			x.disconnect();
		}
	}

	/** The chat account an earlier sign-in made. */
	private static void chatRegister(String phone, String pwd) throws XMPPException {
		XMPPConnection x = chat();
		// Throws XMPPException if the account already exists.
		new AccountManager(x).createAccount(phone, pwd);
		x.disconnect();
	}
}
