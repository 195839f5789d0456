/*
 * Shows one need record and the people who responded to it. onResume reads the record id from the
 * launching intent, and getDetails fetches the record on a worker thread. The shared handler gets
 * each server reply on the main thread, chooses the step by msg.what (1 details, 2 delete, 3
 * reservation) and fills the views. The user's uid comes from the userInfo preferences in
 * findViewById and is sent with every request. Responder rows go to NeedDetailsAdapter, and their
 * buttons route through mListener, which copies the row's fields into this activity before opening
 * a profile, reserving through downOrder or opening chat through getUserInfom.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.obderia.userinfo.UserInformation;

import im.activity.BarChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 需求详情
 */
public class NeedDetails extends BaseActivity implements View.OnClickListener {
	private LinearLayout llBack, llDelete;
	private ImageView ivEdit;
	private TextView tvProject, tvTime, tvSex, tvAge, tvAddress, tvPay,
			tvDetails, tvPeople;
	private ListView lv;

	/**
	 * Starts empty and is handed to the adapter. Case 1 later points this field at the server's
	 * Orders list and gives the adapter its own copy, so rows and clicks read adapter.mList, not
	 * this field.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private NeedDetailsAdapter adapter;
	private SharedPreferences sp;
	String uid;
	String needsId = "";

	/**
	 * Filled by mListener from the last tapped responder row; downOrder and getUserInfom read
	 * these values afterwards, so they always reflect the most recent tap.
	 */
	String userId, phone, sex, DUserNeedsMeetId, headPic, nickName;

	@Override
	protected void findViewById() {
		setContentView(R.layout.need_details);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.nd_ll_back);
		llDelete = (LinearLayout) findViewById(R.id.nd_ll_delete);
		ivEdit = (ImageView) findViewById(R.id.nd_iv_edit);
		llBack.setOnClickListener(this);
		llDelete.setOnClickListener(this);
		ivEdit.setOnClickListener(this);

		tvProject = (TextView) findViewById(R.id.nd_tv_project);
		tvTime = (TextView) findViewById(R.id.nd_tv_time);
		tvSex = (TextView) findViewById(R.id.nd_tv_sex);
		tvAge = (TextView) findViewById(R.id.nd_tv_age);
		tvAddress = (TextView) findViewById(R.id.nd_tv_address);
		tvPay = (TextView) findViewById(R.id.nd_tv_pay);
		tvDetails = (TextView) findViewById(R.id.nd_tv_details);
		tvPeople = (TextView) findViewById(R.id.nd_tv_personal_num);

