/*
 * On every start, hands EasySignlar, through its static fields, this service as context, the
 * system-message preferences, the notification manager and the signed-in user id, then calls Run.
 * The user id is "" when no user is stored, and it is re-read each time the service starts.
 */
package push.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import push.model.EasySignlar;

/**
 * 推送服务：给EasySignlar传入上下文、消息存储和本人userId，然后连接服务端的推送HUB。
 * 每次启动都重新读取本人userId（登录后再启动时，服务端的ReBind会带上新的userId）。
 */
public class PushConnectService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		EasySignlar.mContent = this;
		EasySignlar.preference = getSharedPreferences("messagesysem", Context.MODE_PRIVATE);   //系统消息，MyMsgFragment读取
		EasySignlar.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		EasySignlar.ownUserid = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("OWN_USER_ID", "");
		EasySignlar.Run();
		return START_STICKY;
	}

}
