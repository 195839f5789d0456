/*
 * Keeps one SignalR hub connection open for push messages, binds the current user to it and turns
 * the server's calls into in-app popups, stored entries and status-bar notifications. Run builds
 * the connection once, registers the TalkToMe and ReBind handlers through InitListeners, and
 * re-sends the bind after every successful start, retry or reconnect. handTalk unwraps the nested
 * JSON payload and routes it by msgtype, and setNotiType formats the notification text. All state
 * is static and set from outside: mContent, preference, notificationManager and ownUserid must be
 * assigned before messages arrive, or the resulting NullPointerException is swallowed by
 * handTalk's catch.
 */
package push.model;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.JsonTool;
import com.obderia.my.MyOrderTab;
import com.obderia.news.NewsTab;
import com.zalbetix.activity.PushNoticAcitivity;

import java.util.HashMap;
import java.util.List;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;

import org.json.JSONObject;

public class EasySignlar {
	
	/**
	 * Stays null until Run is first called; the null check in Run makes every later call do
	 * nothing.
	 */
	public static HubConnection hub;
	/**
	 * Proxy for the "chat" hub, assigned in Run; Bind and TestServer throw NullPointerException if
	 * they are called before Run.
	 */
	public static HubProxy chatHub;
	public static SharedPreferences preference;
	static final String url=BasicString.server;
	/**
	 * Read each time a bind is invoked, so a value set after Run still applies to later rebinds.
	 */
	public static String ownUserid="";
	/**
	 * Service used as the Context for starting activities, sending broadcasts, building
	 * notifications and reading resources.
	 */
	public static Service mContent;
	
	
	public static void Run(){
		if(hub==null){
		// The empty string is the query string, and true makes the client append the default
		// SignalR path to url.
		hub = new HubConnection(url, "", true, new Logger() {  
			
			@Override
			public void log(String message, LogLevel level) {
				Log.v("signalr", message);
			}
		});
		
		
		
		String SERVER_HUB_CHAT = "chat";   //服务端的HUB
		
		  // InitListeners subscribes on its own thread, so it runs alongside the start call below
		  // rather than strictly before it.
		  chatHub = hub.createHubProxy(SERVER_HUB_CHAT);
		  InitListeners();   //注册监听函数
		
		  // start is asynchronous; done fires once the connection is up and then binds ownUserid
		  // together with three fixed "12" values.
		  hub  
			          .start()  
			  
			          .done(new Action<Void>() {  
			  
			              @Override  
			              public void run(Void obj) throws Exception {  
			            	  chatHub.invoke("bind", ownUserid,"12","12","12");
			          		
			              }  
			          })  
			  
			          .onError(new ErrorCallback() {  
			  
			              // A failed first start triggers exactly one more start, which binds on
			              // success and has no error handler of its own.
			              @Override  
			              public void onError(Throwable error) {  
			            	  hub.start().done(new Action<Void>() {  
			                      @Override  
			                      public void run(Void obj) throws Exception {  
			                    	  chatHub.invoke("bind", ownUserid,"12","12","12");
				        		
			                      }  
			                  });  
			                    
			              }  
			          });  
		  
		
		  // Runs on every disconnect: it starts again and rebinds; a failure only logs "err", and
		  // another attempt happens only if closed fires again.
		  hub.closed(new Runnable() {  //当连接断开的时候，尝试重新连接服务器
		            @Override  
		            public void run() {  
		            	hub.start().done(new Action<Void>() {  
		                      @Override  
		                      public void run(Void obj) throws Exception {  
		                    	  chatHub.invoke("bind", ownUserid,"12","12","12");
			        		
		                      }  
		                  }).onError(new ErrorCallback() {
							
							@Override
							public void onError(Throwable error) {
								Log.v("signalr", "err");
								
							}
						});  
		            }  
		        });

		  
		
		
		}
		
		
		
	}
	
