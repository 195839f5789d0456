/*
 * Shows the user's meet orders as a pull-to-refresh list, fetched page by page from the server's
 * MeetOrders endpoint. Each network call runs on a new worker thread and posts the raw reply to
 * the handler with a code (1 = first load, 2 = pull-down refresh, 3 = pull-up append, MEET_SURE =
 * confirm). The handler parses the JSON and then replaces or extends the adapter's aList. Adapter
 * button callbacks pick, from the order status and whether the user is the meet user, one of three
 * actions: open the order detail page, post MeetSure, or show a comment dialog. A successful
 * confirm or comment, a result with request code 1, and a push broadcast each reload the first
 * page.
 */
package com.obderia.news;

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

/**
 * 消息页
 */
public class Messages extends BaseActivity {

	private PullToRefreshListView lv;
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private MessageAdapter adapter;
	private SharedPreferences sp;
	private int pageSize = 0;
	private int limit = 20;
	private String uid = "";
	private String ownUserId ="";          //用户ID
	private Context mContext = null;
	/**
	 * Message code for MeetSure replies, kept apart from codes 1 to 3 used by the list-loading
	 * paths.
	 */
	private final int MEET_SURE = 4; 
	/**
	 * Sent as the "type" parameter on every MeetOrders request made from this screen.
	 */
	private final String FETCH_DATA_TYPE = "2";
	/**
	 * Holds the last parsed "data" array; the adapter receives a clone or a copy of its elements,
	 * never this list itself.
	 */
	private ArrayList<HashMap<String, Object>> orderList = new ArrayList<HashMap<String, Object>>();         //订单列表、变量
	/**
	 * Registered in getCommandReceiver and unregistered in onDestroy, so the two must stay paired.
	 */
	CommandReceiver cmdReceiver;

	@Override
	protected void findViewById() {
		setContentView(R.layout.public_pull_to_refresh);
		mContext = Messages.this;
		// Both ids fall back to an empty string when they are missing from the "userInfo"
		// preferences.
		sp = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID","");
		BasicString.user_id = ownUserId;
		lv = (PullToRefreshListView) this.findViewById(R.id.pull_to_refresh_listview);
		adapter = new MessageAdapter(Messages.this, list,ownUserId);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		// The action depends on status and on whether this user is the order's meet user. For
		// example, status 2 opens the detail page for the meet user but posts MeetSure for the
		// other party.
		adapter.setListen(new MessageAdapter.IAboutBtnListen() {
			@Override
			public void clickListen(int status, int remarkStatus,
					String orderId, String Meet_UserId, String endTime) {
				Bundle bundle = new Bundle();
				switch (status) {
				case 0:
					if(ownUserId.equals(Meet_UserId)){
						bundle.putString("orderId", orderId);
						bundle.putString("orderStatus", status+"");
						openActivity(YueOrderInformActivity.class, bundle);
					}
					break;
				// Status 1 posts MeetSure whichever side the user is on.
				case 1:
					if(ownUserId.equals(Meet_UserId)){
						meetSure(orderId);
					}else{
						meetSure(orderId);
					}
					break;
				case 2:
					if(ownUserId.equals(Meet_UserId)){
						bundle.putString("orderId", orderId);
						bundle.putString("orderStatus", status+"");
						openActivity(YueOrderInformActivity.class, bundle);
					}else{
						meetSure(orderId);
					}
					break;
				case 3:
					if(ownUserId.equals(Meet_UserId)){
						meetSure(orderId);
					}
					break;
				case 4:
					if(ownUserId.equals(Meet_UserId)){
						// The meet user may comment only while remarkStatus is 0, and the other
						// party only while it is 1.
						if(remarkStatus == 0){
							commentDialog( orderId);        //弹出评论框
						}
					}else{
						if(remarkStatus == 1){
							commentDialog( orderId);        //弹出评论框
						}
					}
					break;
				default:
					break;
				}

			}
			@Override
			public void clickInfo(int status, int remarkStatus, String orderId, String Meet_UserId, String endTime) {
				Bundle bundle = new Bundle();
				bundle.putString("orderId", orderId);
				bundle.putString("orderStatus", status+"");
				bundle.putString("type", "-1");   //标识从消息列表页过来
				openActivity(YueOrderInformActivity.class, bundle);
			}
		});
		// The first page arrives as message 1, which replaces the adapter's rows.
		getData(FETCH_DATA_TYPE);
		getCommandReceiver();    //广播
	}
	
