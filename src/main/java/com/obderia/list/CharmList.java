/*
 * Shows a charm ranking in a pull-to-refresh list backed by GetCharmRange. Three background
 * requests share the same filter fields and differ only in the message code they report: 1 for the
 * first load, 2 for pull-down refresh and 3 for pull-up paging. The handler parses each response
 * on the main thread. Codes 1 and 2 replace the adapter with one wrapping the new rows, while code
 * 3 appends to the current adapter's list. Codes 2 and 3 also end the pull indicator.
 */
package com.obderia.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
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

public class CharmList extends BaseActivity {
	String Userid;
	private PullToRefreshListView lv;
	private CharmAdapter adapter;
	private SharedPreferences sp;
	String uid;
	/**
	 * Reassigned to each parsed response, so after a load it is the same list the current adapter
	 * wraps.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * provincid, time and sex are filter values sent unchanged with every request.
	 */
	String provincid = "0";
	String time = "0";
	String sex = "2";
	/**
	 * Read by getData and refreshData, and nothing in this class assigns it, so both request page
	 * 0.
	 */
	int page = 0;
	/**
	 * Rows per page, used by moreData to work out the next page number from the rows already
	 * loaded.
	 */
	int pagesize = 20;

	@Override
	protected void findViewById() {
		setContentView(R.layout.public_pull_to_refresh);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		adapter = new CharmAdapter(CharmList.this, list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		// The first load reports with what=1.
		getData();
	}

	/*获魅力排行榜*/
	private void getData() {
		// The network call runs on a worker thread, and the response text, or "" on failure, goes
		// to the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", String.valueOf(page));
				map.put("provincid", provincid);
				map.put("time", time);
				map.put("sex", sex);
				String resultStr = "";
				String url = BasicString.baseUrl + "GetCharmRange";
				try {
					resultStr = HttpPostMethod.sendPost(url, map, CharmList.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = resultStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/*刷新*/
	private void refreshData() {
		// Sends the same request as getData but reports with what=2, so the handler also clears
		// the pull-down indicator.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", String.valueOf(page));
				map.put("provincid", provincid);
				map.put("time", time);
				map.put("sex", sex);
				String resultStr = "";
				String url = BasicString.baseUrl + "GetCharmRange";
				try {
					resultStr = HttpPostMethod.sendPost(url, map, CharmList.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = resultStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/*加载更多*/
	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The next page is worked out from the rows held, for example 40 rows / 20 = page
				// 2. A count that is not a multiple of 20, such as 45, means the last page was
				// partial, so no request is made.
				int x = adapter.aList.size();
				int pageadd = x / pagesize;
				String resultStr = "";
				if (x % pagesize == 0) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("page", String.valueOf(pageadd));
					map.put("provincid", provincid);
					map.put("time", time);
					map.put("sex", sex);
					String url = BasicString.baseUrl + "GetCharmRange";
					try {
						resultStr = HttpPostMethod.sendPost(url, map, CharmList.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Always sent, even with "", so the handler can call onRefreshComplete and stop
				// the pull-up spinner.
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = resultStr;
				msg.sendToTarget();
			}
		}).start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String resultStr;
			switch (msg.what) {
			case 1:
				resultStr = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool.parseJson(resultStr);
					String status = String.valueOf(map.get("status"));
					// The list field is replaced by the response's data before the status is
					// checked, and a missing data key makes it null.
					list = (List<Map<String, Object>>) map.get("data");
					String msgStr = String.valueOf(map.get("msg"));
					if (status.equals("1")) {
						// The first load needs status "1" and at least one row, so an empty result
						// keeps the current adapter, and a null list throws into the catch.
						if (list.size() > 0) {
							// A fresh adapter wraps the response list, so later pages from case 3
							// append into this same list.
							adapter = new CharmAdapter(CharmList.this, list);
							lv.setAdapter(adapter);
						}
					} else {
						disPlay(msgStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				resultStr = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool.parseJson(resultStr);
					String status = String.valueOf(map.get("status"));
					list = (List<Map<String, Object>>) map.get("data");
					String msgStr = String.valueOf(map.get("msg"));
					// Refresh ignores status and swaps in the new rows only when some arrived.
					if (list != null && !list.isEmpty()) {
						adapter = new CharmAdapter(CharmList.this, list);
						lv.setAdapter(adapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sits outside the try so the pull-down indicator stops even when parsing fails.
				lv.onRefreshComplete();
				break;
			case 3:
				resultStr = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool.parseJson(resultStr);
					String status = String.valueOf(map.get("status"));
					list = (List<Map<String, Object>>) map.get("data");
					String msgStr = String.valueOf(map.get("msg"));
					if (list != null && !list.isEmpty()) {
						// Appends the new page to the list the adapter already shows, and
						// notifyDataSetChanged redraws the rows with their rank numbers
						// continuing.
						adapter.aList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lv.onRefreshComplete();
				break;
			}
		}
	};

	/**
	 * 初始化pullToRefreshListView
	 * 
	 * @param adapter
	 */
	private void initPullToRefreshListView(PullToRefreshListView rtflv, CharmAdapter adapter) {
		// BOTH enables pull-down, which calls onPullDownToRefresh, and pull-up, which calls
		// onPullUpToRefresh.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH); // 设置模式
		// 刷新事件监听
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));

		rtflv.setAdapter(adapter);
	}

	/**
	 * 为PullToRefreshListView的下拉上拉事件实现监听器。
	 */
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			this.mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Formats the current time with date, time and abbreviated names for the "last
			// updated" label.
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			// 显示最后更新的时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Pull-down reloads the ranking from the start.
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			// 显示最后更新的时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Pull-up asks for the page after the rows already loaded.
			moreData();
		}
	}

}
