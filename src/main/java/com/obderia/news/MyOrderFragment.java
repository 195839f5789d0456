/*
 * Shows the current user's appointment orders in a pull-to-refresh list and lets the user act on
 * each row. Every server call runs on a new background thread that posts its raw reply string to
 * the shared handler. The message code picks the path: 1 for the first load, 2 for pull-down
 * refresh, 3 for loading more, and 4 for a meet confirmation. The handler parses the JSON reply on
 * the handler's thread and replaces or appends the adapter's rows. Row buttons are routed by order
 * status, and by whether the row's user id is the current user's, to a detail screen, a
 * confirmation request or a comment dialog. Confirmations, submitted comments and push broadcasts
 * all end in a fresh first load.
 */
package com.obderia.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.umeng.analytics.MobclickAgent;
import com.zalbetix.activity.YueOrderInformActivity;
import com.zalbetix.view.DialogComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**消息我的预约列表*/
public class MyOrderFragment extends Fragment{
	private View view;
	private MessageAdapter adapter;
	private PullToRefreshListView lv;
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private LinearLayout llNodata;
	
	private SharedPreferences sp;
	private int pageSize = 0;
	private int limit = 20;
	/**
	 * Both ids are read from the userInfo preferences in onCreateView and are empty strings when
	 * absent. uid goes into every request. ownUserId is compared with each row's user id to tell
	 * the user's own orders from other people's.
	 */
	private String uid = "";
	private String ownUserId="";
	
	Context mContext=null;
	
