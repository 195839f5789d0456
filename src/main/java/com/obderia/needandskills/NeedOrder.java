/*
 * Shows a pull-to-refresh list of other users' needs from the GetSpeNeeds endpoint, with a popup
 * of four options that set the orderType sent to the server. Each fetch runs on a new background
 * thread and posts the raw response string to handler. The handler parses it on the thread that
 * created the activity and replaces (code 1) or appends (code 3) the rows in NeedOrderAdapter.
 * orderType and point are shared by the popup and the fetchers, so a filter tap must set them
 * before calling getData. Row taps come back through mListener, which copies the row's user fields
 * into activity fields that getUserInfom then reads.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.userinfo.UserInformation;

import im.activity.BarChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeedOrder extends BaseActivity implements View.OnClickListener{

	private LinearLayout llBack,llFiltrate,llNodata;
	private PullToRefreshListView lv;
	private NeedOrderAdapter adapter;
	/**
	 * The adapter starts with this same list object, but handleMessage reassigns the field to each
	 * parsed "needs" array and hands the adapter a copy, so after the first response the two no
	 * longer share a list.
	 */
	public List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();// data list
	private PopupWindow window;
	private LinearLayout llTime,llPrice,llMale,llFemale;
	private ImageView ivPoint1,ivPoint2,ivPoint3,ivPoint4;
	private SharedPreferences sp;
	/**
	 * orderType starts as "2", which matches point 1, so the popup's first open highlights the
	 * option that sends "2".
	 */
	String uid,orderType = "2",userId,sex,headPic,nickName,phone;

	/**
	 * skip is never reassigned in this class, so getData and refreshData always ask for the first
	 * page. limit is both the page size and the full-page test in moreData, and point (1–4)
	 * records which popup option is highlighted.
	 */
	int skip = 0,limit = 20,point = 1;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs there and may touch views, while the fetch threads only post strings to
	 * it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj.toString());
				String status = (String) dataMap.get("status");
				String s = (String) dataMap.get("msg");
				// The list field is reassigned before the switch for every message code; a missing
				// or non-list "needs" value fails here or below and falls into the catch.
				list = (List<Map<String, Object>>) dataMap.get("needs");
				switch (msg.what) {
				case 1:
					if (status.equals("1")) {
						if (!list.isEmpty()) { //如果返回的数组不为空
							// Copies the rows so the adapter never holds the same object as the
							// list field, which the next response overwrites.
							adapter.mList = new ArrayList<Map<String,Object>>(list);
							adapter.notifyDataSetChanged();
							llNodata.setVisibility(View.GONE);
						} else {
							adapter.mList = new ArrayList<Map<String,Object>>();
							adapter.notifyDataSetChanged();
							llNodata.setVisibility(View.VISIBLE);
						}
					} else {
						// Any status other than "1" shows the empty-state view but leaves whatever
						// rows the adapter already had.
						llNodata.setVisibility(View.VISIBLE);
					}
					break;
					//刷新数据
				case 2:
					if (status.equals("1")) {
						if (!list.isEmpty()) { //如果返回的数组不为空
							adapter.mList = new ArrayList<Map<String,Object>>(list);
							adapter.notifyDataSetChanged();
						} else {
							llNodata.setVisibility(View.VISIBLE);
						}
					} else {
						llNodata.setVisibility(View.VISIBLE);
					}
					lv.onRefreshComplete();
					break;
					//更多数据
				case 3:
					// The append path does not check status; it adds any returned rows after the
					// current ones. A null list throws and is caught.
					if(!list.isEmpty())
					{
						adapter.mList.addAll(list);
						adapter.notifyDataSetChanged();
					}
					lv.onRefreshComplete();
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// This runs after the catch, so the pull indicator stops even when the response was
			// empty or failed to parse.
			lv.onRefreshComplete();
		}
	};

	@Override
	protected void findViewById() {
		setContentView(R.layout.need_order);
		// UID falls back to an empty string when no user ID has been stored.
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.no_ll_back);
		llFiltrate = (LinearLayout) findViewById(R.id.no_ll_filtrate);
		llNodata = (LinearLayout) findViewById(R.id.no_ll_data);
		llFiltrate.setOnClickListener(this);
		llBack.setOnClickListener(this);
		lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		adapter = new NeedOrderAdapter(NeedOrder.this,list,mListener);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		// The first load goes through getData, so its result arrives as message 1 and replaces the
		// adapter's rows.
		getData();

	}

	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获得服务器URL
				String url = BasicString.baseUrl2 + "GetSpeNeeds";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid",uid);
				params.put("OrderType", orderType);
				params.put("Skip", skip+"");
				params.put("Limit", limit +"");
				String returnStr = "";
				try{
					// Any exception from ConfigMap is ignored, and the unmodified params are then
					// sent.
					params = EasyToolForMap.ConfigMap(params,true,uid);
				}catch (Exception e) {
				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params, NeedOrder.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when the request threw, with an empty string, so the
				// handler always runs and ends the refresh.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	private void refreshData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获得服务器URL
				String url = BasicString.baseUrl2 + "GetSpeNeeds";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid",uid);
				params.put("OrderType", orderType);
				// Unlike getData, this sends lowercase "skip"/"limit" keys and does not pass the
				// params through ConfigMap.
				params.put("skip", skip+"");
				params.put("limit", limit +"");
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, NeedOrder.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				// Uses code 1, so a pull-down result replaces the rows just as the first load
				// does.
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	private void moreData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获得服务器URL
				String url = BasicString.baseUrl2 + "GetSpeNeeds";
				String returnStr = "";
				// Reads the adapter's list size from the worker thread to work out how many rows
				// are already loaded.
				int len = adapter.mList.size();
				// A request is made only when the shown rows fill whole pages. For example, 40
				// rows gives 40 % 20 == 0 and asks for skip 40, while 35 rows gives 15 and sends
				// no request. An empty list gives 0 and fetches from the start.
				if (len % limit == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid",uid);
					params.put("OrderType", orderType);
					params.put("skip", len+"");
					// Skips the rows already shown and asks for the next page of limit rows.
					params.put("limit", limit+"");
					try {
						returnStr = HttpPostMethod.sendPost(url, params, NeedOrder.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage();
				// Code 3 is posted even when no request was made, so the handler still gets an
				// empty string and stops the pull-up indicator.
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	private void initPullToRefreshListView(PullToRefreshListView rtflv,NeedOrderAdapter adapter) {
		// BOTH enables pull-down, handled by onPullDownToRefresh, and pull-up, handled by
		// onPullUpToRefresh, on the same list.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}

	// 下拉刷新数据
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 设置最后更新时间
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Pull-down reloads the first page through refreshData.
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 设置最后更新时间
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Pull-up asks for the next page through moreData, which may skip the request when the
			// last page was short.
			moreData();
		}

	}


	/**
	 * Inflates a new popup on every filter tap, and uses point to restore which of the four
	 * indicators is green.
	 */
	private void Window() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.need_filtrate_dailog, null);
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		ivPoint1 = (ImageView) view.findViewById(R.id.nfd_iv_point1);
		ivPoint2 = (ImageView) view.findViewById(R.id.nfd_iv_point2);
		ivPoint3 = (ImageView) view.findViewById(R.id.nfd_iv_point3);
		ivPoint4 = (ImageView) view.findViewById(R.id.nfd_iv_point4);
		llTime = (LinearLayout) view.findViewById(R.id.nfd_ll_time);
		llPrice = (LinearLayout) view.findViewById(R.id.nfd_ll_price);
		llMale = (LinearLayout) view.findViewById(R.id.nfd_ll_male);
		llFemale = (LinearLayout) view.findViewById(R.id.nfd_ll_female);
		if (point == 1) {
			ivPoint1.setBackgroundResource(R.drawable.will_pay_grren);
			ivPoint2.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint3.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint4.setBackgroundResource(R.drawable.will_pay_gray);
		}else if (point == 2) {
			ivPoint1.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint2.setBackgroundResource(R.drawable.will_pay_grren);
			ivPoint3.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint4.setBackgroundResource(R.drawable.will_pay_gray);
		}else if (point == 3) {
			ivPoint1.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint2.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint3.setBackgroundResource(R.drawable.will_pay_grren);
			ivPoint4.setBackgroundResource(R.drawable.will_pay_gray);
		}else if (point == 4) {
			ivPoint1.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint2.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint3.setBackgroundResource(R.drawable.will_pay_gray);
			ivPoint4.setBackgroundResource(R.drawable.will_pay_grren);
		}
		llTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each option pairs an orderType with a point value: time is "2"/1, price "1"/2,
				// male "3"/3 and female "4"/4.
				orderType = "2";
				point = 1;
				ivPoint1.setBackgroundResource(R.drawable.will_pay_grren);
				ivPoint2.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint3.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint4.setBackgroundResource(R.drawable.will_pay_gray);
				window.dismiss();
				// Reloads through getData, which replaces the rows because skip is still 0.
				getData();
			}
		});
		llPrice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				orderType = "1";
				point = 2;
				ivPoint1.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint2.setBackgroundResource(R.drawable.will_pay_grren);
				ivPoint3.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint4.setBackgroundResource(R.drawable.will_pay_gray);
				window.dismiss();
				getData();
			}
		});
		llMale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				orderType = "3";
				point = 3;
				ivPoint1.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint2.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint3.setBackgroundResource(R.drawable.will_pay_grren);
				ivPoint4.setBackgroundResource(R.drawable.will_pay_gray);
				window.dismiss();
				getData();
			}
		});
		llFemale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				orderType = "4";
				point = 4;
				ivPoint1.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint2.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint3.setBackgroundResource(R.drawable.will_pay_gray);
				ivPoint4.setBackgroundResource(R.drawable.will_pay_grren);
				window.dismiss();
				getData();
			}
		});
		// Gives the popup a non-null background, which older Android versions need before outside
		// touches and the back key can dismiss a focusable PopupWindow.
		window.setBackgroundDrawable(new BitmapDrawable());
		// Anchors the full-screen popup just below the title bar.
		window.showAsDropDown(findViewById(R.id.no_rl_title), 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_ll_back:
			backActivity();
			break;
		case R.id.no_ll_filtrate:
			Window();
			break;
		}
	}

	/**
	 * This field is initialized when the activity is constructed, so it is already non-null when
	 * findViewById passes it to the adapter.
	 */
	private NeedOrderAdapter.MyClickListener mListener = new NeedOrderAdapter.MyClickListener() {

		@Override
		public void myOnClick(int position, View v) {
			Bundle b = new Bundle();
			// position is the row index that getView stored in the tapped view's tag, so it
			// indexes the adapter's current list.
			Map<String, Object> map = adapter.mList.get(position);
			// These values are stored in activity fields rather than locals because getUserInfom
			// reads phone, headPic, sex and userId from them.
			userId = (String) map.get("Userid");
			sex = (String)map.get("Sex");
			headPic =(String) map.get("Head_pic");
			nickName = (String)map.get("Nickname");
			phone = (String)map.get("Phone");
			String  recordid= (String) map.get("DUserNeedsId");
			// A tap on the follow area (ino_ll_fouces) matches no case, so it only updates the
			// fields above.
			switch (v.getId()) {
			case R.id.ino_ll_info:
				b.putString("USER_ID", userId);
				openActivity(UserInformation.class, b);
				break;
			case R.id.ino_ll_chat:
				getUserInfom(nickName);
				break;
			case R.id.ino_ll_order:
				b.putString("userId", userId);
				b.putString("needsId", recordid);
				openActivity(DownNeedDetails.class, b);
				break;
			}
		}
	};

	private void getUserInfom(String Nickname) {
		try {
			String serviceName = "bars.local";
			// The chat peer address is the row's phone followed by "@" and the fixed service name.
			String to = phone + "@" + serviceName;
			Intent chat = new Intent(NeedOrder.this, BarChatActivity.class);
			chat.putExtra("to", to);
			chat.putExtra("picurl2", headPic);
			chat.putExtra("sex", sex);
			chat.putExtra("Nickname", Nickname);
			chat.putExtra("userId", userId);
			chat.putExtra("userName", phone);
			startActivity(chat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
