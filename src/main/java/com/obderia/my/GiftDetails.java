/*
 * Shows the user's balances and a paged list of income and expense records, with a withdrawal
 * button. Setup reads uid and identityState from the "userInfo" preferences, wires up the
 * pull-to-refresh list, then calls getYB. Each network call runs on its own thread and posts the
 * raw reply to the handler under a code: 1 for the first list load, 2 for a refresh, 3 for loading
 * more, and 4 for the balance. A successful balance reply is what calls getData, so the first page
 * of records loads only after the balance has loaded. Pulling down calls refreshData and pulling
 * up calls moreData, which skips as many records as are already shown.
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

/**
 * 收支明细
 */
public class GiftDetails extends BaseActivity {
	/**
	 * tvYB1 shows the "gem" value, tvYB2 shows "cash" prefixed with "¥ ", and tvYesterDay shows
	 * "last", all taken from the balance reply.
	 */
	private TextView tvYB1, tvYB2, tvYesterDay;
	private Button btWD;
	private LinearLayout llNodata;
	private PullToRefreshListView lv;
	private OrderDetailsAdapter adapter;
	private SharedPreferences sp;
	/**
	 * The adapter first wraps this empty list. Handler cases 1, 2 and 3 later overwrite the field
	 * with each parsed reply's list.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private Context mContext = null;
	/**
	 * Nothing shown here changes page, so getData and refreshData always ask for records starting
	 * at 0, while moreData computes its own offset.
	 */
	int page = 0;
	int pagesize = 20;
	String uid = "";
	/**
	 * Sent as "cashtype" on every list request and never changed in this class.
	 */
	String cashType = "0";
	String yb1 = "";
	String yb2 = "";
	String identityState;

