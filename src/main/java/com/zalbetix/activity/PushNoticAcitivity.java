/*
 * Shows a pushed meeting notice as a small screen with a text and two buttons. onCreate reads the
 * push JSON from the "json" extra and the stored uid, then initView parses that JSON into the
 * order fields and setMessageType sets the text and button labels for the numeric message type.
 * Both click listeners switch on the same type again: they open the order or nearby screen, post a
 * meet confirmation or denial on a background thread, or open a comment dialog. Server replies
 * come back through the handler on the main thread. The fields filled in initView must be set
 * before any click, because the listeners read them.
 */
package com.zalbetix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.found.NearbyPersoal;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.TouchedAnimation;
import com.umeng.analytics.MobclickAgent;
import com.zalbetix.view.DialogComment;
import com.zalbetix.view.DialogComment.ICommentDialogListen;

import java.util.HashMap;

public class PushNoticAcitivity extends Activity {
	
	/**
	 * Preferences file "userInfo"; its "UID" value is sent with every request and passed to the
	 * comment dialog.
	 */
	private SharedPreferences sp;

	private TextView tvContent;
	private Button btSure, btCancel;
	/**
	 * messageJson holds the raw push payload; msgtype is its type as a decimal string, which is
	 * parsed again on each click.
	 */
	private String messageJson = "", messageContent = "", msgtype = "",
			messageCh = "";
	/**
	 * Order fields copied from the nested "msg" object; initView overwrites the "" defaults with
	 * whatever the map holds, including null.
	 */
	private String Chiper, BeMeeterPic, StartTime, EndTime, Needs = "", MeetState = "", 
			OrderState, RecordId, BeMeeterName, BeChiper;
	private String msgid, tag;
	private String isSys;
	private String uid="", ownUserId = "";
	/**
	 * 推送消息类型
	 */
	public class PushMessageTypeVal {
		// 系统消息
		static final int RecSystem = 0;
		// 用户送礼物
		static final int RecGift = 1;
		// 用户留言
		static final int RecLeaveMsg = 2;
		// 用户充值成功
		static final int RecMoneySucceed = 3;
		// 用户回复留言
		static final int RecMsgReply = 4;
		// 有用户关注
		static final int RecAttention = 5;
		// 身份认证成功
		static final int RecIdentifySucceed = 6;
		// 身份认证失败
		static final int RecIdentifyFaild = 7;
		//有人约你喝茶
		static final int MeetOrder = 8;
		//对方接受约会信息
		static final int MeetSure = 9;
		//约会被拒绝
		static final int MeetFail = 11;
		//确认见面，双方点击确认见面改约会状态为4，如果只有一方点击不改状态
		static final int MeetSeeSure = 12;
		//见面无实质进展，预约无成功
		static final int MeetSeeDisappoint = 13;
		//最近没有喝茶的小伙伴约会时间结束了，此次约会时间还开心吗？如果觉得不错给ta一个评论吧！
		static final int MeetRemarks = 14;
		//被约对方对发起约会人的评论，每个人有一次评论对方的机会
		static final int MeetBeRemarks = 15;
		//对方操作了“还没见面”,如果你们已经见面，为了保证本次约会的顺利进行，请及时告知对方点击“确定见面”。
		static final int MeetHurry = 16;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext must be set before the handler, sendPost or the comment dialog use it.
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_status);
		messageJson = getIntent().getStringExtra("json");
		sp = getSharedPreferences("userInfo", MODE_APPEND);
		ownUserId = sp.getString("OWN_USER_ID", "");
		uid=sp.getString("UID", "");
		
