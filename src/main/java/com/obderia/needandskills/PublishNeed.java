/*
 * Collects a need (project, trade way, time, requested sex and age, pay, address and description)
 * from taps and child screens into string fields, then posts them to the server's Publishneeds
 * endpoint. When started with IsModify "yes", it first fetches the stored need by its record id
 * and fills the same fields and views from the reply. The later publish then also sends recordid,
 * so that record is changed instead of a new one being added. Network calls run on plain
 * background threads and hand their raw JSON to the handler, which is where server data reaches
 * the views. The flag field ties the date dialog, the publish checks and the request's time keys
 * together.
 */
package com.obderia.needandskills;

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

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AccountTopUp;
import com.zalbetix.view.DialogDateChoose;
import com.zalbetix.view.DialogTimeRange;

import java.util.HashMap;

/**
 * Acts as its own click listener, so every tappable view is routed through onClick by its id.
 */
public class PublishNeed extends BaseActivity implements View.OnClickListener
{
	/**
	 * Read from the userInfo preferences under UID; it stays empty when nothing is stored there,
	 * and is sent as-is in every request.
	 */
	String uid;
	private SharedPreferences sp;
	private LinearLayout llPublish;
	private RelativeLayout rlProject;
	private RelativeLayout rlValidTime;
	
	private RelativeLayout rlDate;
	private RelativeLayout rlTime;
	private RelativeLayout rlPay;
	private Button btPublish;
	
	private EditText etAddress;
	private EditText etDscribe;
	private TextView tvProject;
	private TextView tvValidTime;
	private TextView tvDate;
	private TextView tvTime;
	private TextView tvPayNumber;
	private TextView tvFixedTime;
	private TextView tvNotFixedTime;
	private TextView tvOnline;
	private TextView tvDownline;
	private TextView tvMale;
	private TextView tvFemale;
	private TextView tvSexUnlimited;
	private TextView tvAgeUnlimited;
	private TextView tvTwentyFive;
	private TextView tvTenBetween;
	private TextView tvThirtyFive;
	
	/**
	 * project and isOnline start empty, and publishing stops with a message while either is still
	 * empty.
	 */
	String project = "";
	String address ;
	String describe ;
	String payNumber;
	String isOnline = "";
	  //是否在线
	String validTime = "";
	   //有效期限
	String date  ="";
	   //固定时间的日期
	String startTime = "";
	String endTime = "";
	/**
	 * sex uses "1" for male, "0" for female and "2" for no preference, the default.
	 */
	String sex = "2";
	/**
	 * Age bounds use "0" for an open end: 0/25 means up to 25, 25/35 between, 35/0 from 35 up, and
	 * 0/0 unlimited.
	 */
	String startAge = "0";
	String endAge = "0";
	/**
	 * Set by the pay screen result or by loaded details; the value "1" (hourly) blocks switching
	 * to not-fixed time.
	 */
	String payType = "";
	/**
	 * Stays "" for a new need; "yes" turns on edit mode and adds recordid to the publish request.
	 */
	String isModify = "";
	String recordId = "";
	/**
	 * 0 means not-fixed time with a valid-until date, 1 means a fixed date and time range; it
	 * picks which label the date dialog fills, which checks publish runs and which time keys are
	 * sent.
	 */
	int flag = 0;
	
	/**
	 * Shown only for the downline trade way (isOnline "1").
	 */
	private RelativeLayout rlPushAddress = null;
	
