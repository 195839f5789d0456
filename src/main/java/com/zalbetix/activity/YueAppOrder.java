/*
 * Screen for booking another user for a time slot. It reads the current user's ids and phone from
 * the "userInfo" preferences and the target user id from the launching intent, then fetches that
 * user's hourly price on a background thread. Date and time-range dialogs fill the form and
 * recompute the total as hourly price times hours. The shared handler brings network replies back
 * to the UI and recomputes the total if a range was already chosen. Saving checks the form and
 * passes all values in a Bundle to yuePlayActivity, and a result code of 1 from it closes this
 * screen.
 */
package com.zalbetix.activity;

import android.app.AlertDialog;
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
import com.zalbetix.view.DateTimePickerDialog;
import com.zalbetix.view.DialogDateChoose;
import com.zalbetix.view.DialogTimeRange;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class YueAppOrder extends BaseActivity implements View.OnClickListener{

	public LinearLayout	llBack			=	null;
	private	RelativeLayout	rlDate		=	null;
	private	RelativeLayout	rlEndTime	=	null;
	private	TextView		tvStartTime	=	null;
	private	TextView		tvEndTime	=	null;
	private	TextView		tvPriceDes	=	null;
	private	TextView		tvPriceCount=	null;
	private	EditText		etYueAddress=	null;
	private	EditText		etPhoneNumber=	null;
	private	EditText		etYueCipher	=	null;
	private	EditText		etYueDes	=	null;
	private	Button			btSave		=	null;
	private	String			UID			=	"";
	private	String			phone		=	"";
	/**
	 * Hourly price defaults to 100 until the GET_HIRES reply replaces it, so a range picked before
	 * the reply is priced at 100 per hour.
	 */
	private	String			priceHour	=	"100";
	private String			toUserId	=	"";
	private String			ownUserId	=	"";
	private SharedPreferences	mySp		=	null;
	private Context			mContext	=	null;
	/**
	 * APP_ORDER and GET_HIRES are Message.what tags that tell the one handler which request a
	 * reply string belongs to.
	 */
	private final int		APP_ORDER	=	1;
	private final int		GET_HIRES	=	2;
	private	float			priceHourInt=	100;
	/**
	 * Total in coins; it stays 0 until a time range is chosen, and saveOperator refuses any value
	 * of 0 or less.
	 */
	private	float			priceCountVal=	0;
	private	float			flTimeVal	=	0;
	private String	dataVal			=	"";
	private String	startTimeVal	=	"";
	private String	endTimeVal		=	"";
	/**
	 * Set together with tvEndTime in the time-range callback and appended to the chosen date when
	 * saving.
	 */
	private String	startHourVal	;
	private	String	endHourVal		;
	
	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_yue_apporder);
		mContext	=	this;
		mySp		=	getSharedPreferences("userInfo", Context.MODE_APPEND);
		UID			=	mySp.getString("UID", "");
		phone 		=	mySp.getString("login_phone", "");
		ownUserId	=	mySp.getString("OWN_USER_ID", "");
		// The launching Intent must carry extras with a "userId" string; getExtras() returns null
		// when there are none, and this line would then throw.
		toUserId	=	this.getIntent().getExtras().getString("userId");
		initWidget();
		
		// Started after initWidget so that the handler's reply can write into tvPriceDes and
		// tvPriceCount, which must already be bound.
		getHires();
	}
	
	//获取（初始化）组件
	private void initWidget(){
		llBack		=	(LinearLayout) findViewById(R.id.top_ll_back);
		llBack.setOnClickListener(this);

		btSave		=	(Button)findViewById(R.id.yue_apporder_bt_save);
		btSave.setOnClickListener(this);
		btSave.setOnTouchListener(TouchedAnimation.buttonOnTouchListener);
		rlDate		=	(RelativeLayout)findViewById(R.id.yue_apporder_rl_date);
		rlDate.setOnClickListener(this);
		rlEndTime	=	(RelativeLayout)findViewById(R.id.yue_apporder_rl_time);
		rlEndTime.setOnClickListener(this);
		
		tvStartTime =	(TextView) findViewById(R.id.yue_app_start_time);
		Calendar c = Calendar.getInstance();
		int			mYear		=	c.get(Calendar.YEAR); // 获取当前年份
		int			mMonth		=	c.get(Calendar.MONTH);// 获取当前月份
		int			mDay		=	c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		// Calendar months are zero-based, hence +1; unlike dialogDateChoose, month and day are not
		// zero-padded here, so March 5 shows as "-3-5".
		tvStartTime.setText(mYear+"-"+(mMonth+1)+"-"+mDay);
		
		tvEndTime	=	(TextView) findViewById(R.id.yue_app_end_time);
		tvPriceDes	=	(TextView) findViewById(R.id.yue_app_price_des);
		tvPriceCount=	(TextView) findViewById(R.id.yue_app_price_count);
		etYueAddress=	(EditText) findViewById(R.id.yue_app_et_address);
		etPhoneNumber= (EditText) findViewById(R.id.yue_app_et_phone_number);
		etPhoneNumber.setText(phone);
		etYueCipher	=	(EditText) findViewById(R.id.yue_app_et_cipher);
		etYueDes	=	(EditText) findViewById(R.id.yue_app_et_des);
		
		etYueAddress.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etPhoneNumber.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etYueCipher	 .setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etYueDes	 .setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
	}
	
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.top_ll_back:			finish();					break;
		case R.id.yue_apporder_rl_date:	dialogDateChoose();			break;
		case R.id.yue_apporder_rl_time:	dialogTimeChoose();			break;
		case R.id.yue_apporder_bt_save:
			// Comparing the target id with the logged-in user's own id stops a booking with
			// oneself.
			if(toUserId.equals(ownUserId)){
				Toast.makeText(mContext, "亲你约的是自己哟", Toast.LENGTH_SHORT).show();
			}else{
				saveOperator();							
			}
			break;
		}
	}
	
	private void saveOperator(){
		
		String	startTime	=	tvStartTime	.getText().toString();	//这里的startTime = yue_app_start_time
		String	endTime		=	tvEndTime	.getText().toString();
		tvPriceCount.getText().toString();
		String	address		=	etYueAddress.getText().toString();
		// Spaces are stripped before the isPhone check and before the number is sent on.
		String	phone		=	etPhoneNumber.getText().toString().replace(" ", "");
		String	cipher		=	etYueCipher	.getText().toString();
		String	des			=	etYueDes	.getText().toString();
		
		// These length checks serve as "field filled in" tests; the address needs at least 3
		// characters.
		if(startTime.length() < 2)
		{
			disPlay("请选择日期");
		}
		else if(endTime.length() < 2)
		{
			disPlay("请选时间段");
		}
		else if(address.length() < 3)
		{
			disPlay("请填写正确的地址");
		}
		else if(!OfenMethod.isPhone(phone))
		{
			disPlay("请填写正确的手机号码");
		}
		else if(priceCountVal<=0){
			disPlay("价格有问题");
		}else{
			// Both timestamps share the one chosen date, e.g. hours 09:00 and 11:30 give "<date>
			// 09:00" and "<date> 11:30".
			startTimeVal	=	startTime+" "+startHourVal;
			endTimeVal		=	startTime+" "+endHourVal;
			
			Bundle bundle = new Bundle();  
			bundle.putString("UID"		,UID);
			bundle.putString("toUserId"	,toUserId);
			bundle.putString("StartTime",startTimeVal);
			bundle.putString("EndTime"	,endTimeVal);
			bundle.putString("goodsPrice",priceCountVal+"");
			bundle.putString("address"	,address);
			bundle.putString("phoneVal"	,phone);
			bundle.putString("cipherVal",cipher);
			bundle.putString("desVal"	,des);
			// Request code 1; onActivityResult reacts only to the result code, not to this request
			// code.
			openReturnActivity( yuePlayActivity.class, bundle , 1);
		}
	}
	
	private void showTimeDialog(final TextView tvime){
        DateTimePickerDialog	dialog = new DateTimePickerDialog(this , System.currentTimeMillis());  
        dialog.show();   
        dialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener(){
		@Override
		public void OnDateTimeSet(AlertDialog dialog, long date) {
                String time = getStringDate(date);
                tvime.setText(time);
                // twoTimeVal compares the two label texts; a negative result clears the edited
                // label and keeps the picker open, otherwise the total is sumTime times the hourly
                // price.
                int sumTime =	OfenMethod.twoTimeVal(tvStartTime.getText().toString() ,tvEndTime.getText().toString());
                if(sumTime<0){
                	disPlay("结束时间小于开始时间！");
                	tvime.setText("");
                }else{
                	dialog.dismiss();
                	priceCountVal	=	sumTime * priceHourInt;
                	tvPriceCount.setText(priceCountVal+"币");                	
                }
                }
        });
	}
	
	
	private void dialogTimeChoose(){
		final Dialog	dialog	=	new DialogTimeRange(this,R.style.MyDialog2);
		dialog.show();
		// The listener is attached after show(), so the dialog reports a choice only through this
		// callback once it is set.
		DialogTimeRange.IDialogTimeRangeListen listen	=	new DialogTimeRange.IDialogTimeRangeListen() {
			
			@Override
			public void setITimeRange(String startHour, String startMinute,
					String endHour, String endMinute,String timeFl,float flTime) {
				tvEndTime.setText(startHour+":"+startMinute+"-"+endHour+":"+endMinute+" ("+timeFl+"个小时)");
				
				flTimeVal		=	flTime;
				// Total is hourly price times the decimal hours from the dialog, e.g. 100 × 2.5 =
				// 250, shown through "0.0" as "250.0币".
				priceCountVal	=	priceHourInt * flTime;
				DecimalFormat	df	=	new DecimalFormat("0.0");
				String resultVal = df.format(priceCountVal);
				tvPriceCount.setText(resultVal+"币");                	
				dialog.dismiss();
				// Stored as "HH:mm"-style text for saveOperator to join with the date.
				startHourVal	=	startHour	+	":"	+	startMinute	;
				endHourVal		=	endHour		+	":"	+	endMinute	;
			}
		};
		
		((DialogTimeRange) dialog).setDialogListen(listen);
	}
	
	
	private void dialogDateChoose(){
		final Dialog	dialog	=	new DialogDateChoose(this,R.style.MyDialog2);
		dialog.show();
		DialogDateChoose.IDialogDateChooseListen	Listen	= new DialogDateChoose.IDialogDateChooseListen() {

			@Override
			public void setDateChoose(String year, String month, String day) {
				// Single-digit month and day get a leading zero, "3" becomes "03", so the label
				// matches yyyy-MM-dd.
				if(month.length() > 1){}else{ month		=	"0"	+	month;}
				if(day.length() > 1){}else{ day			=	"0"	+	day;}
				dataVal	=	year+"-"+month+"-"+day;
				tvStartTime.setText(dataVal);
				dialog.dismiss();
			}
		};
		((DialogDateChoose) dialog).setIDateChooseListen(Listen);
	}
	
	
	/**
	 * Formats epoch milliseconds to hour precision; SimpleDateFormat.format accepts the Long
	 * because it is a Number.
	 */
	public static String getStringDate(Long date) {  
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");  
        String dateString = formatter.format(date);  
        return dateString;  
	}
		
	//ConfigMask下单接口，这个不用了
	private void appOrder(final String startTime , final String endTime , 
			  final String address , final String phone, final String need, final String cipher){
		
		// Sends the order fields to the "ConfigMask" endpoint off the main thread; the reply is
		// handled under APP_ORDER.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "ConfigMask";
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("uid",UID);
				params.put("UserId",	toUserId);
				params.put("MAddress",	address);
				params.put("MPhone",	phone);
				params.put("StartTime",	startTime);
				params.put("EndTime",	endTime);
				params.put("MNeeds",	need);
				params.put("MCipher",	cipher);
				
				String returnStr ="";
				try {
					// If ConfigMap throws, the map built above is sent unchanged.
					params = EasyToolForMap.ConfigMap(params, true, UID);
				} catch (Exception e1) {
				}
				
				try {
					returnStr = HttpPostMethod.sendPost(url, params,mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A message is posted even when the request failed, carrying "" in that case.
				Message msg = handler.obtainMessage();
				msg.what = APP_ORDER;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	
	
	@SuppressWarnings("unchecked")
	Handler handler = new Handler() {
		
		public void handleMessage(Message  msg){	
			switch(msg.what){
			case APP_ORDER:
				try{
					String returnTime=msg.obj.toString();
					HashMap<String ,Object> dataMap=JsonTool.parseJson(returnTime);	
					// A status of "1" means success; any other status shows the server's "msg"
					// text, and parse errors are caught and printed.
					String sta = (String) dataMap.get("status");
					if(!sta.equals("1")){						
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case GET_HIRES:
				try{
					String returnTime=msg.obj.toString();
					HashMap<String ,Object> dataMap=JsonTool.parseJson(returnTime);	
					String sta = (String) dataMap.get("status");
					if(!sta.equals("1")){						
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}else{
						phone		=	(String) dataMap.get("phone");
						priceHour	=	(String) dataMap.get("prize");
						if(priceHour!=null && !priceHour.equals("")){
							// The price is parsed as a float and truncated, so "85.9" becomes 85;
							// zero or negative falls back to 100.
							priceHourInt	=	(int) Float.parseFloat(priceHour);
							priceHourInt	=	priceHourInt>0 ? priceHourInt:100;
							tvPriceDes.setText("该用户"+priceHourInt+"/小时");
							// Recomputes only if a range was picked before the reply arrived, e.g.
							// 85 × 2.0 = 170.0.
							if(flTimeVal > 0){
								priceCountVal	=	priceHourInt * flTimeVal;
								tvPriceCount.setText(new DecimalFormat("0.0").format(priceCountVal)+"币");
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			default:break;
				
			}
		}
	};
	
	
	//获取单个用户信息
	private void getHires(){
		// Fetches the target user's profile off the main thread and hands the raw reply string, or
		// "" on failure, to the handler as GET_HIRES.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				String url = BasicString.baseUrl2 + "GetHires";
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("UID",UID);
				params.put("userId",toUserId);
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Message msg = handler.obtainMessage();
				msg.what = GET_HIRES;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	
	/*
	 * 接收返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 closes this screen; any other code, including a plain back from
		// yuePlayActivity, leaves the form open.
		switch(resultCode){
		case 1:	finish();break;
		}		
	}
}
