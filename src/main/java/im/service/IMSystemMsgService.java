/*
 * Stores the body of each non-empty normal or headline message as one preference entry, so an
 * entry holds a single notice.
 */
package im.service;

import android.content.Context;

import im.manager.XmppConnectionManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;

/**
 * 系统消息服务: keeps the messages of type normal or headline that reach the logged-in
 * connection (notices from the server) in the "messagesysem" preferences, where MessageSysem
 * lists them, in the form the push service also writes there: "type*text".
 */
public class IMSystemMsgService extends CollectorService {

	@Override
	protected PacketCollector collector() {
		return XmppConnectionManager.getInstance().getSystemMsgCollector();
	}

	@Override
	protected void receive(Message msg) {
		String body = msg.getBody();
		if (body == null || body.length() == 0) {
			return;
		}
		// The packet id is the key, so a repeated id overwrites the earlier entry; without an id
		// the current epoch milliseconds are used instead.
		String key = msg.getPacketID();
		if (key == null) {
			key = String.valueOf(System.currentTimeMillis());
		}
		// MessageSysem reads the part before "*" as the notice type; a plain text gets type 0,
		// which opens nothing.
		String value = body.matches("(?s)\\d+\\*.*") ? body : "0*" + body;
		// The (?s) flag lets .* span line breaks, so "3*Line one\nLine two" is stored unchanged
		// while "Hello" is stored as "0*Hello".
		getSharedPreferences("messagesysem", Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}
}