	@Override
	protected void findViewById()
	{
		setContentView(R.layout.publish_need);
		sp = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		
		llPublish = (LinearLayout)findViewById(R.id.pn_ll_back);
		
		rlProject = (RelativeLayout)findViewById(R.id.pn_rl_project);
		rlValidTime = (RelativeLayout)findViewById(R.id.pn_rl_valid_time);
		rlPay = (RelativeLayout)findViewById(R.id.pn_rl_pay);
		rlDate = (RelativeLayout)findViewById(R.id.pn_rl_date);
		rlTime = (RelativeLayout)findViewById(R.id.pn_rl_time);
		btPublish =(Button)findViewById(R.id.pn_btn_publish);
		
		llPublish.setOnClickListener(this);
		rlProject.setOnClickListener(this);
		rlValidTime.setOnClickListener(this);
		rlDate.setOnClickListener(this);
		rlTime.setOnClickListener(this);
		rlPay.setOnClickListener(this);
		btPublish.setOnClickListener(this);
		
		rlValidTime.setFocusable(false);
		
		etAddress = (EditText)findViewById(R.id.pn_et_address);
		etDscribe = (EditText)findViewById(R.id.pn_et_describe);
		
		tvProject = (TextView)findViewById(R.id.pn_tv_project);
		tvOnline = (TextView)findViewById(R.id.pn_tv_online);
		tvDownline = (TextView)findViewById(R.id.pn_tv_downline);
		tvValidTime = (TextView)findViewById(R.id.pn_tv_valid_time);
		tvDate = (TextView)findViewById(R.id.pn_tv_date);
		tvTime = (TextView)findViewById(R.id.pn_tv_time);
		tvFixedTime = (TextView)findViewById(R.id.pn_tv_fixed_time);
		tvNotFixedTime = (TextView)findViewById(R.id.pn_tv_not_fixed_time);
		tvPayNumber = (TextView)findViewById(R.id.pn_tv_paynumber);
		tvMale = (TextView)findViewById(R.id.pn_tv_male);
		tvFemale = (TextView)findViewById(R.id.pn_tv_female);
		tvSexUnlimited = (TextView)findViewById(R.id.pn_tv_sex_unlimited);
		tvAgeUnlimited = (TextView)findViewById(R.id.pn_tv_age_unlimited);
		tvTwentyFive = (TextView)findViewById(R.id.pn_tv_twenty_five);
		tvTenBetween = (TextView)findViewById(R.id.pn_tv_between_ten);
		tvThirtyFive = (TextView)findViewById(R.id.pn_tv_thiry_five);
		
		tvOnline.setOnClickListener(this);
		tvDownline.setOnClickListener(this);
		tvFixedTime.setOnClickListener(this);
		tvNotFixedTime.setOnClickListener(this);
		tvMale.setOnClickListener(this);
		tvFemale.setOnClickListener(this);
		tvSexUnlimited.setOnClickListener(this);
		tvAgeUnlimited.setOnClickListener(this);
		tvTwentyFive.setOnClickListener(this);
		tvTenBetween.setOnClickListener(this);
		tvThirtyFive.setOnClickListener(this);
		rlPushAddress=(RelativeLayout)findViewById(R.id.push_need_rl_address);
		//如果是修改需求
		Bundle b = getIntent().getExtras();
		if(b!=null){
			isModify = b.getString("IsModify");
			if(isModify.equals("yes")){
				recordId = b.getString("needsId");
				// setClickable(false) comes after the listeners were set, so in edit mode these
				// rows stop launching the project and pay screens and the loaded values stay.
				rlProject.setClickable(false);
				rlPay.setClickable(false);
				// Returns at once; the fields and views are filled later, when the handler gets
				// message 2.
				getNeedsDetails();
			}
		}
		
	}

