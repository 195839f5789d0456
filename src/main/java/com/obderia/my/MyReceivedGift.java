/*
 * Lists gifts fetched from the getgifts endpoint with Gifttype "0" in a pull-to-refresh list, and
 * lets the user delete a row, open the giver's profile or open the shop to send a gift back. Each
 * network call runs on a new worker thread and posts the raw response string to handler with a
 * what code: 1 initial load, 2 pull-down refresh, 3 load more, 4 return gift, 5 delete. handler
 * parses the reply and updates adapter.mList and the views. The row click listener copies the
 * tapped row's ids into the goodsId, userId and recordid fields, which deleteGift and goSend later
 * read from their worker threads.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.obderia.found.Shop;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.userinfo.UserInformation;
import com.obderia.variable.GftVariable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyReceivedGift extends BaseActivity {

	/**
	 * Serves as the setup hook: it sets the layout, reads UID and OWN_USER_ID from the userInfo
	 * preferences, builds the adapter and starts the first load. Missing preference keys yield
	 * empty strings. The ids must be read here because every request thread uses them.
	 */
	@Override
	protected void findViewById() {
		setContentView(R.layout.my_gift);
		// Sets the shared static flag to "1" for this screen; MySendGift sets it to "0".
		GftVariable.goSend = "1";
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");
		llNodata = (LinearLayout) findViewById(R.id.mg_ll_data);// 无数据显示的UI 
		lv = (PullToRefreshListView) findViewById(R.id.mg_pull_listview);
		// The adapter starts on the still-empty list field; each later load replaces adapter.mList
		// with a copy of the parsed page.
		adapter = new MyGiftAdapter(this, mListener,list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		getData();
	}
	
	/**
	 * 获取全部数据
	 */
	private void getData() {
		// Requests the page number held in page on a worker thread. A failed post leaves returnStr
		// empty, but the message with what 1 is still sent, so the handler always gets a reply.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("Gifttype", "0");
				params.put("uid", uid);
				params.put("userid", ownUserId);
				String url = BasicString.baseUrl2 + "getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, MyReceivedGift.this);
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
	 * 下拉刷新
	 */
	private void refreshData() {
		// Sends the same request as getData but tags the reply with what 2, so the handler also
		// ends the pull-down indicator.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				params.put("Gifttype", "0");
				params.put("uid", uid);
				params.put("userid", ownUserId);
				
				String url = BasicString.baseUrl2 + "getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, MyReceivedGift.this);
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
	 * 上拉加载
	 */
	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The next page is derived from the rows already shown, with pages counted from 0.
				// For example, 40 rows with pagesize 20 give pageadd 2, which is the third page.
				int len = adapter.mList.size();
				int pageadd = len / pagesize;
				String returnStr = "";
				// With 35 rows, 35 % 20 is 15, so the last page was short and no request is made.
				// The empty returnStr still reaches the handler, so onRefreshComplete runs.
				if (len % pagesize == 0) {// 如果礼品总数能整除每页显示的条数
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(pageadd));
					params.put("Gifttype", "0");
					params.put("uid", uid);
					params.put("userid", ownUserId);
					
					String url = BasicString.baseUrl2 + "getgifts";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,MyReceivedGift.this);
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
	
	/**
	 * 回赠
	 */
	protected void goSend() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				// goodsId and userId were set by mListener from the tapped row before this thread
				// started.
				params.put("goodsid", goodsId);
				params.put("goodsnum", "1");
				params.put("touid", userId);
				params.put("sendmsg", "");
				try {
					// If ConfigMap throws, the map built above is posted unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String url = BasicString.baseUrl2 + "sendgoods";

				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, MyReceivedGift.this);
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
	
	/**
	 * 删除礼品
	 */
	protected void deleteGift() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// recordid is the GiftId of the row last tapped in mListener.
				params.put("recordid", recordid);
				String url = BasicString.baseUrl2 + "DelGift";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, MyReceivedGift.this);
				} catch (Exception e) {
				}
				// An exception from the post is swallowed, so the handler receives an empty
				// string.
				Message msg = handler.obtainMessage();
				msg.what = 5;
				msg.obj = returnStr;
				msg.sendToTarget();
			}

		}).start();
	}

	String goodsId;
	String userId;
	/**
	 * The handler is created while the activity is constructed, so it is bound to that thread's
	 * looper. All view changes in handleMessage therefore run there rather than on the worker
	 * threads.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Initial load: a status of "1" replaces the shown rows with a copy of gifts. A parse
			// failure, a non-string status or a missing key ends in the empty catch and leaves the
			// screen as it was.
			case 1:
				try {
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					String status = (String) map.get("status");
					String err = (String) map.get("msg");
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) map.get("gifts");
						if (list != null && !list.isEmpty()) {
							llNodata.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}else{
							// An empty gifts list clears the rows and shows the no-data layout. A
							// null gifts list makes this copy throw, so control goes to the catch
							// instead.
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							llNodata.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						}
					} else {
						disPlay(err);
					}
				} catch (Exception e) {
				}
				break;
			// Pull-down refresh uses the same replacement as case 1. An empty result only swaps to
			// the no-data layout and does not clear adapter.mList.
			case 2:
				try {
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					String status = (String) map.get("status");
					String err = (String) map.get("msg");
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) map.get("gifts");
						if (list != null && !list.isEmpty()) { 			
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}else{
							llNodata.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						}
					} else {
						disPlay(err);
					}
				} catch (Exception e) {
				}
				// This call sits outside the try, so the refresh indicator is dismissed even when
				// the reply fails to parse.
				lv.onRefreshComplete();
				break;	
			case 3:
				try {
					// 把数据显示到界面上来
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					// String.valueOf turns a missing status into "null" instead of throwing, and
					// that value simply fails the equals check.
					String status = String.valueOf(map.get("status"));
					String err = String.valueOf(map.get("msg"));
					if (status.equals("1")) {
						// New rows are appended to the adapter's own copy; the list field keeps
						// only the latest page.
						list = (List<Map<String, Object>>) map.get("gifts");
						if (list != null && !list.isEmpty()) {
							// 添加到表单
							adapter.mList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e1) {
				}
				lv.onRefreshComplete();
				break;
			// Handles the reply from goSend by showing a fixed success text or the server's msg.
			case 4:
				try {
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					String status = String.valueOf(map.get("status"));
					String err = String.valueOf(map.get("msg"));
					if (status.equals("1")) {
						disPlay("回赠成功");
					} else {
						disPlay(err);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:// 删除
				try {
					HashMap<String, Object> map = JsonTool.parseJson(msg.obj.toString());
					String status = (String) map.get("status");
					String err = (String) map.get("msg");
					if (status.equals("1")) {
						disPlay("删除成功");
						// After a successful delete the rows are reloaded through getData, which
						// replaces them with the current page.
						getData();
					} else {
						disPlay(err);
					}
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	/**
	 * Holds the most recently parsed gifts page by reference, while adapter.mList holds copies.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Read by getData and refreshData; nothing in this class changes it, so they request page 0.
	 */
	int page = 0;
	/**
	 * Rows per server page, which moreData assumes when it derives the next page number.
	 */
	int pagesize = 20;
	private LinearLayout llNodata;
	private PullToRefreshListView lv;
	private MyGiftAdapter adapter;
	/**
	 * Looks up the tapped row in adapter.mList by position and stores its Userid, GoodsId and
	 * GiftId in fields before acting, so the request threads read that row's values.
	 */
	private MyGiftAdapter.MyClickListener mListener = new MyGiftAdapter.MyClickListener() {
		@Override
		public void myOnClick(int postion, View v) {
			Bundle bundle = new Bundle();
			Map<String, Object> map = adapter.mList.get(postion);
			userId=(String) map.get("Userid");
			goodsId=(String) map.get("GoodsId");
			recordid=(String) map.get("GiftId");
			String send_who = (String) map.get("Nickname");
			switch (v.getId()) {
			// Starts the DelGift request for this row; its reply arrives as handler code 5.
			case R.id.img_tv_delete:
				deleteGift();// 删除
				break;
			case R.id.img_ll_content:
				bundle.putString("USER_ID",userId);
				openActivity(UserInformation.class, bundle);
				break;
			// Opens Shop with TYPE "3" plus the sender's id and nickname, instead of calling
			// goSend directly.
			case R.id.img_tv_go_send:
				bundle.putString("USER_ID",userId);
				bundle.putString("TYPE", "3");
				bundle.putString("SEND_WHO", send_who);
				openActivity(Shop.class, bundle);
				break;
			}
		}
	};
	/**
	 * Mode.BOTH enables both gestures. Through MyOnRefreshListener2, pull-down calls refreshData
	 * and pull-up calls moreData.
	 */
	private void initPullToRefreshListView(PullToRefreshListView rtflv,MyGiftAdapter adapter) {
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;
		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Stamps the current date and time on the loading header before starting the request.
			String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}
	}
	public SharedPreferences sp;
	String uid;
	String ownUserId;
	String recordid;
}