		lv = (ListView) findViewById(R.id.nd_lv);
		// The adapter receives the same list object, empty at this point, and mListener, which
		// every row's clickable layouts use.
		adapter = new NeedDetailsAdapter(NeedDetails.this, list,mListener);
		lv.setAdapter(adapter);
	}

	/**
	 * 加载详情
	 */
	private void getDetails() {
		// The network call runs off the main thread. If sendPost throws, returnStr stays empty and
		// the message is still sent, so the handler always receives a reply for this step.
		new Thread(new Runnable() {
			@Override
			public void run() {

				String urlPath = BasicString.baseUrl2 + "GetNeedsDetail";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("Recordid", needsId);

				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,
							NeedDetails.this);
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

	/**
	 * 删除需求
	 */
	private void deleteNeed() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String urlPath = BasicString.baseUrl2 + "DelNeeds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("Recordid", needsId);
				try {
					// ConfigMap's result replaces params; if it throws, the map built above is
					// sent unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,
							NeedDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 预约
	 */
	private void downOrder() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String url = BasicString.baseUrl2 + "RecNeeds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// Sends the meet id of the last tapped responder row, not needsId.
				params.put("RecordId", DUserNeedsMeetId);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							NeedDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Runs on the thread that created the activity, so every view update happens here. Any parse,
	 * cast or substring exception is caught by the outer try and only printed, which leaves the
	 * remaining fields as they were.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			try {
				HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
						.toString());
				// String.valueOf turns a missing key into the text "null", so the status checks
				// below fail instead of throwing.
				String status = String.valueOf(dataMap.get("status"));
				String error = String.valueOf(dataMap.get("msg"));
				switch (msg.what) {
					case 1:
						if (status.equals("1")) {
							HashMap<String, Object> map = (HashMap<String, Object>) dataMap
									.get("data");

							String needName = (String) map.get("Needs");
							String startTime = (String) map.get("StartTime");
							String endTime = (String) map.get("EndTime");
							String sex = (String) map.get("OrderSex");
							String startAge = (String) map.get("StartAge");
							String endAge = (String) map.get("EndAge");
							String address = (String) map.get("OrderArea");
							String payMoeny = (String) map.get("PayMoney");
							String payType = (String) map.get("PayType");
							String details = (String) map.get("SelfNeeds");
							String orderWay = (String) map.get("OrderWay");
							list = (List<Map<String, Object>>) map
									.get("Orders");

							// Once anyone has responded, delete and edit are hidden. The adapter
							// gets a fresh copy of the list, and the ListView is resized to fit
							// every row; for example, 3 orders put 3 into the count text.
							if (!list.isEmpty()) {

								tvPeople.setText("已有" + list.size() + "人（应"
										+ "邀" + "）");
								llDelete.setVisibility(View.GONE);
								ivEdit.setVisibility(View.GONE);
								adapter.mList = new ArrayList<Map<String, Object>>(list);
								adapter.notifyDataSetChanged();
								OfenMethod.setListViewHeightBasedOnChildren(lv);
							} else {
								tvPeople.setText("已有0人（应邀）");
								llDelete.setVisibility(View.VISIBLE);
								ivEdit.setVisibility(View.VISIBLE);
							}
							tvProject.setText("需求项目：" + needName);
							tvDetails.setText(details);
							// orderWay "0" shows the online label and "1" shows the address; any
							// other value leaves the previous text.
							if (orderWay.equals("0")) {
								tvAddress.setText("地点：线上交易");
							} else if (orderWay.equals("1")) {
								tvAddress.setText("地点：" + address);
							}

							// For "yyyy-MM-ddTHH:mm:ss" (length 19), the start becomes "yyyy-MM-dd
							// HH:mm" (first 16 characters) and the end adds "HH:mm" (characters 11
							// to 15), giving "yyyy-MM-dd HH:mm-HH:mm".
							if (startTime.length() > 5 && endTime.length() > 5) {
								String date = startTime.replace("T", " ")
										.substring(0, (startTime.length() - 3))
										+ "-"
										+ endTime.substring(11,
												(endTime.length() - 3));
								tvTime.setText("预约时间：" + date);
							} else {
								// Falls back to the first ten characters of endTime, which is the
								// date part in the format above.
								tvTime.setText("预约时间："
										+ endTime.substring(0, 10));
							}

							if (sex.equals("0")) {
								tvSex.setText("性别：女");
							} else if (sex.equals("1")) {
								tvSex.setText("性别：男");
							} else if (sex.equals("2")) {
								tvSex.setText("性别：不限");
							}

							// Only four start/end pairs get a label: an end of "0" means no upper
							// bound, and "0"/"0" means no limit. Any other pair leaves the text
							// unchanged.
							if (startAge.equals("0") && endAge.equals("25")) {
								tvAge.setText("年龄：25岁以下");
							} else if (startAge.equals("25")
									&& endAge.equals("35")) {
								tvAge.setText("年龄：25岁~35岁");
							} else if (startAge.equals("35")
									&& endAge.equals("0")) {
								tvAge.setText("年龄：35岁以上");
							} else if (startAge.equals("0")
									&& endAge.equals("0")) {
								tvAge.setText("年龄：不限");
							}
							// payType "0" to "3" picks the per-order, per-hour, per-half-day or
							// per-day unit; other values leave the text unchanged.
							if (payType.equals("0")) {
								tvPay.setText("愿意支付：" + payMoeny + "元/单");
							} else if (payType.equals("1")) {
								tvPay.setText("愿意支付：" + payMoeny + "元/小时");
							} else if (payType.equals("2")) {
								tvPay.setText("愿意支付：" + payMoeny + "元/半天");
							} else if (payType.equals("3")) {
								tvPay.setText("愿意支付：" + payMoeny + "元/天");
							}
						} else {
							disPlay(error);
						}
						break;
					case 2:
						if (status.equals("1")) {
							disPlay("删除成功");
							// After a successful delete the screen closes, because the record no
							// longer exists.
							backActivity();
						} else {
							disPlay(error);
						}
						break;
					case 3:
						// Parses msg.obj a second time and casts status directly; any failure in
						// here is caught by this inner catch, so no message is shown.
						try {
							HashMap<String, Object> map0 = JsonTool
									.parseJson(msg.obj.toString());
							String status1 = (String) map0.get("status");
							String msg1 = (String) map0.get("msg");
							if (status1.equals("1")) {
								disPlay("订单预约成功");
							} else {
								disPlay(msg1);
							}
						} catch (Exception e) {

						}
						break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The bundle is only filled for the edit case.
		Bundle b = new Bundle();
		switch (v.getId()) {
			case R.id.nd_ll_back:
				backActivity();
				break;
			case R.id.nd_ll_delete:
				deleteNeed();
				break;
			case R.id.nd_iv_edit:
				// IsModify "yes" plus needsId open PublishNeed to edit this record; when the user
				// returns, onResume fetches the record again and the edits appear.
				b.putString("IsModify", "yes");
				b.putString("needsId", needsId);
				openActivity(PublishNeed.class, b);
				break;

		}
	}

	/****
	 * ListView条目中的button点击事件
	 */
	private NeedDetailsAdapter.MyClickListener mListener = new NeedDetailsAdapter.MyClickListener() {
		@Override
		public void myOnClick(int position, View v) {
			Bundle b = new Bundle();
			// Reads adapter.mList, the list the rows were drawn from, so the position matches the
			// tapped row.
			Map<String, Object> map = adapter.mList.get(position);
			userId = (String) map.get("Userid");
			phone = (String) map.get("Phone");
			sex = (String) map.get("Sex");
			headPic = (String) map.get("Head_pic");
			nickName= (String) map.get("Nickname");
			DUserNeedsMeetId= (String) map.get("DUserNeedsMeetId");
			switch (v.getId()) {
			case R.id.ind_ll_info:
				b.putString("USER_ID", userId);
				openActivity(UserInformation.class, b);
				break;
			case R.id.ind_ll_about_me:
				downOrder();
				break;
				
			case R.id.ind_ll_chat:
				getUserInfom(nickName);
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * 打开与对方的聊天
	 * 
	 * @param Nickname
	 */
	private void getUserInfom(String Nickname) {
		try {
			String serviceName = "bars.local";
			// The chat address is the responder's phone number followed by "@" and a fixed service
			// name.
			String to = phone + "@" + serviceName;

			Intent mIntent = new Intent(NeedDetails.this, BarChatActivity.class);
			mIntent.putExtra("to", to);
			mIntent.putExtra("picurl2", headPic);
			mIntent.putExtra("sex", sex);
			mIntent.putExtra("Nickname", Nickname);	
			mIntent.putExtra("userId", userId);
			mIntent.putExtra("userName", phone);
			startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs in onResume rather than at creation, so the details reload each time the screen
		// returns to the front, for example after editing. The intent must carry extras with
		// "recordid".
		needsId = getIntent().getExtras().getString("recordid");
		getDetails();
	}

}