	/**
	 * 服务器推送消息的接收方法
	 */
	public static void InitListeners(){
		Runnable r=new Runnable() {
	         
	            @Override
	            public void run() {
	            	// The client maps server calls to these methods by name, so TalkToMe and
	            	// ReBind must match the server's client method names exactly.
	            	chatHub.subscribe(new Object() {  
					    @SuppressWarnings("unused")  
					 
					    //推送消息到前台。
					    public void TalkToMe(String Msg)
					    {
					    	handTalk(Msg);
					    }
					     
					});  
	            	
	            	chatHub.subscribe(new Object(){
	            		// Lets the server ask for the bind to be sent again, using the current
	            		// ownUserid.
	            		public void ReBind() {     //重发绑定请求。
	            			chatHub.invoke("bind", ownUserid,"12","12","12");
	            			Log.w("ReBind", "Successful Connection");
	            		}
	            	});
	            	
	            }
	     };
	     Thread t=new Thread(r);
	     t.start();
	}
	

	
	/**
	 * 推送通知消息处理方法。
	 * @param Message   推送过来的消息。
	 */
	static void handTalk(String Message){
		// Expects outer JSON whose "Msg" value is a string holding a second JSON object with msg,
		// tag, msgid, msgtype and isSys; a missing key throws and the message is dropped by the
		// catch below.
		try {
			JSONObject json = new JSONObject(Message);
			final String jsonStr=json.getString("Msg");
			JSONObject json2 = new JSONObject(jsonStr);
			final String msg=json2.getString("msg");
			String tag=json2.getString("tag");
			final String msgid=json2.getString("msgid");
			final String msgtype=json2.getString("msgtype");
			String isSys=json2.getString("isSys");
			
			if (msgtype.equals("8")||msgtype.equals("9")||msgtype.equals("11")||msgtype.equals("12")) {  //同意，拒绝，发起邀请，成功建立约会  这几种消息需要主动弹出提示框。
				Intent dialogIntent = new Intent(mContent.getBaseContext(), PushNoticAcitivity.class);
				dialogIntent.putExtra("json",jsonStr);
		        // NEW_TASK is needed because the activity is started from a non-activity context.
		        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        mContent.getApplication().startActivity(dialogIntent);
		        
		        Intent intent = new Intent("signala.push.notic");
		        intent.putExtra("notice", jsonStr);
		        mContent.sendBroadcast(intent);

			}
			
			
			// Stored under msgid as type*msg, so msgid "42", type "3", msg "hi" becomes "3*hi"; a
			// repeated msgid overwrites the earlier entry, and commit writes synchronously.
			if (msgtype.equals("1")||msgtype.equals("2")||msgtype.equals("3")||msgtype.equals("4")||msgtype.equals("5")||msgtype.equals("6")||msgtype.equals("7")) { //这几种消息处理方式一样。
				preference.edit().putString(msgid, msgtype+"*"+msg).commit();
			}
			
			
			/**
			 * 后台运行时发送通知栏消息。
			 */
			if (msgtype.equals("8")||msgtype.equals("9")||msgtype.equals("11")||msgtype.equals("12")||msgtype.equals("1")||msgtype.equals("2")||msgtype.equals("3")||msgtype.equals("4")||msgtype.equals("5")||msgtype.equals("6")||msgtype.equals("7")||msgtype.equals("13")) {
					// Type 13 only ever gets this notification; msgtype 10 and any other value is
					// ignored completely.
					if(isBackground(mContent)){
						
						setNotiType(R.drawable.logo,mContent.getResources().getString(R.string.new_message), Message, msgtype, msg);
						
					}
				}
			
			
			
		} catch (Exception e) {
			// Catches JSON errors, failed casts, parse errors and NullPointerExceptions from unset
			// static state, so one bad message never reaches the hub thread.
			e.printStackTrace();
		}
		
	}
	

