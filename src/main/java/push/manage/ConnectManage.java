/*
 * Keeps one shared connection to a SignalR-style hub over long polling and registers the local
 * user on it. init resolves an application Context if none is set, reads the stored user id, then
 * connects. Each connection attempt builds a new HubConnection whose state callback reconnects on
 * Disconnected and binds the user on Connected.
 */
package push.manage;

import android.content.Context;
import android.net.Uri;

import com.obderia.db.BasicString;

import java.util.ArrayList;
import java.util.List;

import push.signala.bubs.HubConnection;
import push.signala.bubs.IHubProxy;
import push.signala.transport.StateBase;
import push.signala.transport.longpolling.LongPollingTransport;

/**
 * 连接服务端，初始化连接，处理连接中的各种问题 
 *
 */
public class ConnectManage {
	
	public static ConnectManage connectManage = null;
	private HubConnection hubcon = null;

	private Context mContext = null;
	
	/**
	 * Empty when the preference key is absent; sent as the first Bind argument.
	 */
	private String ownUserid = "";//本人usrId
	

	/**
	 * Proxy for the "chat" hub; stays null if CreateHubProxy throws.
	 */
	protected IHubProxy hub = null;
	
	private ConnectManage(){
		
	}
	
	public static ConnectManage getInstance(){
		if(connectManage == null){
			connectManage = new ConnectManage();
		}
		return connectManage;
	}
	
	
	public void init(){
		if (mContext == null) {
			mContext = currentApplication();
		}
		// Read before connecting so that a later BindUser sends the stored id.
		ownUserid = mContext.getSharedPreferences("userInfo",Context.MODE_PRIVATE).getString("OWN_USER_ID","");	
        ConnectHub();
	}


	public void ConnectHub() {
        Uri address = Uri.parse("http://203.0.113.10:8089/signalr/");
        ConnectionRequested(address);
	}

    public void ConnectionRequested(Uri address) {
        // Each call replaces hubcon with a fresh connection; the previous one is not stopped here.
        hubcon = new HubConnection(address.toString(), mContext, new LongPollingTransport())  //指定默认连接位longpoll
        {
            @Override
            public void OnStateChanged(StateBase oldState, StateBase newState) {
                switch (newState.getState()) {
                    case Disconnected:
                        // Reconnecting here builds a new connection and proxy, so a drop restarts
                        // the whole sequence.
                        ConnectHub();
                        System.out.println("------------>连接失败");
                        break;
                    case Connected:
                        System.out.println("------------>连接成功");
                        // Binding on every Connected event registers the user again after each
                        // reconnect.
                        BindUser();
                        break;
                }
            }

            @Override
            public void OnError(Exception exception) { 
                System.out.println(exception.getMessage());
            }
        };
        try {
            // The proxy is created before Start so it exists when the Connected callback invokes
            // Bind.
            hub = hubcon.CreateHubProxy("chat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        hubcon.Start(); //启动连接
    }
    
	public void BindUser() {
		List<String> args = new ArrayList<String>();
		args.add(ownUserid);
		args.add(BasicString.head);
		args.add(BasicString.nikeName);
		args.add(BasicString.ownSex);
		// Argument order is user id, head, nickname, sex, with no result callback.
		hub.Invoke("Bind", args, null);
	}

	private static Context currentApplication() {
		try {
			// Reflectively asks ActivityThread for the running application as a Context; any
			// reflection failure yields null.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

}
