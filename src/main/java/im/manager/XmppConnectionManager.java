/*
 * Keeps a single XMPP connection for the whole process, with two packet collectors that split its
 * incoming messages into chat ones and normal or headline ones. init replaces the connection and
 * both collectors as a set, so whenever connection is non-null both collectors are too. The
 * collector services poll the collectors through the getters, and ReConnectService calls init
 * again for every login attempt. Every read or write of the three fields goes through a
 * synchronized method, so no caller sees a new connection paired with the old collectors.
 */
package im.manager;

import im.model.LoginConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;

/**
 * 连接管理: holds the one XMPP connection of the app. The screens call init(LoginConfig), then
 * connect(), login() and send packets on getConnection() themselves.
 */
public class XmppConnectionManager {

	private static XmppConnectionManager xmppConnectionManager;

	private XMPPConnection connection;
	// Made with the connection, before connect(), so chat and system messages that arrive right
	// after login (offline messages) wait here until IMChatService / IMSystemMsgService take them.
	private PacketCollector chatCollector;
	private PacketCollector systemMsgCollector;

	private XmppConnectionManager() {
	}

	/**
	 * Synchronized so that two threads arriving first at the same time still share one manager.
	 */
	public static synchronized XmppConnectionManager getInstance() {
		if (xmppConnectionManager == null) {
			xmppConnectionManager = new XmppConnectionManager();
		}
		return xmppConnectionManager;
	}

	/**
	 * Makes a new, not yet connected connection to the configured host, port and service name.
	 * The previous one, if any, is closed in the background.
	 */
	public synchronized void init(LoginConfig loginConfig) {
		final XMPPConnection old = connection;
		if (old != null) {
			// The old collectors are cancelled first so they stop queueing messages from a
			// connection that is going away; the services pick up the new ones on their next
			// getter call.
			chatCollector.cancel();
			systemMsgCollector.cancel();
			// disconnect does network I/O, so it runs on its own thread and init returns without
			// waiting on the old socket.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (old.isConnected()) {
						old.disconnect();
					}
				}
			}).start();
		}
		ConnectionConfiguration config = new ConnectionConfiguration(
				loginConfig.getXmppHost(), loginConfig.getXmppPort(),
				loginConfig.getXmppServiceName());
		// Legacy non-SASL login (XEP-0078): only then does a wrong password come back as an
		// XMPPError with code 401, which the screens test for.
		config.setSASLAuthenticationEnabled(false);
		// TLS is used if the server offers it, never required.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// ReConnectService logs in again after a drop.
		config.setReconnectionAllowed(false);
		connection = new XMPPConnection(config);
		chatCollector = connection.createPacketCollector(new MessageTypeFilter(
				Message.Type.chat));
		systemMsgCollector = connection.createPacketCollector(new OrFilter(
				new MessageTypeFilter(Message.Type.normal),
				new MessageTypeFilter(Message.Type.headline)));
	}

	public synchronized XMPPConnection getConnection() {
		return connection;
	}

	/** Chat messages (type chat) of the current connection; null before init. */
	public synchronized PacketCollector getChatCollector() {
		return chatCollector;
	}

	/** Messages of type normal or headline (system notices) of the current connection. */
	public synchronized PacketCollector getSystemMsgCollector() {
		return systemMsgCollector;
	}

	/** Closes the current connection (it stays the current one and may connect again). */
	public void disconnect() {
		XMPPConnection conn = getConnection();
		if (conn != null && conn.isConnected()) {
			conn.disconnect();
		}
	}
}
