package im.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.obderia.bars.R;

import im.activity.BarChatActivity;
import im.manager.XmppConnectionManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天服务: takes the chat messages of the logged-in connection, keeps the last one of each peer
 * as that peer's conversation row in the "messageim" preferences (read by MyChatFragMent and
 * MessageIM), posts a notification and tells an open BarChatActivity by broadcast.
 */
public class IMChatService extends CollectorService {

	/** Sent after an incoming message is saved; extras "phone", "strContent", "strTime". */
	public static final String ACTION_NEW_MESSAGE = "im.service.IMChatService.NEW_MESSAGE";
	/** Notification id; the tag is the peer's phone, so each peer has one notification. */
	public static final int NOTIFY_ID = 1;
	private static final String CHANNEL_ID = "im_chat";

	@Override
	protected PacketCollector collector() {
		return XmppConnectionManager.getInstance().getChatCollector();
	}

	@Override
	protected void receive(Message msg) {
		String body = msg.getBody();
		if (body == null || body.length() == 0) {
			return;
		}
		// The peer's account name is the phone number the screens use.
		String from = StringUtils.parseBareAddress(msg.getFrom());
		String phone = StringUtils.parseName(from);
		String strTime = String.valueOf(System.currentTimeMillis());
		// The sender puts its numeric user id and its head picture URL in message properties.
		JSONObject row = saveRow(this, phone, body, strTime, null,
				property(msg, "strIcon"), property(msg, "userId"), false);
		notifyMessage(from, phone, row, body);
		Intent intent = new Intent(ACTION_NEW_MESSAGE);
		intent.setPackage(getPackageName());
		intent.putExtra("phone", phone);
		intent.putExtra("strContent", body);
		intent.putExtra("strTime", strTime);
		sendBroadcast(intent);
	}

	private static String property(Message msg, String name) {
		Object value = msg.getProperty(name);
		return value == null ? null : value.toString();
	}

	/**
	 * Writes the conversation row of one peer (key: the peer's phone) with the last message:
	 * strContent, type ("0" text), strTime (epoch ms), strName, strIcon, userId, phone, and send
	 * ("1" when this user sent it). Null name, icon or user id keep what the row had.
	 */
	public static JSONObject saveRow(Context context, String phone, String strContent,
			String strTime, String strName, String strIcon, String userId, boolean send) {
		SharedPreferences preference = context.getSharedPreferences("messageim",
				Context.MODE_PRIVATE);
		JSONObject row;
		try {
			row = new JSONObject(preference.getString(phone, ""));
		} catch (JSONException e) {
			row = new JSONObject();
		}
		try {
			row.put("strContent", strContent);
			row.put("type", "0");
			row.put("strTime", strTime);
			putIfGiven(row, "strName", strName);
			putIfGiven(row, "strIcon", strIcon);
			putIfGiven(row, "userId", userId);
			row.put("phone", phone);
			row.put("send", send ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		preference.edit().putString(phone, row.toString()).commit();
		return row;
	}

	private static void putIfGiven(JSONObject row, String key, String value)
			throws JSONException {
		if (value != null) {
			row.put(key, value);
		} else if (!row.has(key)) {
			row.put(key, "");
		}
	}

	private void notifyMessage(String from, String phone, JSONObject row, String body) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String name = row.optString("strName");
		Intent chat = new Intent(this, BarChatActivity.class);
		chat.putExtra("to", from);
		chat.putExtra("Nickname", name);
		chat.putExtra("userId", row.optString("userId"));
		chat.putExtra("userName", phone);
		chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, phone.hashCode(), chat, flags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.chat_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.logo)
				.setContentTitle(name.length() > 0 ? name : phone)
				.setContentText(body)
				.setTicker(body)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setContentIntent(contentIntent);
		nm.notify(phone, NOTIFY_ID, builder.build());
	}
}