	/**
	 * Handler code for the meet confirmation reply; it must stay distinct from 1, 2 and 3, which
	 * the list loads use.
	 */
	private final int MEET_SURE=4;//确认见面
	/**
	 * Sent as the type parameter of every list request in this fragment, so first load, refresh
	 * and paging all fetch the same kind of order.
	 */
	private final String FETCH_DATA_TYPE="2";
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_order_list, null);
		mContext=getActivity();
		
		sp=getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		uid=sp.getString("UID", "");
		ownUserId=sp.getString("OWN_USER_ID", "");
		// Copies the own user id into the static field, where any code reading BasicString.user_id
		// sees the user loaded here.
		BasicString.user_id=ownUserId;
		
		llNodata=(LinearLayout)view.findViewById(R.id.mol_ll_no_new);
		lv = (PullToRefreshListView) view.findViewById(R.id.mol_pull_to_refresh_listview);
		// The adapter starts with the empty list; rows only arrive when a handler case assigns or
		// extends adapter.aList.
		adapter = new MessageAdapter(getActivity(), list,ownUserId);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		// The first page is fetched in the background; the rows are shown when handler case 1
		// runs.
		getData(FETCH_DATA_TYPE);
		
		// The receiver is registered on the host activity and is unregistered in onDestroyView,
		// so it calls getData only while this view exists.
		getCommandReceiver();
		
		// clickListen handles a row's action button and clickInfo handles a tap on the row's
		// details; both receive the row's status, comment state, order id, owner id and end time.
		adapter.setListen(new MessageAdapter.IAboutBtnListen() {
			@Override
			public void clickListen(int status,int remarkStatus,String orderId,String Meet_UserId,String endTime) {
				Bundle bundle=new Bundle();
				Intent intent = new Intent();
				// The action depends on status and ownership. For example, status 2 on the user's
				// own row opens details, while status 2 on someone else's row sends a meet
				// confirmation.
				switch (status) {
				case 0:
					//非我发布的，点击查看详细信息
					if(!ownUserId.equals(Meet_UserId)){
						bundle.putString("orderId", orderId);
						bundle.putString("orderStatus", status+"");  
						intent.putExtras(bundle);
						intent.setClass(mContext, YueOrderInformActivity.class);
						mContext.startActivity(intent);
					}
					break;
				case 1:
					//确认见面
					if(ownUserId.equals(Meet_UserId)){
						// Status 1 sends the confirmation whether or not the row belongs to the
						// current user.
						meetSure(orderId);
					}
					else{
						meetSure(orderId);
					}
					break;
				case 2:	
					//我发布的，点击查看详细信息
					if(ownUserId.equals(Meet_UserId)){
						bundle.putString("orderId", orderId);
						bundle.putString("orderStatus", status+""); 
						intent.putExtras(bundle);
						intent.setClass(mContext, YueOrderInformActivity.class);
						mContext.startActivity(intent);
					}
					//非我发布的，确认见面
					else{
						meetSure(orderId);
					}
					break;
				case 3:
					//我发布的，确认见面
					if(ownUserId.equals(Meet_UserId)){
						meetSure(orderId);
					}
					break;
				case 4:
					//我发布的，未点评且已到结束时间时弹出点评框
					if(ownUserId.equals(Meet_UserId)){
						// On the user's own row, the dialog opens only if remarkStatus is 0 and
						// getNewTimeCz returns zero or less for the end time.
						if(remarkStatus==0){
							if(OfenMethod.getNewTimeCz(endTime)<=0){
								commentDialog(orderId);
							}
							
						}
					}
					//非我发布的，点评状态为1时弹出点评框
					else{
						if(remarkStatus==1){
							commentDialog(orderId);
						}
					}
				default:
					break;
				}
			}
			@Override
			public void clickInfo(int status, int remarkStatus, String orderId,
					String Meet_UserId,String endTime) {
				Bundle bundle=new Bundle();
				Intent intent = new Intent();
				bundle.putString("orderId", orderId);
				bundle.putString("orderStatus", status+""); 
				// The type extra of -1 marks this entry; the button path starts the same screen
				// without a type extra.
				bundle.putString("type", "-1");
				intent.putExtras(bundle);
				intent.setClass(getActivity(), YueOrderInformActivity.class);
				startActivity(intent);
			}
		});
		
		return view;
	}
	
	/**
	 * 获取我的约定
	 */
	private void getData(final String orderType) {
		new Thread(new Runnable() {	
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("type", orderType);
				// Always asks for the first page: skip 0, at most 20 rows.
				params.put("skip", "0");
				params.put("limit", "20");
				String url=BasicString.baseUrl2 + "MeetOrders";
				String returnStr="";
				try {
					returnStr=HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Even when the request throws, the message is still sent with an empty string, so
				// the handler runs for every call.
				Message msg=handler.obtainMessage();
				msg.what=1;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData(final String orderType) {
		new Thread(new Runnable() {	
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("type", orderType);
				params.put("skip", "0");
				params.put("limit", "20");
				String url=BasicString.baseUrl2 + "MeetOrders";
				String returnStr="";
				try {
					returnStr=HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
				}
				Message msg=handler.obtainMessage();
				msg.what=2;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 更多数据
	 */
	public void moreData(final String orderType) {
		new Thread(new Runnable() {	
			@Override
			public void run() {
				String returnStr="";
				
				// The skip value is the number of rows already shown. With 40 rows, 40 % 20 is 0,
				// so the request skips 40. With 35 rows, no request is sent, and case 3 still runs
				// with an empty reply and ends the pull-up indicator.
				int size=adapter.aList.size();
				int pageCount=size/20;
				if(size%20==0){
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("type", orderType);
					params.put("skip", size+"");
					params.put("limit", "20");
					String url=BasicString.baseUrl2 + "MeetOrders";
					try {
						returnStr=HttpPostMethod.sendPost(url, params, getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg=handler.obtainMessage();
				msg.what=3;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	
	/**
	 * Runs each reply on the thread whose looper this handler was bound to when the fragment was
	 * constructed, so the views can be touched here. msg.what selects the list path or the
	 * confirmation path.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//获取数据
			case 1:
				try {
					String returnTime=msg.obj.toString();
					
					 HashMap<String, Object> dataMap=JsonTool.parseJson(returnTime);
					// A status of "1" means success, with rows under "data"; otherwise "msg" holds
					// text shown to the user. A missing key or bad cast lands in the catch.
					if(((String) dataMap.get("status")).equals("1")){
						orderList=(ArrayList<HashMap<String, Object>>)dataMap.get("data");
						if(!orderList.isEmpty()){
							// A clone is assigned so that orderList.clear() in cases 2 and 3
							// cannot empty the rows the adapter is showing.
							adapter.aList=(List<Map<String, Object>>)orderList.clone();
							adapter.notifyDataSetChanged();
							lv.setVisibility(View.VISIBLE);
							llNodata.setVisibility(View.GONE);
						}else{
							lv.setVisibility(View.GONE);
							llNodata.setVisibility(View.VISIBLE);
						}
					}else{
						// Case 1 hides the list on an empty or failed result; a later load that
						// brings rows shows it again and hides the empty view.
						lv.setVisibility(View.GONE);
						llNodata.setVisibility(View.VISIBLE);
						
						String mg=(String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			//刷新
			case 2:
				try {
					orderList.clear();
					String returnTime=msg.obj.toString();
					
					 HashMap<String, Object> dataMap=JsonTool.parseJson(returnTime);
					if(((String) dataMap.get("status")).equals("1")){
						orderList=(ArrayList<HashMap<String, Object>>)dataMap.get("data");
						if(!orderList.isEmpty()){
							adapter.aList=(List<Map<String, Object>>)orderList.clone();
							adapter.notifyDataSetChanged();
							llNodata.setVisibility(View.GONE);
						}else{
							llNodata.setVisibility(View.VISIBLE);
						}
					}else{
						llNodata.setVisibility(View.VISIBLE);
						
						String mg=(String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called outside the try so that the pull indicator stops even when parsing fails.
				lv.onRefreshComplete();
				break;
			//更多
			case 3:
				try {
					orderList.clear();
					String returnTime=msg.obj.toString();
					
					 HashMap<String, Object> dataMap=JsonTool.parseJson(returnTime);
					if(((String) dataMap.get("status")).equals("1")){
						orderList=(ArrayList<HashMap<String, Object>>)dataMap.get("data");
						// Appends the new page to the current rows instead of replacing them.
						adapter.aList.addAll(orderList);
						adapter.notifyDataSetChanged();
					}else{
						String mg=(String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lv.onRefreshComplete();
				break;
			//确认见面
			case MEET_SURE:
				try {				
					String returnTime=msg.obj.toString();
					
					HashMap<String, Object> dataMap=JsonTool.parseJson(returnTime);
					if(((String) dataMap.get("status")).equals("1")){
						Toast.makeText(mContext, "操作完成！", Toast.LENGTH_LONG).show();
						// After a successful confirmation, the first page is reloaded so that row
						// statuses reflect the change.
						getData(FETCH_DATA_TYPE);
					}else{
						String mg=(String) dataMap.get("msg");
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
	
	private void initPullToRefreshListView(PullToRefreshListView rtflv,final MessageAdapter adapter) {
		// BOTH turns on pull-down, which runs refreshData, and pull-up, which runs moreData.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}

	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;
		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}
		
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Stamps the loading header with the current date and time before the request starts.
			String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData(FETCH_DATA_TYPE);
		}
	
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData(FETCH_DATA_TYPE);
		}
	}
	
	//确认见面操作
	private void meetSure(final String orderId){
		new Thread(new Runnable() {	
			@Override
			public void run() {
				
				String url=BasicString.baseUrl2 + "MeetSure";
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("RecordId", orderId);
				
				String returnStr="";
				try {
					// If ConfigMap throws, params keeps only the plain uid and RecordId entries
					// and the request is sent anyway.
					params=EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				try {
					returnStr=HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg=handler.obtainMessage();
				msg.what=MEET_SURE;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	private void commentDialog(String recordId){
		try {
			// The dialog is built on the parent of the host activity; any cast or creation error
			// is caught and no dialog shows.
			final Dialog dialog = new DialogComment(
					((Activity)mContext).getParent(),uid, recordId, R.style.MyDialog2);
			dialog.show();
			DialogComment.ICommentDialogListen commentListen = new DialogComment.ICommentDialogListen() {
				@Override
				public void sureListen(String operStatus) {
					dialog.dismiss();
					// Once the comment is confirmed, the dialog closes and the list reloads so
					// that the row's comment state updates.
					getData(FETCH_DATA_TYPE);
				}
			};
			((DialogComment) dialog).setDoSListen(commentListen);// 设置dialog的监听
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 当activity调用finish()时，开始的那个activity调用下面这个函数回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);			
	
		// Only request code 1 triggers a reload; other results are ignored.
		switch (requestCode) {
		case 1:
			getData(FETCH_DATA_TYPE);
			break;
		}
	}
	
	CommandReceiver cmdReceiver;
	/**
	 * 注册推送消息广播，收到后重新获取数据
	 */
	private void getCommandReceiver(){
		cmdReceiver=new CommandReceiver();
		IntentFilter filter=new IntentFilter();
		// The receiver listens only for this push action, and each match triggers a full
		// first-page reload.
		filter.addAction("signala.push.notic");
		getActivity().registerReceiver(cmdReceiver, filter);
	}
	
	private class CommandReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("signala.push.notic")){
				getData(FETCH_DATA_TYPE);
			}
		}
	}
	
	/**
	 * Holds the rows from the most recent parsed page; adapter rows are copied from it, not shared
	 * with it.
	 */
	private ArrayList<HashMap<String, Object>> orderList = new ArrayList<HashMap<String, Object>>();
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics onResume here and onPause below are called as a pair so that visit time is
		// measured for the host activity.
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The null check and the reset mean the receiver is unregistered at most once per
		// registration.
		if(cmdReceiver!=null){
			getActivity().unregisterReceiver(cmdReceiver);
			cmdReceiver=null;
		}
	}
	
}
