/*
 * Shows one meeting order fetched from the server and lets the user accept it with a cipher or
 * open the DoS dialog. Setup reads UID and the ISON flag from the userInfo preferences and the
 * order id from the intent, binds the widgets, then starts the detail request. Each network call
 * runs on a new thread and posts its raw reply to the shared handler, which parses it on the UI
 * thread and either fills the views or finishes the screen. Accepting the order, or a DoS dialog
 * reporting status "1", ends the screen with result code 1 so the caller can refresh.
 */
package com.zalbetix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.obderia.method.TouchedAnimation;
import com.zalbetix.view.DoSDialog;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * 约 - 查看约单
 */
public class YueOrderInformActivity extends BaseActivity implements View.OnClickListener {
	public LinearLayout llBack = null;
	private RelativeLayout rlDate = null, rlEndTime;
	private Button btSave, btDoS;
	private EditText etYueCipherSelft;
	private TextView tvStartTime,tvEndTime, tvYueAddress, tvPhoneNumber,
							tvPriceDes, tvPriceCount, tvYueServiceDes, tvYueCipher;
	
	private String UID = "", DUserMeetId = "", orderId = "",
							orderStatus = "", reqType = "";
	private SharedPreferences mySp = null;
	private Context mContext = null;
	
	/**
	 * Message codes read by handler. They must stay distinct because the handler switches on
	 * msg.what, and sureAccept passes SURE_ACCEPT through as that code.
	 */
	private final int FECTON_ORDER_INFORM = 2;
	private final int SURE_ACCEPT = 0, DOS_ACCEPT = 1;
	private String isOn;
	@Override
	protected void findViewById() {
		this.setContentView(R.layout.ativity_yue_order_inform);
		
		mContext = this;
		mySp = this.getSharedPreferences("userInfo", MODE_APPEND);
		UID = mySp.getString("UID", "");
		// ISON defaults to "0", and that value makes the order view mask the phone number.
		isOn = mySp.getString("ISON", "0");
		Bundle bundle = getIntent().getExtras();
		DUserMeetId = bundle.getString("orderId");
		orderStatus = bundle.getString("orderStatus");
		initWidget();
		
		// An optional "type" extra of "-1" hides both action buttons, leaving the screen
		// read-only. initWidget must run before this, or the buttons are still null.
		try {
			reqType = bundle.getString("type");
			if (reqType != null && reqType.equals("-1")) {
				btSave.setVisibility(View.GONE);
				btDoS.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		//拉取约单详情数据
		fetchOrder();
	}

	/**
	 * @功能描叙 : widget的初始化
	 */
	private void initWidget() {
		llBack = (LinearLayout) findViewById(R.id.top_ll_back);
		llBack.setOnClickListener(this);
		
		btSave = (Button) findViewById(R.id.yue_apporder_bt_save);
		btSave.setOnClickListener(this);
		btSave.setOnTouchListener(TouchedAnimation.buttonOnTouchListener);
		
		btDoS = (Button) findViewById(R.id.yue_apporder_bt_dos);
		btDoS.setOnClickListener(this);
		btDoS.setOnTouchListener(TouchedAnimation.buttonOnTouchListener);
		
		rlDate = (RelativeLayout) findViewById(R.id.yue_apporder_rl_date);
		rlDate.setOnClickListener(this);
		
		rlEndTime = (RelativeLayout) findViewById(R.id.yue_apporder_rl_time);
		rlEndTime.setOnClickListener(this);
		
		//显示开始时间和结束时间
		tvStartTime = (TextView) findViewById(R.id.yue_app_start_time);
		tvEndTime = (TextView) findViewById(R.id.yue_app_end_time);

		tvYueAddress = (TextView) findViewById(R.id.yue_app_et_address);
		tvPhoneNumber = (TextView) findViewById(R.id.yue_app_et_phone_number);
		tvPriceDes = (TextView) findViewById(R.id.yue_app_price_des);
		tvPriceCount = (TextView) findViewById(R.id.yue_app_price_count);
		tvYueServiceDes = (TextView) findViewById(R.id.yue_app_tv_service_des);
		tvYueCipher = (TextView) findViewById(R.id.yue_app_tv_from_cipher);
		etYueCipherSelft = (EditText) findViewById(R.id.yue_app_et_cipher);
		etYueCipherSelft.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_ll_back:
			this.finish();
			break;
		//接受
		case R.id.yue_apporder_bt_save:
			// This is the text in the editable cipher field, which the order reply may have
			// prefilled with BeMeetedCipher. It is sent as Desc.
			String cipher = etYueCipherSelft.getText().toString();
			sureAccept(cipher, SURE_ACCEPT);
			break;
		case R.id.yue_apporder_bt_dos:
			dialogDoS("1");
			break;
		default:
			break;
		}
	}
	
	/** @Description: long转String型时间
	 * 
	 * @param date
	 * @return
	*/
	public static String getStringDate(Long date) {
		// The pattern stops at the hour, so a millisecond value formats as the date plus a
		// two-digit hour, with no minutes.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
		String dateString = formatter.format(date);
		return dateString;
	}
	
	/**
	 * The handler is created on the UI thread with the activity, so handleMessage runs there and
	 * may touch views. Worker threads only post to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, Object> dataMap = null;
			switch (msg.what) {
			//确定接受的结果
			case SURE_ACCEPT:
				try {
					dataMap = JsonTool.parseJson(msg.obj.toString());
					String status = (String) dataMap.get("status");
					
					// Any status other than "1" shows the server's msg text. Parse errors or
					// missing keys fall into the catch and are only logged.
					if (status.equals("1")) {
						Toast.makeText(mContext, "操作成功！", Toast.LENGTH_LONG).show();
						Intent mIntent = getIntent();
						// Result code 1, returned with the original intent, tells the caller that
						// the order changed.
						setResult(1, mIntent);
						YueOrderInformActivity.this.finish();
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			//获知详情数据
			case FECTON_ORDER_INFORM:
				try {
					String returnTime = msg.obj.toString();
					dataMap = JsonTool.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					
					if (status.equals("1")) {
						// The data object is cast to a string map. Fields compared with the
						// literal text "null" are treated as empty.
						HashMap<String, String> contentMap = (HashMap<String, String>) dataMap.get("data");
						String dUserMeetId = contentMap.get("DUserMeetId");
						String StartTime = contentMap.get("StartTime");
						String EndTime = contentMap.get("EndTime");
						String MeetCipher = contentMap.get("MeetCipher");
						String BeMeetedCipher = contentMap.get("BeMeetedCipher");
						
						String Phone = contentMap.get("Phone");
						String Needs = contentMap.get("Needs");
						String MeetCost = contentMap.get("MeetCost") + "币";
						String Address = contentMap.get("Address");
						String price = contentMap.get("price");
						
						tvStartTime.setText(ConversionTimeFormat(StartTime));
						tvEndTime.setText(EndTime.equals("null") ? "" : ConversionTimeFormat(EndTime));
						tvPriceDes.setText("该用户已付费用");
						tvPriceCount.setText(MeetCost);
						tvYueAddress.setText(Address.equals("null") ? "" : Address);
						// When ISON is "0", the middle digits are hidden. An 11-digit 13812345678
						// keeps characters 0-2 and 7 onward and becomes 138****5678. Any other
						// ISON value shows the full number.
						if (isOn.equals("0")) {
							if (Phone.length() > 0) {
								String phone2 = Phone.substring(0,3) + "****"
										+ Phone.substring(7, Phone.length());
								tvPhoneNumber.setText(phone2);
							}
						} else {
							tvPhoneNumber.setText(Phone);
						}
						tvYueServiceDes.setText(Needs.equals("null") ? "" : Needs);
						tvYueCipher.setText(MeetCipher.equals("null") ? "" : MeetCipher);
						etYueCipherSelft.setText(BeMeetedCipher.equals("null") ? "" : BeMeetedCipher);
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};
	
	/** @Description: 拉取约单详情数据
	*/
	private void fetchOrder() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Requests the order detail with RecordId set to the orderId extra. If ConfigMap
				// throws, the unmodified params are sent.
				String url = BasicString.baseUrl2 + "MeetOrderDetail";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);
				params.put("RecordId", DUserMeetId);
				String returnStr = "";
				try{
					params = EasyToolForMap.ConfigMap(params, true, UID);
				}catch(Exception e){}
				
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posts the reply to handler under FECTON_ORDER_INFORM. If the post threw, the
				// reply is an empty string.
				Message msg = handler.obtainMessage();
				msg.what = FECTON_ORDER_INFORM;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/** @Description: 确定接受
	 * 
	 * @param ciphe 暗号
	 * @param operType 操作类型(0:接受订单  1:DoS)
	*/
	private void sureAccept(final String ciphe, final int operType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// UID is re-read from preferences on the worker thread before the request is
				// built.
				UID = mySp.getString("UID", "");
				String url = BasicString.baseUrl2 + "MeetOper";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);
				params.put("RecordId", DUserMeetId);
				params.put("Desc", ciphe);
				// OperType is always sent as "0". The operType argument only picks the message
				// code the reply is handled under.
				params.put("OperType", "0");
				