	@Override
	public void onClick(View v)
	{
		//获取资源颜色值
		int green = getResources().getColor(R.color.green);
		int white = getResources().getColor(R.color.white);
		// Built on every click but only used by the project and pay cases.
		Intent intent = new Intent();
		Bundle b = new Bundle();
		switch (v.getId())
		{
			case R.id.pn_ll_back:
				backActivity();
				break;
			case R.id.pn_rl_project:
				b.putString("isLine", "3");
				b.putString("NEEDANDSKILL", "need");
				intent.putExtras(b);
				intent.setClass(this, NeedProject.class);
				// onActivityResult matches on the result code, and reads the project and trade way
				// under result code 100.
				startActivityForResult(intent, 100);
				break;
			case R.id.pn_tv_online:
				tvOnline.setTextColor(green);
				tvDownline.setTextColor(white);
				isOnline = "0";
				// The address text is still read and sent as OrderArea at publish even while its
				// row is hidden.
				rlPushAddress.setVisibility(View.GONE);
				break;
			case R.id.pn_tv_downline:
				tvOnline.setTextColor(white);
				tvDownline.setTextColor(green);
				isOnline = "1";
				rlPushAddress.setVisibility(View.VISIBLE);
				break;
			case R.id.pn_tv_fixed_time://固定时间
				tvFixedTime.setTextColor(green);
				tvNotFixedTime.setTextColor(white);
				rlDate.setVisibility(View.VISIBLE);
				rlTime.setVisibility(View.VISIBLE);
				rlValidTime.setVisibility(View.GONE);
				// Clearing date keeps a valid-until date from being sent as an appointment date,
				// and flag 1 makes the next date dialog fill tvDate.
				date = "";//选择预约日期
				tvDate.setText("");
				flag = 1;
				break;
			case R.id.pn_tv_not_fixed_time://不固定时间
				//如果选择按小时支付不可选择“不固定时间”
				if(payType.equals("1")){
					disPlay("你选择的支付方式是按小时支付，不能选择“不固定时间”");
				}
				else{
					tvFixedTime.setTextColor(white);
					tvNotFixedTime.setTextColor(green);
					rlDate.setVisibility(View.GONE);
					rlTime.setVisibility(View.GONE);
					rlValidTime.setVisibility(View.VISIBLE);
					date = "";//选择有效时间
					tvValidTime.setText("");
					// With flag 0, publish checks tvValidTime and sends date as EndTime.
					flag = 0;
				}
				break;
			case R.id.pn_rl_valid_time:
				// flag is set before the dialog opens because the dialog callback reads it to
				// choose which label gets the date.
				flag = 0;
				dialogDateChoose();
				break;
			case R.id.pn_rl_date:
				flag = 1;
				dialogDateChoose();
				
				break;
			case R.id.pn_rl_time:
				dialogTimeChoose();
				break;
			case R.id.pn_tv_male:
				tvMale.setTextColor(green);
				tvFemale.setTextColor(white);
				tvSexUnlimited.setTextColor(white);
				sex = "1";
				break;
			case R.id.pn_tv_female:
				tvMale.setTextColor(white);
				tvFemale.setTextColor(green);
				tvSexUnlimited.setTextColor(white);
				sex = "0";
				break;
			case R.id.pn_tv_sex_unlimited:
				tvMale.setTextColor(white);
				tvFemale.setTextColor(white);
				tvSexUnlimited.setTextColor(green);
				sex = "2";
				break;
			case R.id.pn_tv_age_unlimited:
				tvAgeUnlimited.setTextColor(green);
				tvTwentyFive.setTextColor(white);
				tvTenBetween.setTextColor(white);
				tvThirtyFive.setTextColor(white);
				startAge = "0";
				endAge = "0";
				break;
			case R.id.pn_tv_twenty_five:
				tvAgeUnlimited.setTextColor(white);
				tvTwentyFive.setTextColor(green);
				tvTenBetween.setTextColor(white);
				tvThirtyFive.setTextColor(white);
				startAge = "0";
				endAge = "25";
				break;
			case R.id.pn_tv_between_ten:
				tvAgeUnlimited.setTextColor(white);
				tvTwentyFive.setTextColor(white);
				tvTenBetween.setTextColor(green);
				tvThirtyFive.setTextColor(white);
				startAge = "25";
				endAge = "35";
				break;
			case R.id.pn_tv_thiry_five:
				tvAgeUnlimited.setTextColor(white);
				tvTwentyFive.setTextColor(white);
				tvTenBetween.setTextColor(white);
				tvThirtyFive.setTextColor(green);
				startAge = "35";
				endAge = "0";
				break;
			case R.id.pn_rl_pay:
				// The pay screen receives the current time mode as the string "0" or "1".
				if(flag == 0)
					b.putString("flag", flag+"");
				else b.putString("flag", flag+"");
				b.putString("NEEDANDSKILL", "need");
				intent.putExtras(b);
				intent.setClass(this, WillPay.class);
				// The pay result is read in onActivityResult under result code 103, not this
				// request code.
				startActivityForResult(intent, 102);
				break;
			case R.id.pn_btn_publish:
				// Text fields are read only now, on the tap.
				address = etAddress.getText().toString();
				describe = etDscribe.getText().toString();
				// Checks run in order and show only the first missing item; nothing is sent unless
				// every check for the current flag passes, and address and description are never
				// checked.
				if(project.equals("")){
					disPlay("需求项目未设置");
				}
				else if(isOnline.equals("")){
					disPlay("交易方式未设置");
				}
				else if(flag == 0){//不固定时间
					if (tvValidTime.getText().toString().equals("")) {
						disPlay("有效日期未设置");
					} else
					if(payNumber==null || payNumber.equals("")){
						disPlay("意愿支付还未设置");
					}else{
						publish();
					}
				}
				else if(flag == 1){//固定时间
					// The label is checked, not date; loaded fixed-time needs put a prefixed text
					// here, so they pass.
					if (tvDate.getText().toString().equals("")){
						disPlay("预约日期未设置");
					}else if (tvTime.getText().toString().equals("")) {
						disPlay("预约时间未设置");
					}
					else if(payNumber==null || payNumber.equals("")){
						disPlay("意愿支付还未设置");
					}
					else{
						publish();
					}
				}
				
				
				break;
		}
	}

