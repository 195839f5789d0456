/*
 * Shows one skill's details, using the record id passed in the "recordid" extra. getDetails posts
 * to GetSkillDetail on a background thread, and the handler fills the text views from the returned
 * "data" map on the main thread. The edit button opens PublishSkills for the same record.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;

import java.util.HashMap;

/**
 * 技能详情
 */
public class SkillsDetails extends BaseActivity implements View.OnClickListener {
	private SharedPreferences sp;
	String uid;
	String skillsId;// 技能记录id
	private TextView tvSkillName,tvPrice,tvTime,tvIsOnline,tvAddress,tvDetails;// 名称
	private LinearLayout llBack, llEdit;// 返回 编辑

	@Override
	protected void findViewById() {

		setContentView(R.layout.skills_details);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.sd_ll_back);
		llEdit = (LinearLayout) findViewById(R.id.sd_ll_edit);
		llBack.setOnClickListener(this);
		llEdit.setOnClickListener(this);

		tvSkillName = (TextView) findViewById(R.id.sd_tv_name);
		tvPrice = (TextView) findViewById(R.id.sd_tv_price);
		tvTime = (TextView) findViewById(R.id.sd_tv_time);
		tvIsOnline = (TextView) findViewById(R.id.sd_tv_is_online);
		tvAddress = (TextView) findViewById(R.id.sd_tv_address);
		tvDetails = (TextView) findViewById(R.id.sd_tv_details);
		
		// The intent must carry extras with "recordid", or getExtras returns null and this line
		// throws. Details are loaded only once, here during view setup.
		skillsId = getIntent().getExtras().getString("recordid");
		getDetails();
	}
	/**
	 * 获取技能详情
	 * */
	private void getDetails(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetSkillDetail";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// The server key is "Recordid", unlike the extra's lowercase key.
				params.put("Recordid", skillsId);
				try {
					returnStr = HttpPostMethod.sendPost(url, params, SkillsDetails.this);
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
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(msg.obj.toString());
					String Status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (Status.equals("1")) {
						// Assumes "data" parses to a HashMap. A cast failure or missing key is
						// caught below, and the views then stay empty.
						HashMap<String,Object> map = (HashMap<String, Object>) dataMap.get("data");
						String skillName = (String)map.get("Skills");
						String OrderArea = (String)map.get("OrderArea");
						String OrderWay = (String)map.get("OrderWay");
						String PayMoney = (String)map.get("PayMoney");
						String TimeType = (String)map.get("TimeType");
						String SelfDesc = (String)map.get("SelfDesc");
						String PayType = (String)map.get("PayType");
						tvSkillName.setText(skillName);
						// Same PayType mapping as SkillsAdapter; other values leave the price text
						// unset.
						if(PayType.equals("0")){
							tvPrice.setText(PayMoney+"元/单");
						}else if(PayType.equals("1")){
							tvPrice.setText(PayMoney+"元/小时");
						}else if(PayType.equals("2")){
							tvPrice.setText(PayMoney+"元/半天");
						}else if(PayType.equals("3")){
							tvPrice.setText(PayMoney+"元/天");
						}
						// TimeType uses codes 0, 10 and 20; any other value leaves tvTime
						// unchanged.
						if(TimeType.equals("0")){
							tvTime.setText("每天");
						}else if(TimeType.equals("10")){
							tvTime.setText("周末");
						}else if(TimeType.equals("20")){
							tvTime.setText("业余");
						}
						// Only "1" and "0" are handled here, whereas SkillsAdapter treats anything
						// but "1" as online.
						if(OrderWay.equals("1")){
							tvIsOnline.setText("线下交易");
							tvAddress.setText(OrderArea);
						}else if(OrderWay.equals("0")){
							tvIsOnline.setText("线上交易");
							tvAddress.setText("线上交易");
						}
						tvDetails.setText(SelfDesc);
					}else{
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			default:
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sd_ll_back:
			backActivity();
			break;
		case R.id.sd_ll_edit:
			Bundle b = new Bundle();
			// Uses the key "recordId", the same key the Skills list passes when editing.
			b.putString("recordId", skillsId);
			openActivity(PublishSkills.class,b);
			break;

		default:
			break;
		}
	}

}
