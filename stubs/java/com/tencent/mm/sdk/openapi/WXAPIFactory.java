// Stands in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi.WXAPIFactory), which is
// not on Maven Central. Billing stand-in: there is no WeChat app here, so a request goes nowhere
// (sendReq answers false) and no payment is ever reported as made.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	/** Only keeps its arguments: the app calls it before its Activity is attached. */
	public static IWXAPI createWXAPI(Context context, String appId) {
		// The context goes unused here, unlike the SDK's factory, which keeps it to reach the
		// WeChat app.
		return new WXAPI(appId);
	}

	private static class WXAPI implements IWXAPI {
		private String appId;

		WXAPI(String appId) {
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		public boolean sendReq(BaseReq req) {
			Log.i("WXAPI", "no WeChat app to take the request (app " + appId + "): not sent");
			return false;
		}
	}
}
