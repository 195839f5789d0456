// Stands in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent): session analytics
// that would report to Umeng's servers. Nothing is read back, so the stand-in records and sends
// nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