				String returnStr = "";
				try{
					params = EasyToolForMap.ConfigMap(params, true, UID);
				}catch(Exception e){}
				
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Message msg = handler.obtainMessage();
				msg.what = operType;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/** @Description: DoS 页面
	 * 
	 * @param type 操作类型
	*/
	private void dialogDoS(String type) {
		// 设置dialog
		final Dialog dialog = new DoSDialog(mContext, UID, DUserMeetId, R.style.MyDialog2);
		// The dialog receives the user id and the order id. The listener is attached right after
		// show().
		dialog.show();
		
		DoSDialog.IDoSDialogListen iListen = new DoSDialog.IDoSDialogListen() {
			@Override
			public void sureListen(String operStatus) {
				dialog.dismiss();
				// Any reply from the dialog dismisses it. Only status "1" also closes this screen
				// with result code 1.
				if (operStatus.equals("1")) {
					Intent mIntent = getIntent();
					setResult(1, mIntent);
					YueOrderInformActivity.this.finish();
				}
			}
		};
		
		((DoSDialog) dialog).setDoSListen(iListen);
	}
	
	/** @Description: 日期时间转换
	 * 
	 * @param time
	 * @return
	*/
	private String ConversionTimeFormat(String time){
		// Turns a server timestamp of the form date'T'HH:mm:ss into "date HH:mm". Replacing T with
		// a space and splitting gives the date part and the time part, and only the first two
		// colon fields of the time are kept, so 14:30:00 becomes 14:30. Input with no space or T
		// separator throws ArrayIndexOutOfBoundsException, which the handler's catch absorbs.
		String[] timeCh = time.replace("T", " ").split(" ");
		String[] hourCh = timeCh[1].split(":");
		return timeCh[0] + " " + hourCh[0] + ":" + hourCh[1];
	}
	
}
