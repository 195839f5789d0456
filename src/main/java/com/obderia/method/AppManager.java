/*
 * Keeps one shared registry of open activities: callers register screens with addActivity, and
 * finishAllActivity or AppExit closes every one still alive.
 */
package com.obderia.method;

import java.util.Iterator;
import java.util.Stack;

import android.app.Activity;
import android.content.Context;

/** Keeps the open screens so that all of them can be closed at once. */
public class AppManager {
	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activities = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		// Finishing activities are dropped first, so the stack does not keep closed screens.
		for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activities.add(activity);
	}

	public void finishAllActivity() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	public void AppExit(Context context) {
		finishAllActivity();
	}
}
