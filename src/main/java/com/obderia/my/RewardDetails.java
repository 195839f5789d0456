/*
 * Shows a paged list of reward records for the stored user, fetched from GetSharePrizeDetails in
 * pages of limit (20). The first load, pull-down refresh and pull-up load-more each send the
 * request on a background thread. Each posts the reply to `handler` tagged GETDATA, REFRESHDAT or
 * MOREDATA. The handler parses it on the main thread and replaces or extends the adapter's aList;
 * only the first load toggles the empty-state view.
 */
package com.obderia.my;

import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 功能：我的-打赏明细
 * 
 */
public class RewardDetails extends BaseActivity {
	private LinearLayout llBack, llNodata;
	private PullToRefreshListView lv;
	private RewardDetailsAdapter adapter;
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	private SharedPreferences sp;
	String uid;
	/**
	 * what codes that tell `handler` which request a reply answers.
	 */
	final int GETDATA = 0x01;
	final int REFRESHDAT = 0x02;
	final int MOREDATA = 0x03;
	/**
	 * skip is not changed anywhere shown, so getData and refreshData always ask for the first 20
	 * rows. Load-more uses the adapter's row count as its offset instead.
	 */
	int skip = 0, limit = 20;

	@Override
	protected void findViewById() {
		setContentView(R.layout.reward_details);
		
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		
		llBack = (LinearLayout) findViewById(R.id.rd_ll_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RewardDetails.this.backActivity();
			}
		});
		
		llNodata = (LinearLayout) findViewById(R.id.rd_ll_data);
		lv = (PullToRefreshListView) findViewById(R.id.rd_pull_to_refresh_listview);
		// The adapter starts on the empty list; later replies give adapter.aList a new copy or
		// append to it.
		adapter = new RewardDetailsAdapter(this, list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		
		getData();
	}
	
	/**
	 * 获取数据
	 */
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String strUrl = BasicString.baseUrl2 + "GetSharePrizeDetails";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("skip", String.valueOf(skip));
				params.put("limit", String.valueOf(limit));
	
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(strUrl, params, RewardDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				Message msg = handler.obtainMessage();
				msg.what = GETDATA;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
	
		}).start();
	}
	
	/**
	 * 刷新数据
	 */
	private void refreshData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String strUrl = BasicString.baseUrl2 + "GetSharePrizeDetails";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("skip", String.valueOf(skip));
				params.put("limit", String.valueOf(limit));
	
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(strUrl, params, RewardDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				Message msg = handler.obtainMessage();
				msg.what = REFRESHDAT;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
	
		}).start();
	}
	
	@SuppressWarnings("deprecation")
	private void initPullToRefreshListView(PullToRefreshListView rtflv, final RewardDetailsAdapter adapter) {
		// BOTH enables pull-down (refreshData) and pull-up (moreData), both routed through
		// MyOnRefreshListener2.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;
	
		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			this.mPtflv = ptflv;
		}
	
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Stamps the pull header with the current date and time before starting the request.
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	
			refreshData();
		}
	
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	
			moreData();
		}
	}
	
	/**
	 * 加载更多
	 */
	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A next page is asked for only when the row count is a whole multiple of limit.
				// With 40 rows it sends skip=40. With 35 rows the last page was short, so no
				// request is made and an empty reply goes to the handler, whose final
				// onRefreshComplete still ends the pull. With 0 rows it requests skip=0.
				int len = adapter.aList.size();
				int pages = len / limit;
				String strUrl = "";
				String returnStr = "";
				if (len % limit == 0) {
					strUrl = BasicString.baseUrl2 + "GetSharePrizeDetails";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("skip", String.valueOf(len));
					params.put("limit", String.valueOf(limit));
					try {
						returnStr = HttpPostMethod.sendPost(strUrl, params, RewardDetails.this);
					} catch (Exception e) {
	
					}
				}
	
				Message msg = handler.obtainMessage();
				msg.what = MOREDATA;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Parsing comes before the switch, so a bad reply for any request skips every branch.
			// The onRefreshComplete after the try still runs in every case.
			try {
				String returnStr = msg.obj.toString();
				HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
				String status = (String) dataMap.get("status");
				String error = (String) dataMap.get("msg");

				switch (msg.what) {
				case GETDATA:
					if (status.equals("1")) {
						// First load: no rows shows the empty view; otherwise the adapter gets a
						// copy of the rows and is set again.
						list = (List<Map<String, Object>>) dataMap.get("prizes");
						if (list == null || list.isEmpty()) {
							llNodata.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						} else {
							llNodata.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
							adapter.aList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
						}
					} else {
						disPlay(error);
					}
					break;

				case REFRESHDAT:
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("prizes");
						// On refresh an empty result leaves the current rows and visibility as
						// they were.
						if (list == null || list.isEmpty()) {
							
						} else {
							llNodata.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
							adapter.aList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
						}
					} else {
						disPlay(error);
					}
					lv.onRefreshComplete();
					break;

				case MOREDATA:
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("prizes");
						if (list == null || list.isEmpty()) {

						} else {
							// Load-more appends to the existing rows in place and notifies the
							// adapter, rather than replacing its list.
							adapter.aList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					} else {
						disPlay(error);
					}
					lv.onRefreshComplete();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lv.onRefreshComplete();
		}
	};
}
