/*
 * Shows the signed-in user's meeting orders in a pull-to-refresh list and lets the user act on
 * each one. The user id comes from the "userInfo" preferences. Every request runs on its own
 * thread and posts the raw response to the shared handler. The message code decides how the
 * adapter's rows change: they are replaced on the initial load or a pull-down, and appended on a
 * pull-up. A successful MeetSure post reloads the list. So do returning from the detail screen
 * opened for a result, confirming a comment, and the "signala.push.notic" broadcast, whose
 * receiver is unregistered in onDestroy.
 */
package com.obderia.my;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.zalbetix.activity.YueOrderInformActivity;
import com.zalbetix.view.DialogComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutMe extends BaseActivity {
	private PullToRefreshListView lv;
	private AboutApdater adapter;
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SharedPreferences sp;
	private int pageSize = 0;
	private int limit = 20;
	private String uid = "";
	private Context mContext = null;
	/**
	 * Message code for a MeetSure result; it is distinct from codes 1 to 3, which the list loads
	 * use.
	 */
	private final int MEET_SURE = 4;
	CommandReceiver cmdReceiver;
	/**
	 * Order type sent with every list request from this screen, so all loads and reloads here ask
	 * for type "1".
	 */
	private final String FETCH_DATA_TYPE = "1";

	@Override
	protected void findViewById() {
		setContentView(R.layout.pull_to_refresh);
		mContext = this;
		sp = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Gives an empty string when no user is stored; requests are still sent with that value.
		uid = sp.getString("UID", "");
		lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// The handler assigns a new copy of each full page to adapter.aList instead of changing
		// this field's list.
		adapter = new AboutApdater(AboutMe.this, list, 2);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		AboutApdater.IAboutBtnListen abListen = new AboutApdater.IAboutBtnListen() {
			@Override
			public void clickListen(int status, int remarkStatus,
					String orderId, String endTime) {
				// 点击底部选择按钮
				Bundle bundle = new Bundle();
				// Handles the bottom button by order status. Status 0 opens the detail screen with
				// request code 1, which reloads the list in onActivityResult. Statuses 1 and 2
				// both post a MeetSure for the order, status 4 opens the comment dialog only when
				// remarkStatus is 1, and any other status does nothing.
				switch (status) {
				case 0:// 点击取消或是点击修改

					bundle.putString("orderId", orderId);
					bundle.putString("orderStatus", status + "");
					openReturnActivity(YueOrderInformActivity.class, bundle, 1);
					break;
				case 1:
					meetSure(orderId);
					break;
				case 2:

					meetSure(orderId);
					break;
				case 4:// 评价状态

					if (remarkStatus == 1)
						commentDialog(orderId);

					break;
				default:

					break;
				}
			}

			@Override
			public void clickInfo(int status, int remarkStatus,
					String orderId, String endTime) {
				Bundle bundle = new Bundle();
				bundle.putString("orderId", orderId);
				bundle.putString("orderStatus", status + ""); // 更改详情页顶部按钮数据
				// Tapping the row body opens the same detail screen with type "-1"; unlike status
				// 0 it is opened without a request code.
				bundle.putString("type", "-1");
				openActivity(YueOrderInformActivity.class, bundle);
			}
		};

		adapter.setListen(abListen);

		// Starts the first load, which comes back as code 1, then listens for push broadcasts that
		// run the same load.
		getData(FETCH_DATA_TYPE);
		getCommandReceiver();
	}

	/**
	 * 加载Server数据
	 *
	 * @param orderType
	 */
	private void getData(final String orderType) {
		// Always asks for the first 20 orders (skip 0), so a reload drops any pages added by
		// pull-up. When the post throws, the empty string is still posted, so the handler gets one
		// message for each request.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("type", orderType);
				params.put("skip", "0");
				params.put("limit", "20");
				String url = BasicString.baseUrl2 + "MeetOrders";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							AboutMe.this);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = handler.obtainMessage(); // 用来携带信息
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		});
		thread.start();
	}

	/**
	 * Built with no looper argument, so it binds to the thread that constructs the activity and
	 * handles every response there. Each case parses the body with JsonTool and treats status "1"
	 * as success. Any other status shows the server's msg as a toast, and a parse or cast failure
	 * is only printed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					if (((String) dataMap.get("status")).equals("1")) {
						orderList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						// The clone gives the adapter its own ArrayList, so a later addAll on
						// adapter.aList leaves orderList as it was parsed.
						adapter.aList = (List<Map<String, Object>>) orderList
								.clone();
						adapter.notifyDataSetChanged();

					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// 下拉刷新
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					if (((String) dataMap.get("status")).equals("1")) {
						orderList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						adapter.aList = (List<Map<String, Object>>) orderList
								.clone();
						adapter.notifyDataSetChanged();
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sits outside the try so the pull indicator ends after both success and failure.
				lv.onRefreshComplete();
				break;
			case 3:
				// 上拉加载

				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					if (((String) dataMap.get("status")).equals("1")) {
						orderList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						// Appends the next page. For example, 20 rows plus a 20-row page gives 40,
						// so the next pull-up asks with skip 40.
						adapter.aList.addAll(orderList);
						adapter.notifyDataSetChanged();
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lv.onRefreshComplete();
				break;
			case MEET_SURE:
				// 确认结束或拒绝的返回结果
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					if (((String) dataMap.get("status")).equals("1")) {
						Toast.makeText(mContext, "操作完成！", Toast.LENGTH_LONG)
								.show();

						// On success the list reloads from the first page to show the order's new
						// state.
						getData(FETCH_DATA_TYPE);
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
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
	 * 下拉刷新
	 *
	 * @param orderType
	 */
	public void refreshData(final String orderType) {
		// Sends the same request as getData but posts code 2, whose handler also ends the
		// pull-down indicator. An exception from the post is not printed here, and an empty body
		// is posted.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("type", orderType);
				params.put("skip", "0");// 初始加载的数量
				params.put("limit", "20"); // 加载的数量
				String url = BasicString.baseUrl2 + "MeetOrders";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							AboutMe.this);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage(); // 用来携带信息
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		});
		thread.start();
	}

	/**
	 * 上拉加载
	 *
	 * @param orderType
	 */
	public void moreData(final String orderType) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String returnStr = "";
				// Asks for the next page only when the loaded count is a whole multiple of 20.
				// With 40 rows, skip is 40. With 35 rows, the last page was short, so no request
				// is made and an empty body is still posted as code 3, which ends the indicator.
				// With 0 rows, 0 % 20 is 0, so it asks from skip 0.
				int size = adapter.aList.size();
				int pages = size / 20;
				if (size % 20 == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("type", orderType);
					params.put("skip", size + "");// 加载更多的时候 需要加上已经load过的数量
					params.put("limit", "20"); // 加载的数量
					String url = BasicString.baseUrl2 + "MeetOrders";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,
								AboutMe.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage(); // 用来携带信息
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}

		});
		thread.start();
	}

	// 下拉刷新 上拉加载
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			AboutApdater adapter) {
		// BOTH enables pull-down and pull-up; the listener sends them to refreshData and moreData.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);

	}

	/**
	 * Stamps the pull header with the current date and time before it starts the matching load.
	 */
	class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// 显示最后更新的时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// 下拉刷新
			refreshData(FETCH_DATA_TYPE);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// 显示最后更新的时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// 上拉加载
			moreData(FETCH_DATA_TYPE);
		}

	}

	// 点击确定 结束 或是 拒绝
	private void meetSure(final String orderId) {
		// Passes the parameters through EasyToolForMap.ConfigMap with uid before posting; if that
		// throws, the map is sent as it was built. The result comes back as MEET_SURE.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				String url = BasicString.baseUrl2 + "MeetSure";

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("RecordId", orderId);
				String returnStr = "";
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage(); // 用来携带信息
				msg.what = MEET_SURE;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		});
		thread.start();
	}

	/**
	 * 点评弹框 写评论弹窗
	 */
	private void commentDialog(String recordId) {
		// Attaches the listener after show(). On confirm, the dialog closes and the list reloads.
		final Dialog dialog = new DialogComment(mContext, uid, recordId,
				R.style.MyDialog2);
		dialog.show();
		DialogComment.ICommentDialogListen commentListen = new DialogComment.ICommentDialogListen() {

			public void sureListen(String operStatus) {
				dialog.dismiss();
				getData(FETCH_DATA_TYPE);
			}
		};

		DialogComment c_dialog = (DialogComment) dialog;
		c_dialog.setDoSListen(commentListen);

	}

	/**
	 * Holds the most recently parsed page; each successful handler case overwrites it.
	 */
	private ArrayList<HashMap<String, Object>> orderList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one used to open the detail screen from status 0, so returning
		// from that screen reloads the list whatever the result code.
		switch (requestCode) {
		case 1:

			getData(FETCH_DATA_TYPE);
			break;
		default:
			break;
		}
	}

	private void getCommandReceiver() {

		// onDestroy unregisters this same instance, so each registration here is matched there.
		cmdReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("signala.push.notic");
		registerReceiver(cmdReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(cmdReceiver);
		super.onDestroy();
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The action is checked again here, though the filter admits only this one action.
			if (intent.getAction().equals("signala.push.notic")) {
				getData(FETCH_DATA_TYPE);
			}
		}
	}

}
