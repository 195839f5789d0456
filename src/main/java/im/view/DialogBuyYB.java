/*
 * A dialog with confirm and cancel buttons: confirm opens the AccountTopUp screen with two "20"
 * string extras and then closes the dialog; cancel only closes it. A worker thread can also post
 * the user id to the "OpenTalk" endpoint. The reply goes to the handler, which shows a success
 * toast and tells the listener "1", opens top-up when a positive amount is still owed, or else
 * shows the server's message.
 */
package im.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AccountTopUp;

import java.util.HashMap;

public class DialogBuyYB extends Dialog {
	private ListView lv;
	/**
	 * Used to start the top-up activity, to show toasts and for the HTTP post.
	 */
	private Context mContext = null;

	/** 提示头部Title **/
	private String title = "";
	private Button btnSure = null;
	private Button btCancel = null;
	/**
	 * Receives "1" after the server reports success.
	 */
	private DialogContinueTime.IDialogContinuexTimeListen timeListen = null;

	public DialogBuyYB(Context context) {
		super(context);
		mContext = context;
	}

	private String UID;
	private String userId;

	public DialogBuyYB(Context context, int theme, String Title) {
		super(context, theme);
		this.title = Title;
		mContext = context;
	}
	/**
	 * The only constructor that sets UID and userId for the request; with the others they stay
	 * null.
	 */
	public DialogBuyYB(Context context, String UID, String userId, int theme) {
		super(context, theme);
		mContext = context;
		this.UID = UID;
		this.userId = userId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_continue_time);

		// The buttons exist only after setContentView, and listenerClick needs them to be
		// non-null.
		btnSure = (Button) findViewById(R.id.dialog_continue_time_btn_sure);
		btCancel = (Button) findViewById(R.id.dialog_continue_time_btn_cancel);
		listenerClick();
	}

	private void listenerClick() {
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				// The same pair of extras is sent when the server says more must be paid.
				bundle.putString("topup_type", "20");
				bundle.putString("yb_value", "20");
				Intent intent = new Intent(mContext, AccountTopUp.class);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
				DialogBuyYB.this.dismiss();
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DialogBuyYB.this.dismiss();
			}
		});
	}
	
	private void OpenTalk() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "OpenTalk";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userId);
				try {
					// If ConfigMap throws, params keeps just userid and the request is still sent.
					params = EasyToolForMap.ConfigMap(params, true, UID
							);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Stays empty if sendPost fails, and the handler still receives it.
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Hands the reply to the handler so that toasts and startActivity run on the
				// handler's thread, not on this worker.
				Message msg = handler.obtainMessage();
				msg.what = OPEN_TALK;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	private final int OPEN_TALK = 1;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_TALK:
				String returnTime = msg.obj.toString();
				HashMap<String, Object> dataMap = JsonTool.parseJson(returnTime);
				String status = (String) dataMap.get("status");
				if (status.equals("1")) {
					Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();
					timeListen.getChoose("1");
				} else {
					// For "5", top-up opens and break skips the message toast; for "0", a missing
					// value or a non-number, the exception or the failed check leads to the server
					// message.
					String needPay = (String)dataMap.get("needPay");
					try {
						Integer NP = Integer.parseInt(needPay);
						if(NP > 0){
							Toast.makeText(mContext, "当前Y币不足，先进入充值界面充值", Toast.LENGTH_SHORT).show();
							Bundle bundle = new Bundle();
							bundle.putString("topup_type", "20");
							bundle.putString("yb_value", "20");
							Intent intent = new Intent(mContext, AccountTopUp.class);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
							break;
						}
					} catch (Exception e) {
					}
					
					String mg = (String) dataMap.get("msg");
					Toast.makeText(mContext, mg, Toast.LENGTH_LONG).
							show();
				}
			default:
				break;
			}
		}
	};

}