	private void publish(){
		// Each call starts a new thread, so repeated taps send parallel posts; every reply reaches
		// the handler as message 1.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				String url = BasicString.baseUrl2+"Publishneeds";
				HashMap<String,String> params = new HashMap<String,String>();
				String jsonStr="";
				params.put("uid", uid);
				if(isModify.equals("yes"))
					params.put("recordid", recordId);
				params.put("Needs", project);
				params.put("OrderWay", isOnline);
				params.put("OrderArea", address);
				
				// Not-fixed time with a date "YYYY-MM-DD" sends StartTime "", that date as
				// EndTime, and TimeType 0; length above 1 just rules out an empty value.
				if(flag == 0 && date.length()>1){//不固定日期
					params.put("StartTime", "");
					params.put("EndTime", date);
					params.put("TimeType", "0");
				}else if(startTime.length()>1 && endTime.length()>1){//固定时间
					params.put("StartTime", date +" "+startTime);  
					params.put("EndTime", date +" "+endTime);
					params.put("TimeType", "1");
				}
				params.put("OrderSex", sex);
				params.put("StartAge", startAge);
				params.put("EndAge", endAge);
				params.put("PayType", payType);//计费方式
				params.put("PayMoney", payNumber);//支付金额
				params.put("SelfNeeds", describe);
				
				try{
					// Its result replaces params; if it throws, the map is sent as built.
					params=EasyToolForMap.ConfigMap(params, true, uid);
				}
				catch(Exception e){}
				
				try
				{
					// On failure jsonStr stays "", and the handler still tries to parse it.
					jsonStr = HttpPostMethod.sendPost(url, params, PublishNeed.this);
				}
				catch (Exception e)
				{
					e.printStackTrace();

				}
				Message msg = handler.obtainMessage();
				msg.what=1;
				msg.obj = jsonStr;
				msg.sendToTarget();
			}
		});
		thread.start();
	}
	
	/**
	 * Same thread-and-message pattern as publish, but the reply goes to the handler as message 2
	 * to fill the form.
	 */
	private void getNeedsDetails(){
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				String url = BasicString.baseUrl2+"GetNeedsDetail";
				String jsonStr="";
				HashMap<String, String> params = new HashMap<String, String> ();
				params.put("uid", uid);
				params.put("Recordid", recordId);
				try
				{
					jsonStr = HttpPostMethod.sendPost(url, params, PublishNeed.this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what=2;
				msg.obj = jsonStr;
				msg.sendToTarget();
			}
		});
		thread.start();
	}
	
	/**
	 * Created with no looper argument, so it runs on the thread that builds the activity; worker
	 * threads only post messages to it.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:{
				try
				{
					// status and msg are cast straight to String here; any exception, including an
					// unparsable empty reply, is only printed.
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj.toString());
					String status = (String)dataMap.get("status");
					String error = (String)dataMap.get("msg");
					if(status.equals("1")){
						if(isModify.equals("yes")){
							disPlay("修改成功");
						}
						else{
							disPlay("发布成功");
						}
						backActivity();
					}else{
						// This exact error text opens the top-up screen with the wanted pay amount
						// as yb_value instead of showing the message.
						if(error.equals("YB不足")){
							Bundle b = new Bundle();
							b.putString("topup_type", "1");
							b.putString("yb_value", payNumber);
							openActivity(AccountTopUp.class, b);
						}else{
							disPlay(error);
						}
					}	
				}
				catch(Exception e) {
					e.printStackTrace();
				} 
				
				break;
			}
			case 2:{
				try
				{
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj.toString());
					// String.valueOf turns a missing key into the text "null" instead of null.
					String status = String.valueOf(dataMap.get("status"));
					String error = String.valueOf(dataMap.get("msg"));
					if(status.equals("1")){
						HashMap<String, Object> map = (HashMap<String, Object>)dataMap.get("data");
					
						// Loaded values go into the same fields publish reads, so an unchanged
						// edit sends back the stored values.
						project = (String)map.get("Needs");
						isOnline = (String)map.get("OrderWay");
						String timeType = (String)map.get("TimeType");
						startTime = (String)map.get("StartTime");
						endTime = (String)map.get("EndTime");
					  
						sex = (String)map.get("OrderSex");
						startAge = (String)map.get("StartAge");
						endAge = (String)map.get("EndAge");
						address = (String)map.get("OrderArea");
						payNumber = (String)map.get("PayMoney");
						payType = (String)map.get("PayType");   
						describe = (String)map.get("SelfNeeds");
						address = (String)map.get("OrderArea");
						
						tvProject.setText(project);
						etDscribe.setText(describe);
						
						//获取资源颜色值
						int green = getResources().getColor(R.color.green);
						int white = getResources().getColor(R.color.white);
						
						//用户性别
						if(sex.equals("0")){
							tvFemale.setTextColor(green);
							tvMale.setTextColor(white);
							tvSexUnlimited.setTextColor(white);
						}else if(sex.equals("1")){
							tvFemale.setTextColor(white);
							tvMale.setTextColor(green);
							tvSexUnlimited.setTextColor(white);
						}else if(sex.equals("2")){
							tvFemale.setTextColor(white);
							tvMale.setTextColor(white);
							tvSexUnlimited.setTextColor(green);
						}
						
						//用户年龄
						if(startAge.equals("0")&&endAge.equals("25")){
							tvAgeUnlimited.setTextColor(white);
							tvTenBetween.setTextColor(white);
							tvTwentyFive.setTextColor(green);
							tvThirtyFive.setTextColor(white);
						}
						else if(startAge.equals("25")&&endAge.equals("35")){
							tvAgeUnlimited.setTextColor(white);
							tvTenBetween.setTextColor(green);
							tvTwentyFive.setTextColor(white);
							tvThirtyFive.setTextColor(white);
						}
						else if(startAge.equals("35")&&endAge.equals("0")){
							tvAgeUnlimited.setTextColor(white);
							tvTenBetween.setTextColor(white);
							tvTwentyFive.setTextColor(white);
							tvThirtyFive.setTextColor(green);
						}
						else if(startAge.equals("0")&&endAge.equals("0")){
							tvAgeUnlimited.setTextColor(green);
							tvTenBetween.setTextColor(white);
							tvTwentyFive.setTextColor(white);
							tvThirtyFive.setTextColor(white);
						}
						
						//设置意愿支付的费用
						//PayType：0：单，1小时2：半天3：天
						if(payType.equals("0")){
							tvPayNumber.setText(payNumber+"元/单");
						}else if(payType.equals("1")){
							tvPayNumber.setText(payNumber+"元/小时");
						}else if(payType.equals("2")){
							tvPayNumber.setText(payNumber+"元/半天");
						}else if(payType.equals("3")){
							tvPayNumber.setText(payNumber+"元/天");
						}
						
						//交易方式
						if(isOnline.equals("1")){
							rlPushAddress.setVisibility(View.VISIBLE);
							etAddress.setText(address);
						}
						else{
							rlPushAddress.setVisibility(View.GONE);
						}
						
						// Only "0" and "1" change the time views; any other non-empty value leaves
						// them as they are.
						if(!timeType.equals("null") && !timeType.equals("")){
							if(timeType.equals("0")){
								tvFixedTime.setTextColor(white);
								tvNotFixedTime.setTextColor(green);
								// The stored end time must carry the date in its first 10
								// characters.
								if(endTime.length()>5){
									date = endTime.substring(0, 10);
									tvValidTime.setText(date);
								}
								// The valid-until date goes into tvValidTime and date, which the
								// flag 0 publish check and request read.
								tvFixedTime.setTextColor(white);
								tvNotFixedTime.setTextColor(green);
							}else if(timeType.equals("1")){
								tvFixedTime.setTextColor(green);
								tvNotFixedTime.setTextColor(white);
								if(endTime.length()>5){
									// For startTime "YYYY-MM-DDT09:30:00" and endTime
									// "YYYY-MM-DDT11:00:00", temp is "YYYY-MM-DD 09:30-11:00": 'T'
									// becomes a space, the last 3 characters (":ss") are cut, and
									// the end keeps only characters 11 to length minus 3.
									String temp=(startTime.replace("T", " ").substring(0, startTime.length()-3))+"-"+endTime.substring(11, endTime.length()-3);
									tvDate.setText("预约日期："+startTime.subSequence(0, 10));
									tvTime.setText("预约时间："+temp);
									date = startTime.substring(0, 10);
									// Cutting to HH:mm gives the same form the time dialog makes,
									// so publish can rebuild date + " " + time.
									startTime = startTime.substring(11, startTime.length()-3);
									endTime = endTime.substring(11, endTime.length()-3);
									// flag becomes 1 only here, so a fixed-time need whose endTime
									// has 5 characters or fewer keeps flag 0.
									flag = 1;
								}
								tvFixedTime.setTextColor(green);
								tvNotFixedTime.setTextColor(white);
							}
						} 
						
					}else{
						disPlay(error);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * 日期选择
	 */
	private void dialogDateChoose(){
		// The dialog is shown before its listener is attached; the callback writes the picked date
		// into the shared date field.
		final Dialog dialog = new DialogDateChoose(this, R.style.MyDialog2);
		dialog.show();
		DialogDateChoose.IDialogDateChooseListen IListen = new DialogDateChoose.IDialogDateChooseListen()
		{

			public void setDateChoose(String year, String month, String day)
			{
				String mon = month;
				String da = day;
				// Pads one-digit parts, so month "3" and day "12" give "03" and "12", and date
				// becomes year-03-12.
				if(month.length()<=1){
					mon = "0"+month;
				}
				if(day.length()<=1){
					da = "0"+day;
				}
				date = year+"-"+mon+"-"+da;
				// flag picks the label: tvValidTime for not-fixed time, tvDate for fixed time.
				if(flag ==0){
					tvValidTime.setText(date);
				}else
					tvDate.setText(date);
				dialog.dismiss();
			}
		};
		((DialogDateChoose) dialog).setIDateChooseListen(IListen);
	}
	
	/**
	 * 开始时间和结束时间选择
	 */
	private void dialogTimeChoose(){
		final Dialog dialog = new DialogTimeRange(this, R.style.MyDialog2);
		dialog.show();
		DialogTimeRange.IDialogTimeRangeListen listen = new DialogTimeRange.IDialogTimeRangeListen()
		{
			
			public void setITimeRange(String startH, String startM, String endH,
					String endM, String noonFlag,float flTime)
			{
				dialog.dismiss();
				// Stored as HH:mm text, for example "9" and "30" give "9:30" with no padding
				// added.
				startTime = startH +":"+startM;
				endTime = endH +":"+endM;
				// The label shows start and end with a space between; publish only checks that it
				// is not empty.
				tvTime.setText(startTime+" "+endTime);
			}
		};
		((DialogTimeRange)dialog).setDialogListen(listen);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		//获取资源颜色值
		int green = getResources().getColor(R.color.green);
		int white = getResources().getColor(R.color.white);
		// Matches on resultCode, the code the child screen returns, not on requestCode.
		switch (resultCode)
		{
			case 100://需求项目选择
				// project and isOnline are overwritten even when the result is empty or "null",
				// but the views update only for a real project name.
				project = data.getExtras().getString("result");
				isOnline =  data.getExtras().getString("isLine");
				if (project != null && !project.equals("null")
						&& project.length() > 0)
				{
					tvProject.setText(project);
					// In this result "1" selects the downline button and shows the address; any
					// other value clears isOnline so publishing stops at the trade-way check.
					if(isOnline.equals("1"))
					{
						tvOnline.setTextColor(white);
						tvDownline.setTextColor(green);
						rlPushAddress.setVisibility(View.VISIBLE);
					}else if(isOnline.equals("0"))
					{
						tvOnline.setTextColor(green);
						tvDownline.setTextColor(white);
						rlPushAddress.setVisibility(View.GONE);
					}else
					{
						tvOnline.setTextColor(white);
						tvDownline.setTextColor(white);	
						isOnline = "";
						rlPushAddress.setVisibility(View.GONE);
					}
				}
				break;
			case 103://选择薪水
				payNumber = data.getExtras().getString("result_num");
				// This payType feeds the hourly check in onClick that blocks not-fixed time.
				payType = data.getExtras().getString("result_pay_type");
				String payTypeName =  data.getExtras().getString("result_type");
				if (payNumber != null && !payNumber.equals("null")
						&& payNumber.length() > 0)
				{
					tvPayNumber.setText(payNumber+payTypeName);
				}
				
			// Case 103 falls through into default, which only breaks.
			default:
				break;
		}
	}
}
