/*
 * Registers shadows that declare no methods of their own, so Robolectric runs the real TabHost,
 * TabSpec, ActivityGroup and TabActivity code in place of its recording shadow. RealTabActivity
 * extends RealActivityGroup, following the framework's class hierarchy. NoSdkSandbox answers one
 * static check with false.
 */
package com.obderia.bars.shadows;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through shadows: Robolectric's own TabHost shadow only records tabs, so these switch the real
 * TabHost, TabActivity and LocalActivityManager back on and the TabActivity screens show their real tabs.
 */
public final class RealTabShadows {
	private RealTabShadows() {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** ActivityThread.performLaunchActivity (API 34+) asks this with a null system context. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no launched intent counts as a sandbox activity.
			return false;
		}
	}
}