	@Override
	protected void findViewById() {
		setContentView(R.layout.order_details_page);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// A missing UID gives "", which is then sent as uid on every request.
		uid = sp.getString("UID", "");
		mContext = this;
		identityState = sp.getString("identityState", "");
		tvYB1 = (TextView) findViewById(R.id.odp_tv_yb1);
		tvYB2 = (TextView) findViewById(R.id.odp_tv_yb2);
		tvYesterDay = (TextView) findViewById(R.id.odp_tv_yesterday);
		btWD = (Button) findViewById(R.id.odp_bt_withdrawal);
		llNodata = (LinearLayout) findViewById(R.id.odp_ll_data);
		lv = (PullToRefreshListView) findViewById(R.id.odp_pull_to_refresh_listview);
		adapter = new OrderDetailsAdapter(mContext, list);
		// initPullToRefreshListView also sets this same adapter, so the next line sets it a second
		// time.
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		// Starts the load chain: the balance reply (case 4) calls getData when its status is "1".
		getYB();
		btWD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// identityState comes from preferences with "" as the default, so it is never
				// null. "0" and "1" both show the under-review message, "2" opens
				// WithdrawalFemale, "3" shows the rejection message, and any other value,
				// including "", opens RealName.
				if (identityState.equals("0")) {
					disPlay("正在审核中，审核通过才可以提现");
				} else if (identityState.equals("1")) {
					disPlay("正在审核中，审核通过才可以提现");
				} else if (identityState.equals("2")) {
					openActivity(WithdrawalFemale.class);
				} else if (identityState.equals("3")) {
					disPlay("认证未通过");
				} else {
					openActivity(RealName.class);
				}
			}
		});
	}

	/**
	 * 获取余额
	 */
	private void getYB() {
		// The request runs off the UI thread. Its result reaches the field handler, which is
		// created when the activity is built, so the view updates in handleMessage run on that
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetCashs";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				String returnStr = "";
				// If sendPost throws, returnStr stays "", so the handler always receives a
				// non-null obj and tries to parse "".
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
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
	 * 获取收入数据
	 */
	private void getData() {
		// Loads the first page and replies with code 1.
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("cashtype", cashType);
				// With page 0 and pagesize 20, this asks for records 0 to 19.
				params.put("skip", String.valueOf(page));
				params.put("limit", String.valueOf(pagesize));
				String url = BasicString.baseUrl2 + "GetPayConsume";
				String returnStr = "";
				try {

					returnStr = HttpPostMethod.sendPost(url, params, mContext);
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
	 * 刷新数据
	 */
	private void refreshData() {
		// Sends the same request as getData but replies with code 2, so the handler also ends the
		// pull-down animation.
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("cashtype", cashType);
				params.put("skip", String.valueOf(page));
				params.put("limit", String.valueOf(pagesize));
				String url = BasicString.baseUrl2 + "GetPayConsume";
				String returnStr = "";
				try {

					returnStr = HttpPostMethod.sendPost(url, params, mContext);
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
	 * 加载更多
	 */
	private void moreData() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The offset is the number of rows already in the adapter. For example, with 20
				// rows shown the request is skip 20, limit 20, which asks for the next 20 records.
				int pageadd = adapter.mList.size();
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("cashtype", cashType);
				params.put("skip", String.valueOf(pageadd));
				params.put("limit", String.valueOf(pagesize));
				String url = BasicString.baseUrl2 + "GetPayConsume";

				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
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

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Each case parses msg.obj with JsonTool. A parse or cast exception is caught and
			// printed, so that message leaves the views unchanged.
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				try {

					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = String.valueOf(dataMap.get("status"));
					list = (List<Map<String, Object>>) dataMap.get("records");
					String error = String.valueOf(dataMap.get("msg"));
					if (status.equals("1")) {

						if (list.size() > 0) {
							// A new adapter is built around the parsed list instead of updating
							// the old one, so later appends in case 3 go into this list.
							adapter = new OrderDetailsAdapter(mContext, list);
							lv.setAdapter(adapter);
						} else {
							// When records are empty, the no-data layout replaces the list.
							llNodata.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						}
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				String returnStr2 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr2);
					String status = String.valueOf(dataMap.get("status"));
					list = (List<Map<String, Object>>) dataMap.get("records");
					String error = String.valueOf(dataMap.get("msg"));

					// Unlike case 1, this branch ignores status and shows records whenever the
					// list is non-null and non-empty.
					if (list != null && !list.isEmpty()) {

						adapter = new OrderDetailsAdapter(mContext, list);
						lv.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						llNodata.setVisibility(View.VISIBLE);
						lv.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// This sits outside the try, so the pull indicator stops even when parsing fails.
				lv.onRefreshComplete();
				break;
			case 3:
				String returnStr3 = msg.obj.toString();
				try {

					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr3);
					String status = String.valueOf(dataMap.get("records"));
					list = (List<Map<String, Object>>) dataMap.get("data");
					String error = String.valueOf(dataMap.get("msg"));

					if (list != null && !list.isEmpty()) {
						// Appends to the current adapter's backing list, so the new rows follow
						// the pages already shown. An empty or missing page changes nothing.
						adapter.mList.addAll(list);
						adapter.notifyDataSetChanged();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// This also sits outside the try, so a failed load-more still ends the pull-up
				// animation.
				lv.onRefreshComplete();
				break;
			case 4:
				String returnStr4 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr4);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					// The cast at 282 requires status to be a String. A non-string status, or a
					// missing gem, throws here, and the empty catch then skips everything,
					// including getData().
					if (status.equals("1")) {
						yb1 = (String) dataMap.get("gem");
						yb2 = (String) dataMap.get("cash");
						String yesterday = (String) dataMap.get("last");
						// A "gem" of the text "null" or an empty string shows "0".
						if (!yb1.equals("null") && yb1.length() > 0) {
							tvYB1.setText(yb1);
						} else {
							tvYB1.setText("0");
						}

						// The "null" and empty checks run before parseDouble, so a "null" or empty
						// cash falls back to "¥ 0".
						if (yb2 == null || yb2.equals("null") || yb2.length() == 0) {
							tvYB2.setText("¥ 0");
						} else if (Double.parseDouble(yb2) < 0) {
							tvYB2.setText("¥ " + yb2);
						} else {
							tvYB2.setText("¥ " + yb2);
						}

						// A missing, "null", empty or negative "last" shows "0". For example,
						// "-3.5" gives "0" and "12.0" is shown as is. The null and empty checks
						// come first, so parseDouble only runs on non-empty text.
						if (yesterday == null || yesterday.equals("null") || yesterday.length() == 0 || (Double.parseDouble(yesterday) < 0)) {
							tvYesterDay.setText("0");
						} else {
							tvYesterDay.setText(yesterday);
						}

						// The record list loads only after a balance reply with status "1". On any
						// other status, only the error message is shown.
						getData();
					} else {
						disPlay(error);
					}
				} catch (Exception e) {

				}
			}
		}
	};

	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			OrderDetailsAdapter adapter) {
		// BOTH turns on pull-down and pull-up, which reach onPullDownToRefresh and
		// onPullUpToRefresh.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));

		rtflv.setAdapter(adapter);
	}

	/**
	 * Connects the two pull gestures to refreshData and moreData. The stored mPtflv is not used by
	 * either callback, which use the refreshView they are given.
	 */
	class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {

		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			this.mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			/**
			 * 设置上次更新的时间标签.
			 */
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// The last-updated label shows the current date and time, abbreviated, and is set
			// before the request starts.
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();

		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			/**
			 * 设置上次更新的时间标签.
			 */
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Pulling up loads the next page, counted from the rows already shown.
			moreData();

		}
	}

}