	/**
	 * 订单列表
	 */
	private void getData(final String orderType) {
		// The request runs on a worker thread, and the reply goes back to the UI thread through
		// the handler. If the post throws, an empty string is still posted.
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String>  params = new HashMap<String, String> ();
				params.put("uid", uid);
				params.put("type", orderType);
				// Always requests the first page of 20 rows.
				params.put("skip", "0");
				params.put("limit", "20");
				String url = BasicString.baseUrl2 + "MeetOrders";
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
	 * 下拉刷新，更新数据
	 */
	public void refreshData(final String orderType) {
		// Sends the same request as getData, but uses code 2 so the handler also ends the
		// pull-down indicator. Exceptions here are swallowed without logging.
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String>  params = new HashMap<String, String> ();
				params.put("uid", uid);
				params.put("type", orderType);
				params.put("skip", "0");
				params.put("limit", "20");
				String url = BasicString.baseUrl2 + "MeetOrders";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,mContext);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 上拉刷新，添加数据 
	 */
	public void moreData(final String orderType) {
		new Thread(new Runnable() {
			public void run() {
				String returnStr = "";
				int listSize = adapter.aList.size();
				int i = listSize / 20;
				// Asks for more only when the row count is a whole number of pages. With 40 rows
				// it sends skip=40. With 35 rows it sends nothing, because the last page was
				// short. With 0 rows it requests from skip 0.
				if (listSize % 20 == 0) {
					HashMap<String, String>  params = new HashMap<String, String> ();
					params.put("uid", uid);
					params.put("type", orderType);
					params.put("skip", (listSize) + "");
					params.put("limit", "20");
					String url = BasicString.baseUrl2 + "MeetOrders";
					try {
						returnStr = HttpPostMethod.sendPost(url, params, Messages.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Posted even when no request was made, so that handler case 3 still calls
				// onRefreshComplete and the pull-up indicator stops.
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * 初始化下拉刷新列表
	 * @param rtflv
	 * @param adapter
	 */
	private void initPullToRefreshListView(PullToRefreshListView rtflv,MessageAdapter adapter) {
		// 设置刷新模式，刷新和加载都能
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置刷新事件
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		// 设置适配器
		rtflv.setAdapter(adapter);      
	}

	/**
	 * 上下拉刷新的回调，下拉刷新数据，上拉加载更多
	 */
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			this.mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {

			//刷新，更新数据操作
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL);
			// 更新时间标签
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// The reply is handled as message 2, which replaces the rows and ends the refresh
			// animation.
			refreshData(FETCH_DATA_TYPE);
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			//添加数据操作

			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL);
			// 更新时间标签
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// The reply is handled as message 3, which appends rows.
			moreData(FETCH_DATA_TYPE);
		}
	}
	

	/**
	 * 记录用户同意成局操作
	 * @param orderId   订单Id
	 */
	private void meetSure(final String orderId) {
		new Thread(new Runnable() {
			public void run() {
				String url = BasicString.baseUrl2 + "MeetSure";
				HashMap<String, String>  params = new HashMap<String, String> ();
				params.put("uid", uid);
				params.put("RecordId", orderId);
				String returnStr = "";
				try {
					// If ConfigMap throws, the unmodified uid/RecordId map is sent instead.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {}
				try {
					returnStr = HttpPostMethod.sendPost(url, params,mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				// On success, the handler reloads the first page to show the new status.
				msg.what = MEET_SURE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
		
	}
	
	/**
	 * 评论
	 * @param recordId
	 */
	private void commentDialog(String recordId) {
		final Dialog dialog = new DialogComment(mContext, uid, recordId, R.style.MyDialog2);
		dialog.show();
		// The dialog is already shown before this listener is attached through setDoSListen.
		DialogComment.ICommentDialogListen commentListen = new DialogComment.ICommentDialogListen() {
			@Override
			public void sureListen(String operStatus) {
				//评论成功，刷新列表
				dialog.dismiss();
				// After a successful comment, the first page is reloaded so the order's remark
				// state updates.
				getData(FETCH_DATA_TYPE);
			}
		};
		((DialogComment)dialog).setDoSListen(commentListen);
	}
	
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so
	 * handleMessage runs on the UI thread, where the adapter can be modified.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					// A missing status makes this comparison throw inside the try, so the failure
					// is only logged.
					if (status.equals("1")) {
						// The adapter gets a shallow clone of the list, so the later
						// orderList.clear() calls in cases 2 and 3 do not empty the rows on
						// screen.
						orderList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						//列表初始化
						adapter.aList = (List) orderList
								.clone();
						adapter.notifyDataSetChanged();
					} else {
						String mg = (String) dataMap.get("msg");            //直接返回用户信息
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// 刷新操作
				try {
					// Clears only the handler's own copy; the adapter keeps its clone until it is
					// reassigned below.
					orderList.clear();                                      //刷新需先清空
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					if (status.equals("1")) {
						orderList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						//列表初始化
						adapter.aList = (List) orderList
								.clone();
						adapter.notifyDataSetChanged();
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed outside the try, so the indicator stops even when parsing fails or the
				// reply is empty.
				lv.onRefreshComplete();
				break;
			case 3:
				// 更多操作
				try {
					orderList.clear();
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					if (status.equals("1")) {
						orderList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						//追加到列表
						adapter.aList.addAll(orderList);
						adapter.notifyDataSetChanged();
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Ends the pull-up indicator whether or not rows were added.
				lv.onRefreshComplete();
				break;
				
			case MEET_SURE:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					// On success, the first page is fetched again, and that reply is handled as
					// message 1.
					if (status.equals("1")) {
						Toast.makeText(mContext, "操作完成！", Toast.LENGTH_LONG).show();
						// 刷新数据
						Messages.this.getData(FETCH_DATA_TYPE);             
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
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A result with request code 1 reloads the first page; other request codes do nothing
		// here.
		case 1:
			getData(FETCH_DATA_TYPE);
			break;
		}
	}


	/**
	 * 开始注册广播命令接收者,监听
	 */
	private void getCommandReceiver() {
		// Registered at runtime for a single action, so it only receives broadcasts while this
		// activity exists.
		cmdReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("signala.push.notic");
		registerReceiver(cmdReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so the receiver does not outlive the activity.
		unregisterReceiver(cmdReceiver);
		super.onDestroy();
	}
	
	
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {

			// Runs on the UI thread; getData moves the network call to its own worker thread.
			if(intent.getAction().equals("signala.push.notic")){
				getData(FETCH_DATA_TYPE);
			}
		}

	}
}
