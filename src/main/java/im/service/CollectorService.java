/*
 * Runs one polling thread per service for the service's lifetime: onCreate starts it, and
 * onDestroy clears the running flag and interrupts it. Subclasses only say which collector to read
 * and what to do with each message. The loop asks for the collector again on every pass, so it
 * follows whichever connection XmppConnectionManager holds at that moment.
 */
package im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Base of the services that take messages from one of XmppConnectionManager's collectors: a
 * thread reads the collector while the service runs and hands each message to receive.
 */
public abstract class CollectorService extends Service {

	/**
	 * volatile because onDestroy writes it on the main thread while the receive thread reads it.
	 */
	private volatile boolean running;
	private Thread receiveThread;

	/** The collector of the current connection, or null while there is none. */
	protected abstract PacketCollector collector();

	/** Called on the receiving thread with each message. */
	protected abstract void receive(Message msg);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		// The collector belongs to the current connection, so after a new login (init) the
		// loop reads the new one.
		receiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					PacketCollector collector = collector();
					if (collector == null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					// Waits at most 500 ms and then returns null, so the loop rechecks running and
					// the collector at least twice a second; a null result fails the instanceof
					// test and is skipped.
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
		// START_STICKY asks the system to recreate the service after it is killed, which starts a
		// new receive loop.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		receiveThread.interrupt();
		super.onDestroy();
	}
}
