package com.obderia.bars;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import android.app.Activity;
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

	/** Starts prosody (stubs/prosody) unless it runs already. */
	public static void prosody() {
		try {
			Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("prosody did not start");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets ms of the app's clock pass, giving its worker threads real time to answer. */
	public static void settle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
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
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : open(intent);
	}
}
