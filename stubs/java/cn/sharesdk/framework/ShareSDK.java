// Stands in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK, share and QQ/WeChat sign-in),
// which is not on Maven Central. There is no sharing or sign-in service here: see Platform.
package cn.sharesdk.framework;

import android.content.Context;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	/** No keys and no service to set up. */
	public static void initSDK(Context context) {
	}

	/** The platform of that name ("QQ" or "Wechat"); null for any other name. */
	public static Platform getPlatform(String name) {
		if (QQ.NAME.equals(name)) {
			return new QQ();
		}
		if (Wechat.NAME.equals(name)) {
			return new Wechat();
		}
		return null;
	}
}
