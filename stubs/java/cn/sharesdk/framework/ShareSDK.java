// Stands in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK, share and QQ/WeChat sign-in),
// which is not on Maven Central. There is no sharing or sign-in service here: see Platform.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	/** No keys and no service to set up. */
	public static void initSDK(Context context) {
	}

	/** The platform of that name ("QQ" or "Wechat"), one object per name; null for any other name. */
	public static synchronized Platform getPlatform(String name) {
		Platform p = platforms.get(name);
		if (p == null) {
			if (QQ.NAME.equals(name)) {
				p = new QQ();
			} else if (Wechat.NAME.equals(name)) {
				p = new Wechat();
			} else {
				return null;
			}
			platforms.put(name, p);
		}
		return p;
	}
}
