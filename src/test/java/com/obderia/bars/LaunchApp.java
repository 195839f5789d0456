/*
 * Runs the app under Robolectric from a plain main method and prints the screen it ends on, with
 * that screen's visible view tree. main runs JUnit over the single launch test so the Robolectric
 * runner can build the Android environment first. launch starts the stub server and prosody
 * through AppRun. It then opens the package's first launcher activity, or the class named by the
 * activity property, and keeps following activities the app starts by itself, giving each time to
 * settle. The exit code is 0 only when the test passed.
 */
package com.obderia.bars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test: surefire skips it): `mvn -q test-compile exec:java` opens the manifest's launcher
 * under Robolectric with the stub server and prosody running, lets the splash time pass, follows the screens
 * the app opens by itself and prints the one it reaches. `-Dactivity=FQCN` opens another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	public static void main(String[] args) {
		// Going through JUnitCore is what gives launch an application context; calling launch
		// directly would run it outside the Robolectric runner.
		Result r = new JUnitCore().run(LaunchApp.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.out.println(r.wasSuccessful() ? "APP STARTED OK" : "APP FAILED");
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		System.out.println("Stub server at " + AppRun.server().root());
		AppRun.prosody();
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		// A set activity property always wins; otherwise get(0) takes the first launcher match and
		// throws if the manifest declares none for this package.
		String name = System.getProperty("activity",
				ctx.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
		Activity a = AppRun.open(intent.setClassName(ctx, name));
		System.out.println("Started " + name);
		AppRun.settle(4000);
		// The loop ends on the first null from AppRun.next, meaning the screen last shown started
		// nothing further after settling.
		for (Activity next = AppRun.next(); next != null; next = AppRun.next()) {
			System.out.println("  -> " + next.getClass().getName());
			a = next;
			AppRun.settle(2000);
		}
		System.out.println("Showing " + a.getClass().getName());
		dump(a.getWindow().getDecorView(), "  ");
	}

	private static void dump(View v, String indent) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		try {
			// Only ids above 0x7f000000, the app's own resource range, are looked up by name; when
			// that lookup throws, the raw id is printed in hex instead.
			id = v.getId() > 0x7f000000 ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (RuntimeException e) {
			id = " #" + Integer.toHexString(v.getId());
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
