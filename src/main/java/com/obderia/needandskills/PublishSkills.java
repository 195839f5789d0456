/*
 * Lets the user publish a new skill listing or, when started with a non-empty recordId extra, edit
 * an existing one. findViewById wires the views and, in edit mode, starts a background fetch whose
 * reply the handler uses to fill the form. Skill name and trade mode, and price and pay type, come
 * back through onActivityResult, while the radio group sets the time type. The publish button
 * checks the fields in a fixed order and then posts them on a worker thread. The handler reads
 * each reply on the main thread and closes the screen when the status is "1".
 */
package com.obderia.needandskills;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;

import java.util.HashMap;

/**
 * 发布技能
 */
public class PublishSkills extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	private RelativeLayout rlSkillsName, rlSkillsPrice,rlAddress;
	private TextView tvSkillName, tvOnline, tvOffline, tvPrice,tvTitle;
	private EditText etAddress, etContent;
	private Button btPublish;
	private RadioGroup RG;
	private RadioButton rb1, rb2, rb3;
	private LinearLayout llBack;
	String payNumber;
	String selfDesc;
	String skiilsName = "";
	/**
	 * Time type code sent as TimeType: "0", "10" or "20", set by the radio group or by the loaded
	 * record.
	 */
	String timeType = "0";
	/**
	 * Empty until a mode is picked or returned, and publishing is refused while it stays empty.
	 */
	String orderType = "";// 是否线下 1 线下 0 非线下
	String address = "";
	/**
	 * Pay type code sent as PayType, replaced by the value returned with the price or by the
	 * loaded record.
	 */
	String payType = "0";
	private SharedPreferences sp;
	String uid;
	/**
	 * Non-empty only in edit mode; publish then adds it as recordid in the request.
	 */
	String recordId = "";
	@Override
	protected void findViewById() {
		this.setContentView(R.layout.publish_skills);
		sp=getSharedPreferences("userInfo", MODE_PRIVATE);
		// Empty when no UID has been stored under userInfo.
		uid=sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.ps_ll_back);
		rlSkillsName = (RelativeLayout) findViewById(R.id.ps_rl_project);
		rlSkillsPrice = (RelativeLayout) findViewById(R.id.ps_rl_price);
		tvSkillName = (TextView) findViewById(R.id.ps_tv_project);
		tvOnline = (TextView) findViewById(R.id.ps_tv_online);
		tvOffline = (TextView) findViewById(R.id.ps_tv_downline);
		tvPrice = (TextView) findViewById(R.id.ps_tv_price);
		etAddress = (EditText) findViewById(R.id.ps_et_address);
		etContent = (EditText) findViewById(R.id.ps_et_describe);
		btPublish = (Button) findViewById(R.id.ps_bt_publish);
		llBack.setOnClickListener(this);
		rlSkillsName.setOnClickListener(this);
		rlSkillsPrice.setOnClickListener(this);
		tvOnline.setOnClickListener(this);
		tvOffline.setOnClickListener(this);
		btPublish.setOnClickListener(this);
		RG = (RadioGroup) findViewById(R.id.ps_rg);
		rb1 = (RadioButton) findViewById(R.id.ps_rb1);
		rb2 = (RadioButton) findViewById(R.id.ps_rb2);
		rb3 = (RadioButton) findViewById(R.id.ps_rb3);
		RG.setOnCheckedChangeListener(this);
		rb1.setOnClickListener(this);
		rb2.setOnClickListener(this);
		rb3.setOnClickListener(this);
		tvTitle=(TextView) findViewById(R.id.skill_publish_tv_title);
		// In edit mode the title and button text switch to the modify wording, and the record is
		// loaded asynchronously.
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
			recordId=bundle.getString("recordId");
			if(recordId!=null&&!recordId.equals("")){
				tvTitle.setText("技能修改");
				btPublish.setText("修改");
				getSkillData(recordId);
			}
		}
		
		// This is assigned before the detail reply can be handled, because that reply reaches the
		// main thread only after this method returns.
		rlAddress=(RelativeLayout) findViewById(R.id.pubsh_skills_rl_address);
	}

	@Override
	public void onClick(View v) {
		// Green marks the selected trade mode and white the unselected one.
		int green = this.getResources().getColor(R.color.green);
		int white = this.getResources().getColor(R.color.white);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.ps_ll_back:
			backActivity();
			break;
		case R.id.ps_rl_project:
			// Started with request code 100; the picked name and trade mode come back through
			// onActivityResult.
			bundle.putString("isLine", "3");
			bundle.putString("NEEDANDSKILL", "skill");
			intent.putExtras(bundle);
			intent.setClass(PublishSkills.this, NeedProject.class);
			startActivityForResult(intent, 100);
			break;
		case R.id.ps_tv_online:
			tvOnline.setTextColor(green);
			tvOffline.setTextColor(white);
			// Online sets "0" and hides the address row; offline sets "1" and shows it.
			orderType = "0";
			rlAddress.setVisibility(View.GONE);
			break;
		case R.id.ps_tv_downline:
			tvOnline.setTextColor(white);
			tvOffline.setTextColor(green);
			orderType = "1";
			rlAddress.setVisibility(View.VISIBLE);
			break;
		case R.id.ps_rl_price:
			bundle.putString("flag", "3");
			bundle.putString("NEEDANDSKILL", "skill");
			intent.putExtras(bundle);
			intent.setClass(PublishSkills.this, WillPay.class);
			startActivityForResult(intent, 101);
			break;
		case R.id.ps_bt_publish:
			// Checks run in order (name, trade mode, address only when offline, then price) and
			// only the first failure is shown. For example, offline with an empty address reports
			// the address even if the price is also unset.
			address = etAddress.getText().toString();
			selfDesc = etContent.getText().toString();
			if (skiilsName.equals("")){
				disPlay("技能名称还未设置");
			}else if (orderType.equals(""))
				disPlay("交易方式未设置");
			else if (address.equals("")&&orderType.equals("1")) {
				disPlay("交易地址还未填写");
			} else if (payNumber == null || payNumber.equals(""))
				disPlay("技能价格还未设置");
			else {
				publish();
			}
			break;
		}
	}
	/**
	 * Posts Recordid to GetSkillDetail off the main thread; if the call throws, an empty string is
	 * still delivered as message 2.
	 */
	private void getSkillData(final String skillId){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url =BasicString.baseUrl2+"GetSkillDetail";
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("Recordid", skillId);
				String returnStr="";
				try {
					returnStr=HttpPostMethod.sendPost(url, params, PublishSkills.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg=handler.obtainMessage();
				msg.what=2;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	// 发布请求
	private void publish() {
		// Sends every form field. If ConfigMap throws, the map as built above is posted unchanged,
		// and a failed post delivers an empty reply as message 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "Publishskills";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("Skills", skiilsName);
				params.put("TimeType", timeType);
				params.put("OrderWay", orderType);
				params.put("OrderArea", address);
				params.put("payMoney", payNumber);
				params.put("PayType", payType);
				params.put("SelfDesc", selfDesc);
				// Only edit mode adds recordid, so a new listing is sent without it.
				if(recordId!=null&&!recordId.equals("")){
					params.put("recordid", recordId);
				}
				try {
					params = EasyToolForMap.ConfigMap(params, true ,uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							PublishSkills.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves timeType as it was.
		if (checkedId == R.id.ps_rb1)
			timeType = "0";
		else if (checkedId == R.id.ps_rb2)
			timeType = "10";
		else if (checkedId == R.id.ps_rb3)
			timeType = "20";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int green = this.getResources().getColor(R.color.green);
		int white = this.getResources().getColor(R.color.white);
		// Branches on the result code set by the returning screen: 100 carries the skill name and
		// trade mode, and 103 carries the price, the pay type code and its display label.
		switch (resultCode) {
		case 100:
			skiilsName = data.getExtras().getString("result");
			orderType = data.getExtras().getString("isLine");
			// A name of "null" or "" leaves the views unchanged, although both fields have already
			// been overwritten above. A trade mode other than "1" or "0" turns both labels white
			// and clears orderType, so the user must pick one.
			if (!skiilsName.equals("null") && skiilsName.length() > 0) {
				tvSkillName.setText(skiilsName);
				if (orderType.equals("1")) {
					tvOnline.setTextColor(white);
					tvOffline.setTextColor(green);
				} else if (orderType.equals("0")) {
					tvOnline.setTextColor(green);
					tvOffline.setTextColor(white);
				} else {
					tvOnline.setTextColor(white);
					tvOffline.setTextColor(white);
					orderType = "";
				}
			}
			break;
		case 103:
			payNumber = data.getExtras().getString("result_num");
			payType=data.getExtras().getString("result_pay_type");
			String payTypeName=data.getExtras().getString("result_type");
			if (payNumber != null && !payNumber.equals("null") && payNumber.length() > 0) {
				// The label is shown directly after the number.
				tvPrice.setText(payNumber + payTypeName);
			}
			break;
		}
	}
	
	
	/**
	 * Created on the main thread, so replies from the worker threads are handled there and views
	 * can be updated. Message 1 is the publish reply and message 2 is the detail reply. Any parse
	 * or cast failure is only logged.
	 */
	Handler handler= new Handler(){
    	@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg){
    		switch(msg.what){
    		case 1:
    			try{
    				HashMap<String, Object> dataMap=JsonTool.parseJson(msg.obj.toString());
    				String status=(String) dataMap.get("status");
    				String message=(String) dataMap.get("msg");
    				// Status "1" shows a success toast and leaves the screen; otherwise the
    				// server's msg is shown.
    				if(status.equals("1")){
    					disPlay("操作成功");
    					backActivity();
    				}else{
    					disPlay(message);
    				}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			break;
    		case 2:
    			try{
    				HashMap<String, Object> dataMap=JsonTool.parseJson(msg.obj.toString());
    				String status=(String) dataMap.get("status");
    				String message=(String) dataMap.get("msg");
    				if(status.equals("1")){
    					HashMap<String, Object> informMap=(HashMap<String, Object>) dataMap.get("data");
    					// These overwrite the form state, so a later publish resends the loaded
    					// values unless the user changes them.
    					orderType = (String)informMap.get("OrderWay");
    					payType =(String) informMap.get("PayType");
    					String dUserSkillsId =(String) informMap.get("DUserSkillsId");
    					String isUsed =(String) informMap.get("IsUsed");
    					String SelfDesc =(String) informMap.get("SelfDesc");
    					payNumber=(String) informMap.get("PayMoney");
    					skiilsName=(String) informMap.get("Skills");
    					timeType= (String) informMap.get("TimeType");
    					String OrderArea =(String) informMap.get("OrderArea");
    					etAddress.setText(OrderArea);
    					etContent.setText(SelfDesc);
    					tvSkillName.setText(skiilsName);
    					// Only the number is shown here, without the pay type label that
    					// onActivityResult appends.
    					tvPrice.setText(payNumber);
    					if(timeType.equals("0")){
    						// Checking a radio button fires onCheckedChanged, which sets the same
    						// timeType again.
    						rb1.setChecked(true);
    					}else if(timeType.equals("10")){
    						rb2.setChecked(true);
    					}else if(timeType.equals("20")){
    						rb3.setChecked(true);
    					}
    					int green = PublishSkills.this.getResources().getColor(R.color.green);
            			int white = PublishSkills.this.getResources().getColor(R.color.white);
    					// A trade mode other than "0" or "1" leaves the labels and the address row
    					// as they were.
    					if(orderType.equals("0")){
    						tvOnline.setTextColor(green);
    						tvOffline.setTextColor(white);
    						rlAddress.setVisibility(View.GONE);
    					}else if(orderType.equals("1")){
    						tvOnline.setTextColor(white);
    						tvOffline.setTextColor(green);
    						orderType = "1";
    						rlAddress.setVisibility(View.VISIBLE);
    					}
    				}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			break;
    		}
    	}
    };
}
