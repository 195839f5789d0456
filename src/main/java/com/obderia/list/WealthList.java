/*
 * Loads the wealth ranking page by page on a worker thread and applies each result on the UI
 * thread through handler. getData posts the page number and filters, then sends the raw response
 * with a what code. handleMessage parses it and, by that code, either replaces the adapter (first
 * load, refresh) or appends to it (more). moreData works out the next page from how many rows the
 * adapter already holds.
 */
package com.obderia.list;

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

/**
 * Wealth ranking tab of ListTab, built like CharmList: pull-down refresh and pull-up paging, rows
 * shown with CharmAdapter.
 */
public class WealthList extends BaseActivity {
	private PullToRefreshListView lv;
	private CharmAdapter adapter;
	/**
	 * Reassigned to each response's data array in handleMessage, so it holds only the latest page;
	 * the full set of rows is adapter.aList.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Filter values sent unchanged with every ranking request.
	 */
	String provincid = "0";
	String time = "0";
	String sex = "2";
	/**
	 * Not sent to the server; it must match the server's page size for the full-page check in
	 * moreData to hold.
	 */
	int pagesize = 20;

	@Override
	protected void findViewById() {
		setContentView(R.layout.public_pull_to_refresh);
		lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		adapter = new CharmAdapter(WealthList.this, list);
		// BOTH turns on pull-down refresh and pull-up paging.
		lv.setMode(PullToRefreshBase.Mode.BOTH);
		lv.setOnRefreshListener(new MyOnRefreshListener2());
		lv.setAdapter(adapter);
		getData(0, 1);
	}

	/* 获财富排行榜: what 1 first load, 2 refresh, 3 more */
	private void getData(final int page, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", String.valueOf(page));
				map.put("provincid", provincid);
				map.put("time", time);
				map.put("sex", sex);
				String resultStr = "";
				String url = BasicString.baseUrl + "GetWealthRange";
				try {
					resultStr = HttpPostMethod.sendPost(url, map, WealthList.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The worker thread never touches views; the handler, created with the activity on
				// the UI thread, does that.
				Message msg = handler.obtainMessage();
				msg.what = what;
				msg.obj = resultStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/*加载更多*/
	private void moreData() {
		int x = adapter.aList.size();
		// Only a full last page means there may be another one.
		if (x % pagesize == 0) {
			// Pages start at 0: with 40 rows loaded, 40 % 20 == 0, so page 2 is requested. With 35
			// rows, the last page was short and no request is made.
			getData(x / pagesize, 3);
		} else {
			Message msg = handler.obtainMessage();
			// The empty body fails to parse in handleMessage, so the only effect left is
			// onRefreshComplete, which stops the pull-up indicator.
			msg.what = 3;
			msg.obj = "";
			msg.sendToTarget();
		}
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			try {
				HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
				String status = String.valueOf(map.get("status"));
				list = (List<Map<String, Object>>) map.get("data");
				String msgStr = String.valueOf(map.get("msg"));
				switch (msg.what) {
				case 1:
					// A failed first load shows the server's msg. A successful but empty one keeps
					// the empty adapter set in findViewById.
					if (status.equals("1")) {
						if (list != null && list.size() > 0) {
							adapter = new CharmAdapter(WealthList.this, list);
							lv.setAdapter(adapter);
						}
					} else {
						disPlay(msgStr);
					}
					break;
				case 2:
					if (list != null && !list.isEmpty()) {
						adapter = new CharmAdapter(WealthList.this, list);
						lv.setAdapter(adapter);
					}
					break;
				case 3:
					if (list != null && !list.isEmpty()) {
						adapter.aList.addAll(list);
						adapter.notifyDataSetChanged();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only what 2 and 3 come from a pull gesture, so only they end the refresh animation;
			// this also runs after a parse failure.
			if (msg.what != 1) {
				lv.onRefreshComplete();
			}
		}
	};

	/**
	 * 为PullToRefreshListView的下拉上拉事件实现监听器。
	 */
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			getData(0, 2);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}
	}

}
