/*
 * Shows people near the user's stored location in a pull-to-refresh list and lets the user open a
 * profile or follow someone. Four worker-thread requests (initial load, pull-down refresh,
 * load-more and follow) each post their reply to one main-thread Handler under their own what
 * code, 1 to 4. The Handler parses the JSON and updates the shared adapter. A page size of 20
 * drives paging: loads and refreshes always ask for page 0, and load-more derives the next page
 * from the adapter's row count. A successful follow reloads page 0.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.userinfo.UserInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加联系人——> 附近的人
 */
public class AddContactsNearbyPeople extends BaseActivity implements
		View.OnClickListener, AddNearbyPeopleAdapter.MyCallback {
	private LinearLayout llback;

	private AddNearbyPeopleAdapter adapter;

	private PullToRefreshListView lv;

	/**
	 * Holds the latest users array parsed from a reply. Case 1 hands it to a new adapter directly,
	 * case 2 copies it into the adapter, and case 3 appends it.
	 */
	public List<Map<String, Object>> personData = new ArrayList<Map<String, Object>>();

	public List<Map<String, Object>> newData = new ArrayList<Map<String, Object>>();

	private LayoutInflater inflater;

	private ProgressBar Pgb;

	private TextView tvfootView;

	private View footView;

	private SharedPreferences sp;
	// 经纬度，根据自己登录地址获取
	String lat, lng, uid;

	/**
	 * pagesize is both the Limit sent with each request and the divisor that turns a row count
	 * into the next page number.
	 */
	int page = 0, pagesize = 20;

	// True while a load-more request is in flight, so only one runs at a time.
	boolean loadingMore = false;

	/**
	 * Filter values sent with every GetArounds request as CityId, online, sexType and marks. The
	 * shown code assigns them only here.
	 */
	String cityId = "0";
	String online = "0";
	String sex = "0";
	String marks = "";

	/**
	 * Runs on the main thread that created it, so list and adapter updates from the four request
	 * threads happen there. Parse or cast exceptions are printed, and the case then continues to
	 * its closing steps.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String returnStr;
			switch (msg.what) {
			// Initial load: a non-empty users array gets a fresh adapter, which later cases then
			// use through the field. An empty or missing array leaves the current adapter.
			case 1:
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap;
					dataMap = JsonTool.parseJson(returnStr);
					String status = String.valueOf(dataMap.get("status"));
					String msgStr = String.valueOf(dataMap.get("msg"));
					personData = (List<Map<String, Object>>) dataMap
							.get("users");
					if (personData != null && !personData.isEmpty()) {
						adapter = new AddNearbyPeopleAdapter(
								AddContactsNearbyPeople.this, personData,
								AddContactsNearbyPeople.this);
						lv.setAdapter(adapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap;
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					personData = (List<Map<String, Object>>) dataMap
							.get("users");
					if (personData != null && !personData.isEmpty()) {
						// A refresh replaces the rows with a copy of page 0. onRefreshComplete
						// runs even when parsing fails, so the pull indicator is cleared.
						adapter.aList = new ArrayList<Map<String, Object>>(
								personData);
						lv.setAdapter(adapter);
					}
				} catch (Exception e) {
					e.printStackTrace();

				}

				lv.onRefreshComplete();

				break;

			case 3:
				// Cleared before parsing, so a failed or empty reply still lets the next load-more
				// start.
				loadingMore = false;
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap;
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					personData = (List<Map<String, Object>>) dataMap
							.get("users");
					if (personData != null && !personData.isEmpty()) {
						// Only one load-more runs at a time, so each page is appended once.
						adapter.aList.addAll(personData);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();

				}

				lv.onRefreshComplete();

				break;

			case 4:
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap;
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String msgStr = (String) dataMap.get("msg");
					// On success the list is fetched again from page 0 before the confirmation
					// shows.
					if (status.equals("1")) {
						postGetArounds();
						disPlay("成功关注");
					} else {
						disPlay(msgStr);
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Id of the user last tapped or followed. It is set on the main thread before postattention or
	 * the profile screen reads it.
	 */
	String Userid;

	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_add_nearby_people);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Without stored coordinates, the fixed fallback strings are sent as lat and lng.
		lat = sp.getString("LAT", "30.562763");
		lng = sp.getString("LNG", "104.186176");
		uid = sp.getString("UID", "");
		inflater = LayoutInflater.from(AddContactsNearbyPeople.this);
		llback = (LinearLayout) findViewById(R.id.nearby_people_ll_back);
		llback.setOnClickListener(this);
		lv = (PullToRefreshListView) findViewById(R.id.nearby_people_list1);
		adapter = new AddNearbyPeopleAdapter(this, personData, this);
		lv.setAdapter(adapter);
		// Enables both pull directions, installs the refresh listener and sets the adapter again.
		initPullToRefreshListView(lv, adapter);
		// The first request goes out after the adapter exists, since its reply may replace that
		// adapter.
		postGetArounds();
		// Reaching the last row triggers load-more in the same way as a pull-up, and the
		// loadingMore flag keeps the two from overlapping.
		lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				moreData();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions include the header row that the pull-to-refresh list places above the
				// items, so one is subtracted to index the adapter rows.
				Map<String, Object> map = adapter.aList.get(position - 1);
				Userid = (String) map.get("Userid");
				Bundle bundle = new Bundle();
				bundle.putString("USER_ID", Userid);
				openActivity(UserInformation.class, bundle);

			}
		});
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.nearby_people_ll_back:
			backActivity();
			break;
		}

	}

	// 获取附近的人
	private void postGetArounds() {

		// Requests page 0 with the current filters. The reply, or an empty string on failure,
		// arrives as what 1.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "GetArounds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("sexType", sex);
				params.put("online", online);
				params.put("CityId", cityId);
				params.put("Page", "0");
				params.put("Limit", String.valueOf(pagesize));
				params.put("marks", marks);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,
							AddContactsNearbyPeople.this);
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
	 * Sends the same request as postGetArounds but reports it as what 2, so the handler swaps rows
	 * into the existing adapter and ends the refresh animation.
	 */
	private void refreshData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "GetArounds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("sexType", sex);
				params.put("online", online);
				params.put("CityId", cityId);
				params.put("Page", "0");
				params.put("Limit", String.valueOf(pagesize));
				params.put("marks", marks);

				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,
							AddContactsNearbyPeople.this);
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
		// A second trigger while a load is running is ignored.
		if (loadingMore) {
			return;
		}
		loadingMore = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "GetArounds";
				String returnStr = "";
				int count = adapter.aList.size();
				// 获取添加的页数未知（加载时用）
				int pageadd = count / pagesize;
				// The page number is the count of full pages already shown. For example, 40 rows
				// gives page 2 and a request is sent. With 45 rows the remainder is 5, so no
				// request is sent and an empty reply is posted, which still clears loadingMore in
				// case 3.
				if (count % pagesize == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("lat", lat);
					params.put("lng", lng);
					params.put("sexType", sex);
					params.put("online", online);
					params.put("CityId", cityId);
					params.put("Page", String.valueOf(pageadd));
					params.put("Limit", String.valueOf(pagesize));
					params.put("marks", marks);

					try {
						returnStr = HttpPostMethod.sendPost(urlPath, params,
								AddContactsNearbyPeople.this);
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

	private void postattention() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "attention";
				String returnStr = "";
				HashMap<String, String> map = new HashMap<String, String>();
				// touid：要关注的用户id
				map.put("touid", Userid + "");
				map.put("isblack", "0");
				try {
					// ConfigMap is given the current uid. If it throws, the map holding only touid
					// and isblack is sent.
					map = EasyToolForMap.ConfigMap(map, true, uid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, map,
							AddContactsNearbyPeople.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// 刷新加载数据
	class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;

		}

		/**
		 * Pull-down stamps the current date and time as the last-updated label, then reloads page
		 * 0.
		 */
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(
					getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// 刷新加载最新数据
			refreshData();
		}

		/**
		 * Pull-up shares the load-more path, so the loadingMore guard applies here too.
		 */
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			String label = DateUtils.formatDateTime(
					getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// 添加更多加载的数据
			moreData();
		}

	}

	// 初始化pulllist
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			AddNearbyPeopleAdapter adapter) {
		// BOTH enables pull-down refresh at the top and pull-up loading at the bottom.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		// 刷新加载
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}

	@Override
	public void click(View v) {
		// The adapter's callback passes the tapped view, whose tag holds the row index as text.
		// That row's Userid becomes the follow target.
		String tag = v.getTag().toString();
		// 获取关注对象Userid
		Userid = (String) adapter.aList.get(Integer.parseInt(tag)).get(
				"Userid");
		postattention();

	}
}
