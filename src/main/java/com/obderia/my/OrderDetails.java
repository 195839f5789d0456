/*
 * Shows the user's balance figures and a paged list of cash records fetched from the server, with
 * a withdraw button whose action depends on the stored identity state. Each request runs on its
 * own thread and posts the raw reply to the shared handler, tagged 1 to 4, so parsing and view
 * updates happen on the thread that created the handler. Setup calls getYB first. Only a balance
 * reply with status "1" goes on to getData, so the list is not loaded when that reply fails.
 * Pull-down reloads from the first record and pull-up appends the next page, both from the same
 * list endpoint.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class OrderDetails extends BaseActivity {

	private LinearLayout llNodata;
	private TextView tvYB1,tvYB2,tvYesterDay;
	private Button btWD;
	private PullToRefreshListView lv;
	private OrderDetailsAdapter adapter;
	/**
	 * Every handler case reassigns this to the latest parsed records, so it holds only the last
	 * reply. The rows on screen live in adapter.mList.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private Context mContext = null;
	private SharedPreferences sp;

	/**
	 * page is not changed anywhere in this class, so the first load and every pull-down send skip
	 * 0. Pull-up computes its own offset from the rows already shown.
	 */
	int page = 0,pagesize = 20;
	/**
	 * cashType goes out unchanged as cashtype on every list request. identityState is read once at
	 * setup, so a later change to the preference is not seen by the button on this instance.
	 */
	String uid = "",cashType="1",yb1 = "",yb2 = "",identityState;
	
	@Override
	protected void findViewById() {
		setContentView(R.layout.order_details_page);	
		// Missing UID or identityState preferences read as empty strings. That sends an empty uid
		// and routes the withdraw button to RealName.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		mContext = this;
		identityState = sp.getString("identityState", "");
		tvYB1 = (TextView) findViewById(R.id.odp_tv_yb1);
		tvYB2 = (TextView) findViewById(R.id.odp_tv_yb2);	
		tvYesterDay = (TextView) findViewById(R.id.odp_tv_yesterday);
		btWD = (Button) findViewById(R.id.odp_bt_withdrawal);
		llNodata = (LinearLayout) findViewById(R.id.odp_ll_data);
		lv = (PullToRefreshListView) findViewById(R.id.odp_pull_to_refresh_listview);
		// The adapter starts on the still-empty list. initPullToRefreshListView also calls
		// setAdapter with the same adapter, so the call after it repeats that binding.
		adapter = new OrderDetailsAdapter(mContext, list);
		initPullToRefreshListView(lv, adapter);

		lv.setAdapter(adapter);
		getYB();
		btWD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "0" and "1" give the same pending-review message, "2" opens withdrawal, "3"
				// reports rejection, and any other value, including empty, opens real-name
				// verification.
				if (identityState.equals("0")) {
					disPlay("正在审核中，审核通过才可以提现");
				} else if (identityState.equals("1")){
					disPlay("正在审核中，审核通过才可以提现");						
				} else if (identityState.equals("2")) {
					openActivity(WithdrawalFemale.class);					
				} else if (identityState.equals("3")){
					disPlay("认证未通过");							
				} else {
					openActivity(RealName.class);
				}
			}
		});	
	}
	
	
	/**
	 * Fetches the balance summary for uid. Its reply is handled as case 4, which then starts the
	 * list load.
	 */
	private void getYB() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetCashs";

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("uid", uid);

				String returnStr = "";

				// If the post throws, returnStr stays empty and is still posted, so the handler
				// runs once for every request.
				try {
					returnStr = HttpPostMethod.sendPost(url, map, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = handler.obtainMessage();

				msg.obj = returnStr;

				msg.what = 4;

				msg.sendToTarget();
			}
		}).start();
	}
	

	/**
	 * Loads the first page for the initial display. Case 1 replaces the adapter with one built on
	 * the new records.
	 */
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("uid", uid);

				map.put("cashtype", cashType);

				map.put("skip", String.valueOf(page));

				map.put("limit", String.valueOf(pagesize));

				String url = BasicString.baseUrl2 + "GetPayConsume";

				String returnStr = "";

				try {
					returnStr = HttpPostMethod.sendPost(url, map, mContext);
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
	 * Sends the same request as getData but tags it 2. That handler case ignores status and always
	 * ends the pull indicator.
	 */
	private void refreshData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("uid", uid);

				map.put("cashtype", cashType);

				map.put("skip", String.valueOf(page));

				map.put("limit", String.valueOf(pagesize));
				
				String url = BasicString.baseUrl2 + "GetPayConsume";

				String returnStr = "";

				try {
					returnStr = HttpPostMethod.sendPost(url, map, mContext);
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

				// The offset is the number of rows already shown. With 20 rows displayed it sends
				// skip 20 and limit 20, which asks for the next page.
				int pageadd = adapter.mList.size();

				String returnStr = "";

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("uid", uid);

				map.put("cashtype", cashType);

				map.put("skip", String.valueOf(pageadd));
				
				map.put("limit", String.valueOf(pagesize));

				String url = BasicString.baseUrl2 + "GetPayConsume";

				try {
					returnStr = HttpPostMethod.sendPost(url, map, mContext);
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
	 * Created as a field while the activity is built, so it runs on the main looper and
	 * handleMessage can update views directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				String status = "";
				String error = "";
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					status = String.valueOf(dataMap.get("status"));
					list = (List<Map<String, Object>>) dataMap.get("records");
					error = String.valueOf(dataMap.get("msg"));

					if (status.equals("1")) {
						if (list.size() > 0) {
							adapter = new OrderDetailsAdapter(mContext, list);
							lv.setAdapter(adapter);
						} else {
							// An empty first page swaps the list for the no-data layout.
							llNodata.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						}
					} else {
						// Any status other than "1" shows the server's msg text unchanged.
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:
				String returnStr2 = msg.obj.toString();
				String status2 = "";
				String error2 = "";
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr2);
					status2 = String.valueOf(dataMap.get("status"));
					list = (List<Map<String, Object>>) dataMap.get("records");
					error2 = String.valueOf(dataMap.get("msg"));

					// Unlike case 1, status is not checked here. Any non-empty records value
					// refills the list, and a missing or empty one shows the no-data layout.
					if (list == null || list.isEmpty()) {
						llNodata.setVisibility(View.VISIBLE);
						lv.setVisibility(View.GONE);
					} else {
						adapter = new OrderDetailsAdapter(mContext, list);
						lv.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed after the try so the pull indicator stops even when the reply cannot be
				// parsed.
				lv.onRefreshComplete();
				break;
			case 3:
				String returnStr3 = msg.obj.toString();
				String records3 = "";
				String error3 = "";
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr3);
					records3 = String.valueOf(dataMap.get("records"));
					// Reads the next rows from the "data" key and appends them to adapter.mList,
					// keeping earlier pages. Nothing is added when the key is missing or empty.
					list = (List<Map<String, Object>>) dataMap.get("data");
					error3 = String.valueOf(dataMap.get("msg"));
					if (list != null && !list.isEmpty()) {
						adapter.mList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lv.onRefreshComplete();
				break;
			case 4:
				String returnStr4 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr4);
					// status, msg, gem, cash and last are cast straight to String. Another type, a
					// missing status or a non-numeric amount throws, and the empty catch below
					// drops the reply, leaving the labels unset and the list unloaded.
					String statusif = (String) dataMap.get("status");
					String error4 = (String) dataMap.get("msg");
					if (statusif.equals("1")) {
						yb1 = (String) dataMap.get("gem");
						yb2 = (String) dataMap.get("cash");
						String yesterdayMoney = (String) dataMap.get("last");
						// gem shows 0 when the reply holds the text "null" or an empty string.
						if(yb1.equals("null")||yb1.length()<=0){
							tvYB1.setText("0");
						}else{
							tvYB1.setText(yb1);			
						}
						// cash shows "¥ 0" when it is missing, "null" or empty. Negative and
						// positive amounts both get the same prefix, so "-5" shows "¥ -5".
						if(yb2 == null || yb2.equals("null") || yb2.length()<=0){
							tvYB2.setText("¥ " + "0");	
						} else if(Double.parseDouble(yb2)<0){
							tvYB2.setText("¥ " + yb2);	
						} else {
							tvYB2.setText("¥ " + yb2);	
						}
						// Yesterday's amount falls back to 0 when it is missing, empty, "null" or
						// negative: "-3.5" shows 0 and "12" shows 12.
						if(yesterdayMoney == null || yesterdayMoney.equals("null") || yesterdayMoney.length()<=0 || Double.parseDouble(yesterdayMoney)<0){
							tvYesterDay.setText("0");	
						} else {
							tvYesterDay.setText(yesterdayMoney);	
						}				
						// The list request starts only here, after the balance labels are filled
						// from a status "1" reply.
						getData();
					} else{
						disPlay(error4);
					}
				} catch (Exception e2) {
					
				}
				break;
			}
		}
	};
	
	private void initPullToRefreshListView(
			PullToRefreshListView pullToRefreshListView,
			OrderDetailsAdapter adapter) {

		// BOTH enables pull-down, which reloads from the start, and pull-up, which appends the
		// next page. The listener below routes each gesture.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshListView.setOnRefreshListener(new MyOnRefreshListener2(
				pullToRefreshListView));
		pullToRefreshListView.setAdapter(adapter);
	}

	/**
	 * Maps the two pull gestures to refreshData and moreData. Each first stamps the current time
	 * as the last-updated label.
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

			// Formats the current time in the device locale, with both date and time abbreviated.
			String time = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			// LastRefreshTime
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(time);

			// Do work to refresh the list here.
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			String time = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(time);

			// Load the next page
			moreData();
		}
	}
		
}
