/*
 * Shared test plumbing around Robolectric. It starts one stub backend per JVM on first use, and
 * provides helpers that register and sign in users the way the app's screens would, start a real
 * prosody server and open screens. settle is the piece the tests rely on most: it advances the
 * main looper's clock in 50 ms steps, but first lets the app's background threads finish real
 * work, so network replies land before assertions run.
 */
package com.obderia.bars;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.obderia.stub.StubServer;

/** What the tests and the start share: the stub server, prosody, and letting the app's time pass. */
public final class AppRun {
	private static StubServer server;

	private AppRun() {
	}

	/** The backend replacement on 127.0.0.1; the app is pointed at it before BasicString is read. */
	public static synchronized StubServer server() {
		// Port 0 lets the system pick any free port; the system property then records where the
		// stub listens.
		if (server == null) {
			try {
				new File("/data/data/com.obderia.bars").mkdirs();
				server = new StubServer(0);
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("obderia.server", server.root());
		}
		return server;
	}

	/** Calls an endpoint of the stub server with the parameters name, value, name, value... */
	public static Map<String, Object> call(String endpoint, String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// Arguments come in name/value pairs, so ("uid", "7", "touid", "9") becomes {uid=7,
		// touid=9}; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return server().call(endpoint, p);
	}

	/** Registers a phone on the stub server as Register1 does (code from the server's log) and returns its uid. */
	public static String register(String phone, String pwd) {
		StubServer s = server();
		Map<String, String> p = new HashMap<String, String>();
		p.put("phone", phone);
		s.call("SendRegisterCode", p);
		// The stub server records the code it would have sent, and reading it back completes
		// registration without an SMS.
		p.put("VerifyCode", s.smsCode(phone));
		p.put("pwd", pwd);
		p.put("InviteCode", "FFFFFg");
		p.put("sex", "0");
		s.call("Register", p);
		return s.uidOf(phone);
	}

	/** Keeps a signed-in user where LoginNew keeps it, and the guide as seen. */
	public static void signIn(String phone, String pwd) {
		Context ctx = RuntimeEnvironment.getApplication();
		// isFirstIn false skips the first-run guide; rewriting userInfo replaces any earlier
		// signed-in user, which is how tests switch between users.
		ctx.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		ctx.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("UID", server().uidOf(phone))
				.putString("OWN_USER_ID", server().useridOf(phone)).putString("login_phone", phone)
				.putString("login_pw", pwd).commit();
	}

	/** Starts prosody (stubs/prosody) unless it runs already. */
	public static void prosody() {
		try {
			Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
			// A non-zero exit from the start script fails the run at once.
			if (p.waitFor() != 0) {
				throw new IllegalStateException("prosody did not start");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets ms of the app's clock pass, giving its worker threads real time to answer: while one of the
	 * app's own threads runs (a request on its way, however slow the machine), the clock waits for it.
	 */
	public static void settle(long ms) {
		// settle(500) makes 10 steps. In each step, up to 500 rounds of 10 ms real time (about 5
		// s) let busy app threads finish while posted main-thread work runs, and then the clock
		// moves 50 ms.
		for (long t = 0; t < ms; t += 50) {
			for (int i = 0; i < 500 && working(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	/** Whether a thread the app started is running its own code now (not waiting, not a library's loop). */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Only RUNNABLE threads count. A thread blocked in a socket read is still RUNNABLE in
			// Java, so a request that is waiting on the network keeps settle waiting.
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				String c = frame.getClassName();
				// Matches the app's own package prefixes but leaves out the stub server's, so the
				// backend's threads do not hold up the clock.
				if (c.startsWith("com.zalbetix.") || c.startsWith("im.") || c.startsWith("push.")
						|| c.startsWith("com.obderia.") && !c.startsWith("com.obderia.stub.")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Opens the screen an intent names, as the system would, and lets it settle. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle(500);
		return activity;
	}

	/** The next screen the app started, opened; null if it started none. */
	public static Activity next() throws ClassNotFoundException {
		// getNextStartedActivity removes the intent it returns, so each started screen is opened
		// only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : open(intent);
	}
}
