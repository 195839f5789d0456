/*
 * Shows, in a pull-to-refresh list, the gifts returned by getgifts with Gifttype "2" for the user
 * id stored under HE_USER_ID, and lets the viewer send one of them to that user. Loading follows
 * three paths: getData, refreshData and moreData POST on new threads and pass the reply to the
 * handler as what 1, 2 or 3, which replaces or extends adapter.mList. A send tap in a row reaches
 * mListener, which stores that row's GoodsId in goodsId and calls sendGift. sendGift posts to
 * sendgoods on a worker thread, and the handler shows the result for what 4.
 */
package com.obderia.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeWishGift extends BaseActivity {
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView lv;
	private HWGAdapter adapter;
	String uid;
	String userId;
	public SharedPreferences sp;
	@Override
	protected void findViewById() {
		setContentView(R.layout.my_gift);

		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Missing preference keys give empty strings, which are still sent as uid, userid and
		// touid.
		uid = sp.getString("UID", "");
		userId = sp.getString("HE_USER_ID", "");

		lv = (PullToRefreshListView) findViewById(R.id.mg_pull_listview);
		// mListener is passed in so the adapter can report send taps with the row position and the
		// clicked view.
		adapter = new HWGAdapter(this, mListener ,list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		getData();

	}

	/**
	 * page is only read, so the first load and pull-down always ask for page 0; pull-up computes
	 * its page from the row count and pagesize.
	 */
	int page = 0;
	int pagesize = 20;
	/**
	 * Created during construction on the main thread, so all four cases update views on that
	 * thread.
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
						// The adapter receives a copy of the response list, so appends in case 3
						// do not change the field list.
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
						// An empty refresh keeps the rows already shown.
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
				// After the try/catch so the pull-down indicator stops even when the reply cannot
				// be parsed.
				lv.onRefreshComplete();
				break;
			case 3:
				try {
					dataMap = JsonTool.parseJson(msg.obj.toString());
					status = String.valueOf(dataMap.get("status"));
					error = String.valueOf(dataMap.get("msg"));
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("gifts");
						if (list == null || list.isEmpty()) {

						} else {
							// For example, 20 rows shown plus a full page 1 gives 40 rows.
							adapter.mList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					} else {
						disPlay(error);
					}

				} catch (Exception e) {

				}
				// Runs whether or not moreData made a request, so the pull-up indicator always
				// stops here.
				lv.onRefreshComplete();
				break;
			case 4:
				// The sendgoods reply is parsed without a try/catch, unlike the list cases.
				HashMap<String, Object> resultMap = JsonTool.parseJson(msg.obj.toString());
				String status1 = String.valueOf(resultMap.get("status"));
				String msg11 = String.valueOf(resultMap.get("msg"));
				// Status "1" shows the fixed success text; any other status shows the server's
				// msg.
				if (status1.equals("1")) {
					disPlay("赠送成功");
				} else {
					disPlay(msg11);
				}
				break;
			default:
				break;
			}
		}

	};

	private void getData() {

		new Thread(new Runnable() {

			// Empty until the POST returns, so a failed request still sends the handler an empty
			// body.
			String returnStr = "";

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("Gifttype", "2");
				params.put("uid", uid);
				params.put("userid", userId);
				String url = BasicString.baseUrl2 + "getgifts";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,HeWishGift.this);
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
				params.put("Gifttype", "2");
				params.put("uid", uid);
				params.put("userid", userId);
				String url = BasicString.baseUrl2 + "getgifts";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,HeWishGift.this);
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
				int len = adapter.mList.size();
				int pageadd = len / pagesize;
				// Only ask for the next page when the loaded pages are full
				if (len % pagesize == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(pageadd));
					params.put("Gifttype", "2");
					params.put("uid", uid);
					params.put("userid", userId);
					String url = BasicString.baseUrl2 + "getgifts";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,HeWishGift.this);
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

	// 初始化礼物列表的刷新控件
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			HWGAdapter adapter) {
		// BOTH turns on pull-down refresh and pull-up paging through MyOnRefreshListener2.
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
			// Shows the current date and time, abbreviated, as the last-updated label.
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),

					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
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
			moreData();
		}
	}
	
	
	/**
	 * position indexes adapter.mList directly; only clicks on the view with id ihw_tv_send start a
	 * send.
	 */
	public HWGAdapter.MyClickListener mListener = new HWGAdapter.MyClickListener() {

		@Override
		public void myOnClick(int position, View v) {
			Map<String, Object> map = adapter.mList.get(position);
			goodsId = (String) map.get("GoodsId");
			switch (v.getId()) {
			case R.id.ihw_tv_send:
				sendGift();
				break;
			}
		}
	};
	/**
	 * Holds the GoodsId of the most recently tapped row; the sendGift thread reads it when it
	 * runs, not when the tap happens.
	 */
	String goodsId;
	
	private void sendGift() {
		
		new Thread(new Runnable() {
			
			String returnStr = "";

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("goodsid", goodsId);
				// Each tap sends one unit of the item to userId, the user whose list is shown.
				params.put("goodsnum", "1");
				params.put("touid", userId);
				try {
					// ConfigMap gets the parameters, true and uid, and its result replaces the
					// map; if it throws UnsupportedEncodingException, the map built above is sent
					// unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String url = BasicString.baseUrl2 + "sendgoods";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,HeWishGift.this);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = handler.obtainMessage();
				// The reply comes back as what 4, which shows a success or error message but does
				// not reload the list.
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
		
	}
}
