/*
 * Keeps the chat connection logged in. Each start calls watch, which puts one listener on the
 * current connection. Either an error close of that connection or a connectivity broadcast while
 * it is down calls reConnect. reConnect runs at most one retry thread, and each attempt goes
 * through XmppConnectionManager.init, so every try uses a fresh connection; after a success the
 * new connection is watched on the main thread. The running flag, checked before each attempt,
 * stops retries once the service is destroyed.
 */
package im.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.obderia.bars.R;

import im.manager.XmppConnectionManager;
import im.model.LoginConfig;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 断线重连服务: when the chat connection drops, or the network comes back while it is down,
 * logs in again with the stored login phone and password, retrying every 10 seconds.
 */
public class ReConnectService extends Service {

	private static final long RETRY_MS = 10000;

	/**
	 * Created together with the service, so it posts to the main thread, which is where watch
	 * otherwise runs.
	 */
	private final Handler handler = new Handler();
	private XMPPConnection watched;
	private volatile boolean running;
	private Thread reConnectThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started after each login: watch the connection that is current now.
		watch();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		unregisterReceiver(netReceiver);
		if (reConnectThread != null) {
			reConnectThread.interrupt();
		}
		super.onDestroy();
	}

	private void watch() {
		final XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		// Skipping the connection already being watched keeps it to one listener per connection,
		// even though every login starts the service again; a connection that is not yet connected
		// is left for a later start.
		if (conn == null || conn == watched || !conn.isConnected()) {
			return;
		}
		watched = conn;
		conn.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				// A connection that a newer login has replaced is let go.
				if (conn == XmppConnectionManager.getInstance().getConnection()) {
					reConnect();
				}
			}

			@Override
			public void connectionClosed() {
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}
		});
	}

	private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
			// Acts when the network is up but the connection has lost its socket or its login. For
			// example, after Wi-Fi returns with the socket closed, isConnected is false and a
			// retry starts; a connection that is both connected and authenticated is left alone.
			if (info != null && info.isConnected() && conn != null
					&& !(conn.isConnected() && conn.isAuthenticated())) {
				reConnect();
			}
		}
	};

	private synchronized void reConnect() {
		// The synchronized method plus the isAlive check mean that a listener callback and a
		// network broadcast arriving together start one retry thread, not two.
		if (!running || (reConnectThread != null && reConnectThread.isAlive())) {
			return;
		}
		reConnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sleeps 10 seconds after each attempt that returns false; the interrupt from
				// onDestroy ends the sleep and with it the thread.
				while (running && !login()) {
					try {
						Thread.sleep(RETRY_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		reConnectThread.start();
	}

	/**
	 * One login attempt on a new connection. Returns false when it is worth trying again (server
	 * not reachable), true when logged in, signed out, or the account is refused (401/403).
	 */
	private boolean login() {
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String phone = sp.getString("login_phone", "");
		String password = sp.getString("login_pw", "");
		// With no stored credentials this returns true, which ends the retry loop instead of
		// retrying with nothing to send.
		if (phone.length() == 0 || password.length() == 0) {
			return true;
		}
		LoginConfig loginConfig = getLoginConfig();
		loginConfig.setUsername(phone);
		loginConfig.setPassword(password);
		// init closes the previous connection in the background; that connection's listener then
		// ignores the close because it is no longer the current one.
		XmppConnectionManager.getInstance().init(loginConfig);
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		try {
			connection.connect();
			connection.login(phone, password);
			connection.sendPacket(new Presence(Presence.Type.available));
			// watch goes through the handler so that watched is only ever read and written on the
			// main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					watch();
				}
			});
			return true;
		} catch (XMPPException e) {
			XMPPError error = e.getXMPPError();
			// A 401 or 403 means the account was refused and retrying would not help. Any other
			// error, or one without an XMPPError, returns false so the loop tries again.
			return error != null && (error.getCode() == 401 || error.getCode() == 403);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The server the login screens saved in "eim_login_set", else the app's resources. */
	private LoginConfig getLoginConfig() {
		// The port is read with getInt, so it only takes effect if it was stored as an int.
		SharedPreferences pref = getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);
		LoginConfig loginConfig = new LoginConfig();
		loginConfig.setXmppHost(pref.getString("xmpp_host",
				getResources().getString(R.string.xmpp_host)));
		loginConfig.setXmppPort(pref.getInt("xmpp_port",
				getResources().getInteger(R.integer.xmpp_port)));
		loginConfig.setXmppServiceName(pref.getString("xmpp_service_name",
				getResources().getString(R.string.xmpp_service_name)));
		return loginConfig;
	}
}
