// Stands in for ShareSDK's one-key share dialog (cn.sharesdk.onekeyshare.OnekeyShare). There is no
// share service here: show() shares nothing. It keeps what the code handed over (title, text,
// url, image...) in params, and the last one shown in lastShown, so a run can read it. The app
// registers no share callback, so there is no outcome to report.
package cn.sharesdk.onekeyshare;

import java.util.HashMap;

import android.content.Context;
import android.util.Log;

public class OnekeyShare {

	/** The share last handed to show(). */
	public static OnekeyShare lastShown;

	/** What the code set: title, titleUrl, text, imageUrl, url, site, siteUrl, silent, platform, disableSSO. */
	public final HashMap<String, Object> params = new HashMap<String, Object>();

	public void disableSSOWhenAuthorize() {
		params.put("disableSSO", true);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setSilent(boolean silent) {
		params.put("silent", silent);
	}

	public void setPlatform(String platform) {
		params.put("platform", platform);
	}

	public void show(Context context) {
		lastShown = this;
		Log.i("OnekeyShare", "not shared (no share service): " + params);
	}
}
