package im.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import im.manager.XmppConnectionManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 系统消息服务: keeps the messages of type normal or headline that reach the logged-in
 * connection (notices from the server) in the "messagesysem" preferences, where MessageSysem
 * lists them, in the form the push service also writes there: "type*text".
 */
public class IMSystemMsgService extends Service {

	private volatile boolean running;
	private Thread receiveThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		receiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					PacketCollector collector = XmppConnectionManager.getInstance()
							.getSystemMsgCollector();
					if (collector == null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					Packet packet = collector.nextResult(500);
					if (packet instanceof Message) {
						receive((Message) packet);
					}
				}
			}
		});
		receiveThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		receiveThread.interrupt();
		super.onDestroy();
	}

	private void receive(Message msg) {
		String body = msg.getBody();
		if (body == null || body.length() == 0) {
			return;
		}
		String key = msg.getPacketID();
		if (key == null) {
			key = String.valueOf(System.currentTimeMillis());
		}
		// MessageSysem reads the part before "*" as the notice type; a plain text gets type 0,
		// which opens nothing.
		String value = body.matches("(?s)\\d+\\*.*") ? body : "0*" + body;
		getSharedPreferences("messagesysem", Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}
}
