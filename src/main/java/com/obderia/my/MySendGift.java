/*
 * Lists gifts fetched from the getgifts endpoint with Gifttype "1" in a pull-to-refresh list,
 * where a row can be deleted or its user's profile opened. Requests run on new worker threads that
 * post the raw response to handler under what codes: 1 initial load, 2 pull-down refresh, 3 load
 * more, 4 delete. handler parses each reply and updates adapter.mList and the views. User ids are
 * read from the userInfo preferences in findViewById before the first request is started.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.userinfo.UserInformation;
import com.obderia.variable.GftVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySendGift extends BaseActivity {

	/**
	 * Sets the layout and the shared flag, reads UID and OWN_USER_ID (empty strings when absent),
	 * wires the list and adapter, then starts the first load.
	 */
	@Override
	protected void findViewById() {
		setContentView(R.layout.my_gift);
		// Marks this screen with "0"; MyReceivedGift sets "1".
		GftVariable.goSend = "0";
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");
		
		llNodata = (LinearLayout) findViewById(R.id.mg_ll_data);// 无数据显示的UI 
		lv = (PullToRefreshListView) findViewById(R.id.mg_pull_listview);
		adapter = new MyGiftAdapter(this, mListener,list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		getData();
	}
	
	/**
	 * 获取全部数据
	 */
	private void getData() {
		// Fetches the current page on a worker thread. An exception from the post leaves returnStr
		// empty, but what 1 is still posted.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("Gifttype", "1");
				params.put("uid", uid);
				params.put("userid", ownUserId);
				String url = BasicString.baseUrl2 + "getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, MySendGift.this);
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
	 * 下拉刷新
	 */
	private void refreshData() {
		// Same request as getData, tagged what 2 so the handler ends the pull-down indicator.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("Gifttype", "1");
				params.put("uid", uid);
				params.put("userid", ownUserId);
				String url = BasicString.baseUrl2 + "getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, MySendGift.this);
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
	 * 上拉加载
	 */
	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Pages are counted from 0, so 20 loaded rows with pagesize 20 give pageadd 1, the
				// second page.
				int len = adapter.mList.size();
				int pageadd = len / pagesize;
				String returnStr = "";
				// With 25 rows, 25 % 20 is 5, so no request is sent. The empty string still goes
				// to the handler so the indicator is dismissed.
				if (len % pagesize == 0) {// 如果礼品总数能整除每页显示的条数
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(pageadd));
					params.put("Gifttype", "1");
					params.put("uid", uid);
					params.put("userid", ownUserId);
					String url = BasicString.baseUrl2 + "getgifts";
					try {
						returnStr = HttpPostMethod.sendPost(url, params, MySendGift.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
				}

		}).start();
	}
	
	/**
	 * 删除礼品
	 */
	protected void deleteGift() {
		// The delete reply uses what 4 on this screen, since there is no return-gift request here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("recordid", recordid);
				String url = BasicString.baseUrl2 + "DelGift";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, MySendGift.this);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}

		}).start();
	}

	/**
	 * Bound to the looper of the thread that constructs the activity, so handleMessage updates
	 * views there, not on the workers.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// A status of "1" replaces the rows with a copy of gifts. Any parse failure,
			// non-string status or missing key falls into the empty catch.
			case 1:
				try {
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					String status = (String) map.get("status");
					String err = (String) map.get("msg");
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) map.get("gifts");
						if (list != null && !list.isEmpty()) {
							llNodata.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}else{
							// An empty gifts list clears the rows and shows the no-data layout; a
							// null list throws on the copy and lands in the catch.
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							llNodata.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						}
					} else {
						disPlay(err);
					}
				} catch (Exception e) {
				}
				break;
			// Unlike case 1, a status other than "1" is not shown to the user. An empty result
			// hides the list without clearing adapter.mList.
			case 2:
				try {
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					String status = (String) map.get("status");
					String err = (String) map.get("msg");
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) map.get("gifts");
						if (list != null && !list.isEmpty()) { 			
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}else{
							llNodata.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
				}
				// Outside the try, so the pull indicator is dismissed whatever the reply holds.
				lv.onRefreshComplete();
				break;	
			case 3:
				try {
					// 把数据显示到界面上来
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					// status is cast to String directly, so a non-string value throws into the
					// catch and nothing is appended.
					String status = (String) map.get("status");
					String err = (String) map.get("msg");
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) map.get("gifts");
						if (list != null && !list.isEmpty()) {
							// 添加到表单
							adapter.mList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e1) {
				}
				lv.onRefreshComplete();
				break;
			case 4:
				try {
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					String status = (String) map.get("status");
					String err = (String) map.get("msg");
					// On success, the rows are reloaded from the current page so the deleted gift
					// disappears.
					if (status.equals("1")) {
						disPlay("删除成功");
						getData();
					} else {
						disPlay(err);
					}
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	/**
	 * Latest parsed gifts page, held by reference; adapter.mList always receives a copy of it or
	 * appended rows.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Nothing in this class changes page, so getData and refreshData send 0.
	 */
	int page = 0;
	/**
	 * Page size moreData relies on to compute the next page number.
	 */
	int pagesize = 20;
	private LinearLayout llNodata;
	private PullToRefreshListView lv;
	private MyGiftAdapter adapter;
	/**
	 * Reads the tapped row from adapter.mList by position before deciding on an action from the
	 * clicked view's id.
	 */
	private MyGiftAdapter.MyClickListener mListener = new MyGiftAdapter.MyClickListener() {
		@Override
		public void myOnClick(int postion, View v) {
			Map<String, Object> map = adapter.mList.get(postion);
			// recordid goes into a field because deleteGift reads it from its worker thread; the
			// user id is needed only for the profile bundle.
			recordid=(String) map.get("GiftId");
			String userId=(String) map.get("Userid");
			switch (v.getId()) {
			case R.id.img_tv_delete:
				deleteGift();//删除
				break;
			case R.id.img_ll_content:
				Bundle bundle = new Bundle();
				bundle.putString("USER_ID",userId);
				openActivity(UserInformation.class, bundle);
				break;
			}
		}

	};
	/**
	 * Enables pull-down and pull-up; MyOnRefreshListener2 routes them to refreshData and moreData.
	 */
	private void initPullToRefreshListView(PullToRefreshListView rtflv,MyGiftAdapter adapter) {
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;
		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Puts the current date and time on the loading header, then starts the refresh
			// request.
			String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}
	}
	public SharedPreferences sp;
	String uid;
	String ownUserId;
	String recordid;
}
