/*
 * Lists the user's wish gifts in a pull-to-refresh list that can be pulled both ways, and lets the
 * user add or delete them. Four request methods each run on a background thread and post the raw
 * response to one handler under a distinct what code. The codes are 1 for the first load, 2 for
 * pull-down refresh, 3 for pull-up paging and 4 for delete. The handler parses the JSON on the UI
 * thread and replaces or extends adapter.mList, toggling the empty view. A row's delete button
 * stores that row's id in recordid before deleteGift runs. A successful delete calls getData
 * again, so the list reloads.
 */
package com.obderia.my;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.found.Shop;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.variable.GftVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyWishGift extends BaseActivity{
	private LinearLayout llNodata; 
	private PullToRefreshListView lv;
	private WishGiftAdapter adapter;
	private Button btAdd;
	
	public SharedPreferences sp;
	String uid;
	String ownUserId;
	String recordid;
	
	/**
	 * Holds only the most recent "gifts" array; the handler reassigns it on every response, while
	 * the adapter keeps its own copy.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	/**
	 * page is never changed in this class, so getData and refreshData both request page 0; paging
	 * uses pagesize instead.
	 */
	int page = 0;
	int pagesize = 20;
	@Override
	protected void findViewById() 
	{
		setContentView(R.layout.my_wish_gift);
		GftVariable.goSend = "0";
		 sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID",""); 
		llNodata = (LinearLayout) findViewById(R.id.mwg_ll_data);
		lv = (PullToRefreshListView) findViewById(R.id.mwg_pull_listview);
		// The adapter gets mListener so each row's buttons report clicks back here with their
		// position.
		adapter = new WishGiftAdapter(this, mListener, list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		
		btAdd = (Button) findViewById(R.id.mwg_bt_add);
		btAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("TYPE", "2");
				openActivity(Shop.class,b);
			}});
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Parsing happens once before the switch; if it throws, or status is not a string,
			// status stays "" and each case takes its failure branch.
			String status = "";
			String error = "";
			HashMap<String, Object> dataMap=null;
			try
			{
				dataMap = JsonTool.parseJson(msg.obj.toString());
				status = (String) dataMap.get("status");
				error = (String)dataMap.get("msg");
			}catch(Exception e){}
		switch (msg.what) {
		// A full load replaces the adapter's rows with a copy of "gifts"; an empty result swaps
		// the list for the no-data layout.
		case 1:// 刷新
			try{
			if (status.equals("1")) {
				list = (List<Map<String, Object>>) dataMap.get("gifts");
				if (list != null && !list.isEmpty()) {
					llNodata.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					adapter.mList = new ArrayList<Map<String, Object>>(list);
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}else {
					adapter.mList = new ArrayList<Map<String, Object>>(list);
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					llNodata.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				}
					
			} else {
				disPlay(error);
			}
			}catch(Exception e){}
			break;
		// Like case 1, but an empty result keeps the old rows, and the pull spinner is stopped
		// afterwards.
		case 2:// 刷新
			try{
			if (status.equals("1")) {
				list = (List<Map<String, Object>>) dataMap.get("gifts");
				if (list != null&& !list.isEmpty()) {					
					adapter.mList = new ArrayList<Map<String, Object>>(list);
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					llNodata.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				}
			} else {
				disPlay(error);
			}
			}catch(Exception e){}
			// Outside the try, so the refresh indicator always finishes even when parsing fails.
			lv.onRefreshComplete();
			break;
		// Paging appends to the rows already shown instead of replacing them.
		case 3:// 加载
			try{
			if (status.equals("1")) {
				list = (List<Map<String, Object>>) dataMap.get("gifts");
				if (list != null && !list.isEmpty()) {
					adapter.mList.addAll(list);
					adapter.notifyDataSetChanged();
				}
			} else {
				disPlay(error);
			}
			}catch(Exception e){}
			lv.onRefreshComplete();
			break;
		// After a successful delete the list is reloaded from page 0 so the removed wish
		// disappears.
		case 4:// 删除成功
			try{
			if (status.equals("1")) {
				disPlay("删除成功");
				getData();
			} else {
				disPlay(error);
			}
			}catch(Exception e){}
			break;

		}
		}
	};

	/**
	 * 列表项中按钮的点击监听
	 */
		private WishGiftAdapter.MyClickListener mListener = new WishGiftAdapter.MyClickListener() {
			@Override
			public void myOnClick(int position, View v) {
				// position indexes adapter.mList; the record id is kept in a field because
				// deleteGift reads it from its own thread.
				Map<String, Object> map = adapter.mList.get(position);
				recordid = (String) map.get("HopeGiftId");
				switch (v.getId()) {
				case R.id.img_tv_delete:
					deleteGift();
					break;
				}
			}
		};
		
		private void getData() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String returnStr = "";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(page));
					params.put("Gifttype", "2");
					params.put("uid", uid);
					params.put("userid", ownUserId);
					String url = BasicString.baseUrl2 + "getgifts";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,MyWishGift.this);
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

				@Override
				public void run() {
					String returnStr = "";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(page));
					params.put("Gifttype", "2");
					params.put("uid", uid);
					params.put("userid", ownUserId);
					String url = BasicString.baseUrl2 + "getgifts";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,MyWishGift.this);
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

				@Override
				public void run() {
					String returnStr = "";
					// Next page is derived from the rows held, e.g. 40 rows gives page 2. With 45
					// rows the remainder is nonzero, so no request is made and "" is posted. Case
					// 3 then still ends the spinner.
					int len = adapter.mList.size();
					int pageadd = len / pagesize;
					if (len % pagesize == 0) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("page", String.valueOf(pageadd));
						params.put("Gifttype", "2");
						params.put("uid", uid);
						params.put("userid", ownUserId);
						String url = BasicString.baseUrl2 + "getgifts";
						try {
							returnStr = HttpPostMethod.sendPost(url, params,MyWishGift.this);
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
		
		/***
		 * 删除曾经许过的愿
		 */
		public void deleteGift(){			
			new Thread(new Runnable() {				
				public void run() {
					String returnStr = "";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("recordid", recordid);
					params.put("uid", uid);
					 try {
						 // ConfigMap rebuilds the parameters with uid; if it throws, the original
						 // recordid and uid map is sent unchanged.
						 params = EasyToolForMap.ConfigMap(params, true,uid);
						}
						catch (Exception e)
						{ }
					String url = BasicString.baseUrl2 + "DelHopeGift";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,MyWishGift.this);
					} catch (Exception e) { }
					Message msg = handler.obtainMessage();
					msg.what = 4;
					msg.obj = returnStr;
					msg.sendToTarget();
				}
			}).start();
		}
		
		/**
		 * 下拉刷新上拉加载数据
		 */
		private void initPullToRefreshListView(
				final PullToRefreshListView rtflv, WishGiftAdapter adapter) {
			// BOTH enables pull-down refresh and pull-up load, routed to the listener below.
			rtflv.setMode(PullToRefreshBase.Mode.BOTH);
			rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
			rtflv.setAdapter(adapter);
		}

		/**
		 * 刷新监听器
		 */
		class MyOnRefreshListener2 implements
				PullToRefreshBase.OnRefreshListener2<ListView> {
			private PullToRefreshListView mPtflv;

			public MyOnRefreshListener2(PullToRefreshListView ptflv) {
				mPtflv = ptflv;
			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Pull-down reloads the first page through the handler's what 2 path.
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 上拉加載更多
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Pull-up fetches the next page through the handler's what 3 path.
				moreData();
			}

		}
		@Override
		protected void onResume() {
			super.onResume();
			// Reloads on every resume, so wishes added through the Shop screen appear on return.
			getData();
		}
}
