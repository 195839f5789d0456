/*
 * Shows, in a pull-to-refresh list, the gifts for the user id stored under HE_USER_ID, fetched
 * from the server's getgifts endpoint with Gifttype "0". getData, refreshData and moreData each
 * send a POST on a new thread and hand the raw reply to the handler with what 1 (first load), 2
 * (pull-down) or 3 (pull-up). The handler runs on the main thread, parses the JSON and either
 * replaces adapter.mList with a copy of "gifts" or appends to it, then notifies the adapter.
 * Tapping a row opens UserInformation for that row's Userid.
 */
package com.obderia.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeReceivedGift extends BaseActivity {
	public List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private PullToRefreshListView lv;
	private HRGAdapter adapter;
	String uid;
	String userId;
	public SharedPreferences sp;
	@Override
	protected void findViewById() {
		setContentView(R.layout.my_gift);

		// Missing preference keys give empty strings, and those are still sent as the uid and
		// userid parameters.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		userId = sp.getString("HE_USER_ID", "");

		lv = (PullToRefreshListView) findViewById(R.id.mg_pull_listview);
		adapter = new HRGAdapter(this, list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The list view's header takes position 0
				String user_id = (String) adapter.mList.get((arg2 -1)).get("Userid");
				// The tapped row's Userid is passed to UserInformation under the key USER_ID.
				Bundle b = new Bundle();
				b.putString("USER_ID", user_id);
				openActivity(UserInformation.class, b);
			}
		});
		// The first load replies with what 1, which replaces the list without calling
		// onRefreshComplete.
		getData();
	}

	/**
	 * page is only read here, so getData and refreshData both ask for page 0; moreData works out
	 * its own page number from the row count and pagesize.
	 */
	int page = 0;
	int pagesize = 20;
	/**
	 * Built as a field during construction on the main thread, so handleMessage runs there and may
	 * change the adapter and the list view.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			HashMap<String, Object> dataMap;
			String status;
			String error;
			switch (msg.what) {
			case 1:
				try {
					dataMap = JsonTool.parseJson(msg.obj.toString());
					status = (String) dataMap.get("status");
					error = (String) dataMap.get("msg");
					if (status.equals("1")) {
						// The field list is rebound to the response, and the adapter gets its own
						// copy, so a later addAll in case 3 grows only the adapter's list.
						list = (List<Map<String, Object>>) dataMap.get("gifts");
						if (list == null || list.isEmpty()) {
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} else {
							adapter.mList = new ArrayList<Map<String, Object>>(list);// 重新构造一个mList对象，所以，我们可以对mList进行修改
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					} else {
						disPlay(error);
					}

				} catch (Exception e) {

				}
				break;
			case 2:
				try {
					dataMap = JsonTool.parseJson(msg.obj.toString());
					status = (String) dataMap.get("status");
					error = (String) dataMap.get("msg");
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("gifts");
						// An empty or missing "gifts" on refresh leaves the rows already shown in
						// place.
						if (list == null || list.isEmpty()) {

						} else {
							adapter.mList = new ArrayList<Map<String, Object>>(list);// 重新构造一个mList对象，所以，我们可以对mList进行修改
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					} else {
						disPlay(error);
					}

				} catch (Exception e) {

				}
				// Placed after the try/catch so the pull-down indicator stops even when parsing or
				// casting throws.
				lv.onRefreshComplete();
				break;
			case 3:
				try {
					dataMap = JsonTool.parseJson(msg.obj.toString());
					// String.valueOf accepts a non-string status or msg, where the casts in cases
					// 1 and 2 would throw and be swallowed.
					status = String.valueOf(dataMap.get("status"));
					error = String.valueOf(dataMap.get("msg"));
					if (status.equals("1")) {
						// The response page is appended to the rows already in mList.
						list = (List<Map<String, Object>>) dataMap.get("gifts");
						if (list == null || list.isEmpty()) {

						} else {
							// For example, with 20 rows shown and page 1 returning 20 more, mList
							// grows to 40.
							adapter.mList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					} else {
						disPlay(error);
					}

				} catch (Exception e) {

				}
				lv.onRefreshComplete();
				break;
			default:
				break;
			}
		}

	};

	private void getData() {

		new Thread(new Runnable() {

			// Starts empty, so a failed POST still sends the handler a message with an empty body.
			String returnStr = "";

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("Gifttype", "0");
				params.put("uid", uid);
				params.put("userid", userId);
				String url = BasicString.baseUrl2 + "getgifts";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,HeReceivedGift.this);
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

	private void refreshData() {

		new Thread(new Runnable() {

			String returnStr = "";

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("Gifttype", "0");
				params.put("uid", uid);
				params.put("userid", userId);
				String url = BasicString.baseUrl2 + "getgifts";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,HeReceivedGift.this);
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

	private void moreData() {

		new Thread(new Runnable() {

			String returnStr = "";

			@Override
			public void run() {
				// The row count is read on the worker thread; mList is otherwise changed only by
				// the handler.
				int len = adapter.mList.size();
				int pageadd = len / pagesize;
				// Only ask for the next page when the loaded pages are full
				if (len % pagesize == 0) {
					// For example, 40 rows give page 2; 35 rows mean the last page was short, so
					// no request is made; 0 rows give page 0.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(pageadd));
					params.put("Gifttype", "0");
					params.put("uid", uid);
					params.put("userid", userId);
					String url = BasicString.baseUrl2 + "getgifts";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,HeReceivedGift.this);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Sent even when no request was made, so case 3 still reaches onRefreshComplete
				// and the pull-up indicator stops.
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}

		}).start();
	}

	// 初始化礼物列表的刷新控件
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			HRGAdapter adapter) {
		// BOTH enables pull-down and pull-up, which reach onPullDownToRefresh and
		// onPullUpToRefresh below.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));// 刷新监听

		rtflv.setAdapter(adapter);// 设置adapter

	}

	/**
	 * 刷新监听器
	 * 
	 * 
	 */
	class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {

		private PullToRefreshListView mPtflv;

		/**
		 * 构造方法
		 * 
		 * @param ptflv
		 */
		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The label is the current date and time in abbreviated form, shown as the
			// last-updated text.
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),

					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// A pull-down reloads page 0 and replaces the rows only when the reply has gifts.
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// A pull-up appends the next page when the loaded rows fill whole pages.
			moreData();
		}
	}
	

}
