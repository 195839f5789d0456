/*
 * Checks the About page as the My tab opens it: signing out must blank the stored user keys, bring
 * up LoginNew with the phone filled in and send the next app start to the sign-in choice. Help
 * feedback must be refused while empty and otherwise kept on the server with the sender's userid.
 */
package com.obderia.my;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.obderia.bars.AppRun;
import com.obderia.bars.LoginAndRegister;
import com.obderia.bars.LoginNew;
import com.obderia.bars.MyBaseInform;
import com.obderia.bars.R;
import com.obderia.bars.StartPage;

/** About, its Help feedback, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private Application app;

	@Before
	public void setUp() {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** About as the My tab opens it, for a signed-in user. */
	private Activity about(String phone) throws Exception {
		// About is reached only after register and sign-in, so the page sees a signed-in user; the
		// returned activity is the one the About row started.
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		Activity my = AppRun.open(new Intent(app, MyBaseInform.class));
		my.findViewById(R.id.my_rl_about).performClick();
		return AppRun.next();
	}

	@Test
	public void signingOutClearsTheUserAndTheNextStartAsksToSignIn() throws Exception {
		String phone = "13000034901";
		Activity about = about(phone);
		SharedPreferences sp = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// These two keys are written only by this test, so their blanking proves sign-out clears
		// more than what sign-in set.
		sp.edit().putString("USER_HEAD", "h1.jpg").putString("ICODE", "ABC234").commit();
		about.findViewById(R.id.about_login_out).performClick();
		Activity loginNew = AppRun.next();
		assertEquals(LoginNew.class, loginNew.getClass());
		assertEquals(phone, ((TextView) loginNew.findViewById(R.id.ln_et_phone)).getText().toString());
		for (String key : new String[] { "UID", "OWN_USER_ID", "login_pw", "USER_HEAD", "ICODE" }) {
			// The default is null, so "" means each key was overwritten with an empty string, not
			// removed.
			assertEquals(key, "", sp.getString(key, null));
		}
		AppRun.open(new Intent(app, StartPage.class));
		// The long settle gives the start page time to move on to the next screen before it is
		// read.
		AppRun.settle(3500);
		assertEquals(LoginAndRegister.class, AppRun.next().getClass());
	}

	@Test
	public void helpRefusesEmptyFeedbackAndTheServerKeepsTheRest() throws Exception {
		about("13000034902").findViewById(R.id.about_ll_help).performClick();
		Activity help = AppRun.next();
		// The server's private store.bugs list is read by reflection; the same list is checked
		// after each submit, so new entries show up in it.
		List<String[]> bugs = ReflectionHelpers.getField(ReflectionHelpers.getField(AppRun.server(), "store"), "bugs");
		int before = bugs.size();
		help.findViewById(R.id.help_bt_submit).performClick();
		AppRun.settle(300);
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		// Empty feedback is refused before reaching the server, so the list does not grow.
		assertEquals(before, bugs.size());
		EditText content = (EditText) help.findViewById(R.id.help_et_content);
		content.setText("the chat button does nothing");
		help.findViewById(R.id.help_bt_submit).performClick();
		AppRun.settle(1000);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", content.getText().toString());
		// The newest entry holds the sender's userid first and the text second.
		String[] kept = bugs.get(bugs.size() - 1);
		assertEquals(AppRun.server().useridOf("13000034902"), kept[0]);
		assertEquals("the chat button does nothing", kept[1]);
	}
}
