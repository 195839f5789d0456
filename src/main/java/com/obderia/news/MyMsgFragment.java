/*
 * Displays the signed-in user's system messages fetched from the server and lets the user open a
 * related screen or delete a message. onCreateView reads the user ids from the "userInfo"
 * preferences, binds an adapter over mList and starts the first fetch. Each network call runs on
 * its own thread and posts exactly one Message to handler, tagged with a result code and carrying
 * the raw response string. handler then parses that JSON on the thread that created it, and all
 * list and view changes happen there. A successful delete triggers a full reload, while tapping a
 * row marks it read and may open another screen.
 */
package com.obderia.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AddressBook;
import com.obderia.my.MyGiftTab;
import com.obderia.my.OrderDetailsTab;
import com.obderia.my.RealName;
import com.umeng.analytics.MobclickAgent;

import im.activity.BarChatActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMsgFragment extends Fragment {
	private View view;
	private ListView messageLv;
	private SharedPreferences sp;
	private Context mContext = null;
	private MessageSysemAdapter mAdatper;
	private String ownUserId = "";
	private String uid = "";
	private SharedPreferences preference;
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private LinearLayout llNodata;
	/**
	 * The same state value is sent with every fetch, both the initial one and the reload after a
	 * delete.
	 */
	private final String MSG_STATE = "2";

	/**
	 * These result codes route each worker thread's single posted response to its branch in
	 * handleMessage.
	 */
	private final int GET_MSG = 1;
	private final int DELETE_MSG = 2;
	private final int READ_MES = 3;

	/**
	 * The row is read from the adapter's aList rather than mList, so the position matches the
	 * snapshot the list view is showing.
	 */
	private MessageSysemAdapter.MyClickListener mListener = new MessageSysemAdapter.MyClickListener() {
		@Override
		public void myOnClick(int position, View v) {
			HashMap<String, Object> map = mAdatper.aList.get(position);
			final String SmsgId = (String) map.get("SmsgId");
			switch (v.getId()) {
			case R.id.iab_ll_content:
				// The read request is only started here, not awaited, so navigation happens
				// whether or not it succeeds.
				readMsg(SmsgId);
				String sysType = (String) map.get("SmsgState");
				// parseInt throws if SmsgState is not numeric. Types 1, 3, 5, 6 and 7 each open a
				// screen, with 6 and 7 sharing one. Types 2 and 4 open nothing but are still
				// marked read.
				int sysInt = Integer.parseInt(sysType);
				Intent intent = new Intent();
				switch (sysInt) {
				case 1:// 礼券
					intent.setClass(getActivity(), MyGiftTab.class);
					startActivity(intent);
					break;
				case 3://订单
					intent.setClass(getActivity(), OrderDetailsTab.class);
					startActivity(intent);
					break;
				case 5://地址
					intent.setClass(getActivity(), AddressBook.class);
					startActivity(intent);
					break;
				case 6:
					intent.setClass(getActivity(), RealName.class);
					startActivity(intent);
					break;
				case 7:
					intent.setClass(getActivity(), RealName.class);
					startActivity(intent);
					break;
				default:
					break;
				}
				break;
			case R.id.iab_ll_delete:
				// The row stays visible until the server confirms the deletion and the reload
				// completes.
				delMsg(SmsgId);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.message_im, null);
		mContext = getActivity();
		// Both ids are read once per view creation and fall back to empty strings when absent.
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");
		preference = getActivity().getSharedPreferences("messagesysem",
				Context.MODE_APPEND);
		messageLv = (ListView) view.findViewById(R.id.message_lv);
		llNodata = (LinearLayout) view.findViewById(R.id.mi_ll_no_new);
		mAdatper = new MessageSysemAdapter(mContext, mListener, mList,
				ownUserId);
		messageLv.setAdapter(mAdatper);
		// The adapter starts empty and is filled only when the GET_MSG result arrives.
		getMsgData(MSG_STATE);
		return view;
	}

	private void getUserInfom2(String Nickname, String userName, String user_id) {
		try {
			String serviceName = "bars.local";
			String to = userName + "@" + serviceName;
			Intent chat = new Intent(mContext, BarChatActivity.class);
			chat.putExtra("to", to);
			chat.putExtra("Nickname", Nickname);
			chat.putExtra("userId", user_id);
			chat.putExtra("userName", userName);
			startActivity(chat);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getMsgData(final String state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("state", state);
				params.put("skip", "0");
				// This requests only the first page, from offset 0, of at most 30 messages.
				params.put("limit", "30");
				String url = new StringBuilder(BasicString.baseUrl).append(
						"GetOwnMsgs").toString();
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when the post threw, carrying an empty string, so the
				// handler's try block sees every outcome.
				Message msg = handler.obtainMessage();
				msg.what = GET_MSG;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();

	}

	private void delMsg(final String msgid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// A single id is sent in the msgids field.
				params.put("msgids", msgid);
				String url = new StringBuilder(BasicString.baseUrl).append(
						"DelOwnMsg").toString();
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = DELETE_MSG;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	protected void readMsg(final String smsgId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid",uid);
				params.put("msgids", smsgId);
				String url = new StringBuilder(BasicString.baseUrl).append(
						"ReadOwnMsg").toString();
				try {
					// If ConfigMap throws, params keeps its plain uid and msgids entries and is
					// posted unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = READ_MES;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();

	}

	/**
	 * Because this Handler belongs to the thread that builds the fragment, the parsing and adapter
	 * updates below run there and not on the worker threads.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_MSG:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					// A status of "1" means success. Any other status shows the server's msg text,
					// and a missing status throws and is caught below.
					if (status.equals("1")) {
						 mList.clear();
						 ArrayList list = (ArrayList) dataMap.get("news");
						 ArrayList<HashMap<String, Object>> temList = (ArrayList<HashMap<String, Object>>) dataMap.get("news");
						 if(!temList.isEmpty()){
						 for(HashMap<String, Object> temMap : temList){
						 String msgtype = (String) temMap.get("SmsgState");
						 // Only message types "1" to "7" are kept. For example, an entry whose
						 // SmsgState is "9" is dropped. A null SmsgState throws here after mList
						 // was cleared, leaving the adapter's previous snapshot on screen.
						 if(msgtype.equals("1") || msgtype.equals("2") || msgtype.equals("3") || msgtype.equals("4") || msgtype.equals("5") || msgtype.equals("6") || msgtype.equals("7")){
						 mList.add(temMap);
						 }
						 }
						 }else{
						 llNodata.setVisibility(View.VISIBLE);
						 }
						 // The adapter gets a shallow copy, so the next mList.clear() does not
						 // change its rows until a new copy is assigned.
						 mAdatper.aList = (List<HashMap<String, Object>>)
						 mList.clone(); mAdatper.notifyDataSetChanged();
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DELETE_MSG:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					if (status.equals("1")) {
						// Rather than removing the row locally, the whole first page is fetched
						// again.
						getMsgData(MSG_STATE);
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case READ_MES:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					if (status.equals("1")) {
					} else {
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			}

		};
	};

	private void getAllIMMessage() {
		mList.clear();
		Map<String, ?> allContent = preference.getAll();
		for (Map.Entry<String, ?> entry : allContent.entrySet()) {
			HashMap<String, Object> jsonMap = new HashMap<String, Object>();
			String content = (String) entry.getValue();
			if (content.length() > 1) {
				jsonMap.put(entry.getKey(), content);
				mList.add(jsonMap);
			}
		}
		mAdatper.notifyDataSetChanged();
		if (mList.isEmpty()) {
			llNodata.setVisibility(View.VISIBLE);
		}
	}

	public void onResume() {
		super.onResume();
		// The analytics calls are paired with onPause so the agent can track the time this screen
		// is visible.
		MobclickAgent.onResume(getActivity());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

}