	/**
	 * 发送消息到通知栏
	 * @param iconId  图标
	 * @param contentTitle  内容标题
	 * @param contentText  内容文字
	 */
	 @SuppressWarnings("deprecation")
	  private static void setNotiType(int iconId, String contentTitle, String contentText,String msgtype,String msg) {
		  
		  // Types other than 8, 9, 11 and 12 show the raw inner msg and open NewsTab when tapped.
		  Class activity=NewsTab.class;
		  String noticMsg=msg;
		  
		  if (msgtype.equals("8")||msgtype.equals("9")||msgtype.equals("11")||msgtype.equals("12")) {
			  // For order types msg is itself JSON; if Needs is absent, get returns null and the
			  // equals call below throws, which handTalk's catch absorbs.
			  HashMap<String, Object> contentMap=JsonTool.parseJson(msg);
				
				
				String recordId=(String) contentMap.get("RecordId");
				String BeMeeterName=(String) contentMap.get("BeMeeterName");
				String beMeeterPic=(String) contentMap.get("BeMeeterPic");
				String chiper=(String)  contentMap.get("Chiper");
				String beChiper=(String) contentMap.get("BeChiper");
				String orderState=(String) contentMap.get("OrderState");
				String startTime=(String) contentMap.get("StartTime");
				String endTime=(String) contentMap.get("EndTime");
				String Needs=(String) contentMap.get("Needs");
				// An empty Needs is shown as "XXX" inside the type 8 text.
				if (Needs.equals("")) {
					Needs="XXX";
				}
				
				
				  int msgTypeInt=Integer.parseInt(msgtype);
				  activity=MyOrderTab.class;
				  
				  // Picks the text by type, for example type 9 with BeMeeterName "Li" gives a
				  // message that starts with "Li"; case 12 runs on into default, which only
				  // breaks, so its text stays as set.
				  switch (msgTypeInt) {
				case 8:
					noticMsg="你有一个新订单，"+BeMeeterName+"想要约你一起去"+Needs+",你答应赴约吗？";
					
					break;
				case 9:  //成功建立约会
					noticMsg=BeMeeterName+"答应了你的约会，预祝你们见面愉快！";
						
					break;
				case 11://拒绝邀请
					noticMsg="很遗憾，"+BeMeeterName+"拒绝了你的约会,再约约其他人吧？";
						
					break;
				case 12://确认见面
					noticMsg="对方已确认见面，如果你们见面属实 ，请点击确认见面，预祝你们见面愉快。";
							

				default:
					break;
				}
		}
		  
		 
		  
		  Intent notifyIntent = new Intent(mContent, activity);  //点击通知跳转。
		  // Request code 0 and no flags, so Android reuses a matching PendingIntent for the same
		  // target activity instead of creating a new one.
		  PendingIntent appIntent = PendingIntent.getActivity(mContent, 0, notifyIntent, 0);
		 
		  Notification myNoti = new Notification();  //实例化通知栏
		  myNoti.flags = Notification.FLAG_AUTO_CANCEL;   //点击后自动清除
		  myNoti.icon = iconId;         //通知栏显示所需的图片资源。
		  myNoti.tickerText = noticMsg;      //状态栏的显示的信息
		  myNoti.defaults = Notification.DEFAULT_SOUND;    //播放默认的提示音乐
		 
		  // The builder result is the notification that gets posted, with the default sound and
		  // auto-cancel on tap.
		  myNoti = new Notification.Builder(mContent).setSmallIcon(iconId).setTicker(noticMsg).setContentTitle(contentTitle).setContentText(noticMsg).setContentIntent(appIntent).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).build();   //设置点中Status Bar后的Title、Content和Intent
		  // Fixed ID 0, so each new notification from this method replaces the previous one.
		  notificationManager.notify(0, myNoti);        
		 }
	 private static final int NOTIFICATION_FLAG = 1;
	 /**
	  * Must be set from outside before any background message; otherwise notify throws and
	  * handTalk swallows it.
	  */
	 public static NotificationManager notificationManager;
	 
	 private int Notification_ID_BASE = 110;

	  /**
	  * 发送消息到通知栏
	  * @param iconId  图标
	  * @param contentTitle  内容标题
	  * @param contentText  内容文字
	  */
	 @SuppressLint("NewApi")
	private void setNewNoticcation(int iconId, String contentTitle, String contentText,String msgtype,String msg){
		 // Order types are posted under ID 1 with a tap intent to MyOrderTab, and all other types
		 // under ID 110 with no tap intent, so each group replaces only its own last notification.
		 Notification notify = null;
		  String toastText=msg;
		  
		  if (msgtype.equals("8")||msgtype.equals("9")||msgtype.equals("11")||msgtype.equals("12")) {
			  
			  HashMap<String, Object> contentMap=JsonTool.parseJson(msg);
				
				
				String recordId=(String) contentMap.get("RecordId");
				String BeMeeterName=(String) contentMap.get("BeMeeterName");
				String beMeeterPic=(String) contentMap.get("BeMeeterPic");
				String chiper=(String)  contentMap.get("Chiper");
				String beChiper=(String) contentMap.get("BeChiper");
				String orderState=(String) contentMap.get("OrderState");
				String startTime=(String) contentMap.get("StartTime");
				String endTime=(String) contentMap.get("EndTime");
				String Needs=(String) contentMap.get("Needs");
				if (Needs.equals("")) {
					Needs="XXX";
				}
				
				
				  int msgTypeInt=Integer.parseInt(msgtype);
				  Class<MyOrderTab> activity=MyOrderTab.class;
				  
				  switch (msgTypeInt) {
				case 8:
					toastText="你有一个新订单，"+BeMeeterName+"想要约你一起去"+Needs+",你答应赴约吗？";
					
					break;
				case 9:  //成功建立约会
					toastText=BeMeeterName+"答应了你的约会，预祝你们见面愉快！";
						
					break;
				case 11://拒绝邀请
					toastText="很遗憾，"+BeMeeterName+"拒绝了你的约会,再约约其他人吧？";
						
					break;
				case 12://确认见面
					toastText="对方已确认见面，如果你们见面属实 ，请点击确认见面，预祝你们见面愉快。";
							

				default:
					break;
				}
				  
			  
			  Intent notifyIntent = new Intent(mContent, activity);  //点击通知跳转。
			  PendingIntent appIntent = PendingIntent.getActivity(mContent, 0, notifyIntent, 0);
			  
			  notify = new Notification.Builder(mContent)
			        .setSmallIcon(iconId)
			        .setTicker(String.valueOf(toastText))
			        .setContentTitle("夜蒲达人")
			        .setContentText(toastText)
			        .setContentIntent(appIntent)
					.getNotification();
			  
			  // OR keeps any flags the builder already set.
			  notify.flags |= Notification.FLAG_AUTO_CANCEL;   //点击消失
			  notificationManager.notify(NOTIFICATION_FLAG, notify);      //显示 通知栏 notify 实例
				
			  
		}else{
			notify = new Notification.Builder(mContent)
			        .setSmallIcon(iconId)
			        .setTicker("TickerText:" + toastText)
			        .setContentTitle("夜蒲达人")
			        .setContentText(toastText)
					.getNotification();

			notify.flags |= Notification.FLAG_AUTO_CANCEL;   //点击消失
			notificationManager.notify(Notification_ID_BASE, notify);//显示通知
		}
		 
				
	  


	}

	 
	 
	
	
	/**
	 * Binds with caller-supplied details instead of the fixed values Run uses; requires Run to
	 * have created chatHub.
	 */
	public static void Bind(String uid,String nickname,String headpic,String sex){
		chatHub.invoke("bind", uid,nickname,headpic,sex);
	}
	
	/**
	 * Calls the server's TestServer method and returns a future of its String result without
	 * waiting; the caller must wait on it or attach a done callback.
	 */
	public static SignalRFuture<String> TestServer(int times){
		SignalRFuture<String> str=chatHub.invoke(String.class, "TestServer",times);
		return str;
		

	}
	
	/**
	 * Looks only at the process named like this package: true when its importance is anything but
	 * FOREGROUND, and false when it is foreground or when no process matches.
	 */
	public static boolean isBackground(Context context) {
		
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	            .getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.processName.equals(context.getPackageName())) {
	        	Log.i(context.getPackageName(), "此appimportace ="
	                    + appProcess.importance
	                    + ",context.getClass().getName()="
	                    + context.getClass().getName());
	            if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                Log.i(context.getPackageName(), "处于后台"
	                        + appProcess.processName);
	                return true;
	            } else {
	                Log.i(context.getPackageName(), "处于前台"
	                        + appProcess.processName);
	                return false;
	            }
	        }
	    }
	    return false;
	}
	 
	 public HashMap<String, Message> unsentMessages=new HashMap<String, Message>();

}
