/*
 * Turns each incoming chat message into a stored conversation row plus a broadcast. receive drops
 * empty bodies, derives the peer's phone from the sender address, writes the row through saveRow
 * and then broadcasts. saveRow is public and static so other code can write rows in the same
 * format, for example for messages this user sends (send true).
 */
package im.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import im.manager.XmppConnectionManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天服务: takes the chat messages of the logged-in connection, keeps the last one of each peer
 * as that peer's conversation row in the "messageim" preferences (read by MyChatFragMent and
 * MessageIM) and tells an open BarChatActivity by broadcast.
 */
public class IMChatService extends CollectorService {

	/** Sent after an incoming message is saved; extras "phone", "strContent", "strTime". */
	public static final String ACTION_NEW_MESSAGE = "im.service.IMChatService.NEW_MESSAGE";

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
		// For a sender "13800000000@host/Android", parseBareAddress gives "13800000000@host" and
		// parseName then gives "13800000000".
		String phone = StringUtils.parseName(from);
		// The time recorded is when this device received the message, as epoch milliseconds in
		// text form, not a time carried inside the message.
		String strTime = String.valueOf(System.currentTimeMillis());
		// The sender puts its numeric user id and its head picture URL in message properties.
		saveRow(this, phone, body, strTime, null, property(msg, "strIcon"), property(msg, "userId"), false);
		Intent intent = new Intent(ACTION_NEW_MESSAGE);
		// setPackage limits delivery of the broadcast to this app.
		intent.setPackage(getPackageName());
		intent.putExtra("phone", phone);
		intent.putExtra("strContent", body);
		intent.putExtra("strTime", strTime);
		sendBroadcast(intent);
	}

	/**
	 * A property may hold any object, so toString turns a numeric userId into its text; an absent
	 * property gives null, which makes saveRow keep the stored value.
	 */
	private static String property(Message msg, String name) {
		Object value = msg.getProperty(name);
		return value == null ? null : value.toString();
	}

	/**
	 * Writes the conversation row of one peer (key: the peer's phone) with the last message:
	 * strContent, type ("0" text), strTime (epoch ms), strName, strIcon, userId, phone, and send
	 * ("1" when this user sent it). Null name, icon or user id keep what the row had.
	 */
	public static void saveRow(Context context, String phone, String strContent,
			String strTime, String strName, String strIcon, String userId, boolean send) {
		SharedPreferences preference = context.getSharedPreferences("messageim",
				Context.MODE_PRIVATE);
		JSONObject row;
		try {
			// A missing key returns "", which JSONObject cannot parse, so the first message from a
			// peer starts from an empty row; a stored value that fails to parse is replaced the
			// same way.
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
		// commit writes synchronously on the calling thread, which is the receive thread for
		// incoming messages, and replaces the peer's whole row.
		preference.edit().putString(phone, row.toString()).commit();
	}

	/**
	 * A given value overwrites the key. A null value keeps any existing value, or writes "" when
	 * the key is new, so readers always find every key in the row.
	 */
	private static void putIfGiven(JSONObject row, String key, String value)
			throws JSONException {
		if (value != null) {
			row.put(key, value);
		} else if (!row.has(key)) {
			row.put(key, "");
		}
	}
}