		initView();
		listen();
	}

	private void initView() {
		tvContent = (TextView) findViewById(R.id.notic_tv_content);
		btSure = (Button) findViewById(R.id.notic_bt_sure);
		btCancel = (Button) findViewById(R.id.notic_bt_cancel);
		try {
			// Any failure here closes the screen through the catch: bad JSON, a missing "msg"
			// object, or a non-numeric msgtype inside setMessageType.
			HashMap<String, Object> msgMap = JsonTool.parseJson(messageJson);
			msgtype = (String) msgMap.get("msgtype");
        	msgid = (String)msgMap.get("msgid");
        	tag = (String)msgMap.get("tag");
        	isSys = (String)msgMap.get("isSys");
        	HashMap<String, Object> contentMap =(HashMap) msgMap.get("msg");
        	
        	RecordId = (String) contentMap.get("RecordId");
        	BeMeeterName = (String) contentMap.get("BeMeeterName");
        	BeMeeterPic = (String) contentMap.get("BeMeeterPic");
        	Chiper = (String) contentMap.get("Chiper");
        	BeChiper = (String) contentMap.get("BeChiper");
        	OrderState = (String) contentMap.get("OrderState");
        	StartTime = (String) contentMap.get("StartTime");
        	EndTime = (String) contentMap.get("EndTime");
        	Needs = (String) contentMap.get("Needs");
        	// An empty Needs becomes "XXX" for the order text; a missing Needs key throws here,
        	// and the catch then finishes.
        	Needs = Needs.equals("")?"XXX":Needs;
        	MeetState = (String) contentMap.get("MeetState");
			// Called last because the texts it builds read BeMeeterName and Needs, which are
			// parsed above.
			setMessageType(msgtype);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private void listen() {
		btSure.setOnTouchListener(TouchedAnimation.buttonOnTouchListener);
		// Each case may open a screen and finish. The finish after the switch closes the notice
		// for every type, including the default, except the comment types, which return and
		// leave the notice open under the comment dialog.
		btSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// This parse succeeded once in initView, or the screen would already have closed,
				// so it does not throw here.
				int msgTypeInt = Integer.parseInt(msgtype);
				switch (msgTypeInt) {
				// 约茶通知
				case PushMessageTypeVal.MeetOrder:
					bundle.putString("orderId", RecordId);
					bundle.putString("orderStatus", OrderState);
					// The "type" extra tells YueOrderInformActivity which button led there: "1"
					// from this accept button, "0" from the details button, "-1" for an accepted
					// or refused order.
					bundle.putString("type", "1");
					openActivity(YueOrderInformActivity.class, bundle);
					finish();
					break;
				case PushMessageTypeVal.MeetSure:
					bundle.putString("orderId", RecordId);
					bundle.putString("orderStatus", OrderState);
					bundle.putString("type", "-1");
					openActivity(YueOrderInformActivity.class, bundle);
					finish();
					break;
				case PushMessageTypeVal.MeetFail:
					bundle.putString("orderId", RecordId);
					openActivity(NearbyPersoal.class, bundle);
					finish();
					break;
				case PushMessageTypeVal.MeetSeeSure:
					// meetSure only starts a thread, so the finish after the switch closes the
					// screen before the reply reaches the handler.
					meetSure(RecordId);
					break;
				case PushMessageTypeVal.MeetRemarks:
					// Returning skips the final finish, so the screen stays open until the
					// dialog's sure callback closes it.
					commentDialog(RecordId);
					return;
				case PushMessageTypeVal.MeetBeRemarks:
					commentDialog(RecordId);
					return;
				default:
					break;
				}
				finish();
			}
		});
		btCancel.setOnTouchListener(TouchedAnimation.buttonOnTouchListener);
		btCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				int msgTypeInt = Integer.parseInt(msgtype);
				switch (msgTypeInt) {
				// 约茶通知
				case PushMessageTypeVal.MeetOrder:
					bundle.putString("orderId", RecordId);
					bundle.putString("orderStatus", OrderState);
					bundle.putString("type", "0");
					openActivity(YueOrderInformActivity.class, bundle);
					finish();
					break;
				case PushMessageTypeVal.MeetFail:
					bundle.putString("orderId", RecordId);
					bundle.putString("orderStatus", OrderState);
					bundle.putString("type", "-1");
					openActivity(YueOrderInformActivity.class, bundle);
					finish();
					break;
				case PushMessageTypeVal.MeetBeRemarks:
					finish();
					break;
				case PushMessageTypeVal.MeetRemarks:
					finish();
					break;
				case PushMessageTypeVal.MeetSeeSure:
					// A MeetState of "4" means this button reads "知道了" and only closes the screen;
					// otherwise it is "还没见面" and reports that the meeting did not happen.
					if (MeetState.equals("4")) {
						finish();
					}else{
						notMeet(RecordId);
					}
					break;
				case PushMessageTypeVal.MeetSeeDisappoint:
					finish();
					break;
				case PushMessageTypeVal.MeetHurry:
					finish();
					break;
				default:
					break;
				}
				finish();
			}
		});
	}
	
	/**
	 * A null bundle starts the screen without extras.
	 */
	protected void openActivity(Class< ? > pClass, Bundle pBundle) 
	{ 
	  	Intent intent = new Intent(this, pClass); 
	  	if (pBundle != null) 
	    	intent.putExtras(pBundle); 
	  	startActivity(intent); 
	}

	/**
	 * Types with no case here, for example system, gift or MeetSeeDisappoint, keep the layout's
	 * default text and labels.
	 */
	private void setMessageType(String pMsgTypeStr) {
		int msgTypeInt = Integer.parseInt(pMsgTypeStr);
		switch (msgTypeInt) {
		case PushMessageTypeVal.MeetOrder:
			messageContent = "你有一个新订单，" + BeMeeterName + "想要约你一起去" + Needs
					+ ",你答应赴约吗？";
			tvContent.setText(messageContent);
			btSure.setText("答应赴约");
			btCancel.setText("查看详情");
			break;
		case PushMessageTypeVal.MeetSure:
			messageContent = BeMeeterName + "答应了你的约会，预祝你们见面愉快！";
			tvContent.setText(messageContent);
			btSure.setText("查看详情");
			// With cancel hidden, only the sure listener can act for this type.
			btCancel.setVisibility(View.GONE);
			break;
		case PushMessageTypeVal.MeetFail:
			messageContent = "很遗憾，" + BeMeeterName + "拒绝了你的约会,再约约其他人吧？";
			tvContent.setText(messageContent);
			btSure.setText("约其他人");
			btCancel.setText("查看详情");
			break;
		case PushMessageTypeVal.MeetBeRemarks:
			messageContent = "你们约会时间结束了，此次约会时间还开心吗？如果觉得对方还不错，那么就给TA一个评论吧！";
			tvContent.setText(messageContent);
			btSure.setText("评论一下");
			btCancel.setText("稍后再说");
			break;
		case PushMessageTypeVal.MeetRemarks:
			messageContent = "你们约会时间结束了，此次约会时间还开心吗？如果觉得对方还不错，那么就给TA一个评论吧！";
			tvContent.setText(messageContent);
			btSure.setText("评论一下");
			btCancel.setText("稍后再说");
			break;
		case PushMessageTypeVal.MeetSeeSure:
			if (MeetState.equals("4")) {
				messageContent = "双方已确认见面，预祝你们见面愉快。";
				tvContent.setText(messageContent);
				// Once both sides have confirmed, only the cancel button is left, and it just
				// closes the screen.
				btSure.setVisibility(View.GONE);
				btCancel.setText("知道了");
			}else{
				messageContent = "对方已确认见面，如果你们见面属实 ，请点击确认见面，预祝你们见面愉快。";
				tvContent.setText(messageContent);
				btSure.setText("确认见面");
				btCancel.setText("还没见面");
			}
			break;
		case PushMessageTypeVal.MeetHurry:
			messageContent = "对方操作了“还没见面”,如果你们已经见面，为了保证本次约会的顺利进行，请及时告知对方点击“确定见面”。";
			tvContent.setText(messageContent);
			btSure.setVisibility(View.GONE);
			btCancel.setText("知道了");
			break;
		default:
			break;
		}

	}

	/**
	 * Both meetSure and notMeet send their reply under this single what code.
	 */
	private final int MEET_SURE = 1;
	private Context mContext = null;

	/**
	 * The handler binds to the looper of the thread that builds the activity, the main thread, so
	 * it can show a Toast from here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MEET_SURE:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);

					// A status of "1" shows nothing; any other status toasts the server's "msg".
					// In both cases the screen finishes. A reply that cannot be parsed or has no
					// status is only logged.
					if (((String) dataMap.get("status")).equals("1")) {
						
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	/**
	 * 评论弹出框
	 */
	@SuppressWarnings("deprecation")
	private void commentDialog(String pRcordId) {
		// The dialog gets the current uid and the record id; it owns the comment entry and
		// submission.
		final Dialog dialog = new DialogComment(mContext, uid, pRcordId, R.style.MyDialog2);
		dialog.show();
		ICommentDialogListen commentListen = new ICommentDialogListen() {
			@Override
			public void sureListen(String operStatus) {
				dialog.dismiss();
				// Closing the dialog and the screen together ends the flow that the return in the
				// sure listener left open.
				finish();
			}
		};
		((DialogComment) dialog).setDoSListen(commentListen);
	}
	
	
	/**
	 * Posts to the "MeetSure" endpoint without opertype, which confirms the meeting.
	 */
	private void meetSure(final String orderId) {
		new Thread(new Runnable() {
			public void run() {
				String url2 = BasicString.baseUrl2 + "MeetSure";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uid", uid);
				map.put("RecordId", orderId);
				String returnStr = "";
				try {
					// If ConfigMap throws, the map built above is posted unchanged.
					map = EasyToolForMap.ConfigMap(map, true, uid);
				} catch (Exception e1) {
				}
				try {
					// If the post throws, returnStr stays "" and is still handed to the handler.
					returnStr = HttpPostMethod.sendPost(url2, map,mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// sendToTarget queues the reply on the main thread through the handler that owns
				// this Message.
				Message msg = handler.obtainMessage();
				msg.what = MEET_SURE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	private void notMeet(final String orderId) {
		new Thread(new Runnable() {
			public void run() {
				String url2 = BasicString.baseUrl2 + "MeetSure";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uid", uid);
				map.put("RecordId", orderId);
				// opertype "2" is the only difference from meetSure; it marks the meeting as not
				// yet held on the same endpoint.
				map.put("opertype", "2");
				String returnStr = "";
				try {
					map = EasyToolForMap.ConfigMap(map, true, uid);
				} catch (Exception e1) {
				}
				try {
					returnStr = HttpPostMethod.sendPost(url2, map,mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = MEET_SURE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onResume(){
		super.onResume();
		// MobclickAgent needs onResume and onPause called in pairs to measure time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
