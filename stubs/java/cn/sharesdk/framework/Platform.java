// Stands in for ShareSDK's Platform (cn.sharesdk.framework.Platform), the QQ/WeChat sign-in side.
// It signs nobody in: showUser() ends in the listener's onError, posted to the main looper, so it
// arrives after the call has returned (as the real sign-in answers later).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {

	/** The action code handed to the listener for a showUser request. */
	private static final int ACTION_USER_INFO = 8;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** True when a stored sign-in exists: never, as nobody gets signed in here. */
	public boolean isValid() {
		return db.getUserId() != null;
	}

	/** Nothing is stored, so there is nothing to clear. */
	public void removeAccount() {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** SSO or web sign-in: neither is available here, so the choice changes nothing. */
	public void SSOSetting(boolean disable) {
	}

	/** Asks for the user's profile; without a sign-in service it always ends in onError. */
	public void showUser(String account) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onError(Platform.this, ACTION_USER_INFO,
						new Throwable(name + "登录不可用"));
			}
		});
	}
}
