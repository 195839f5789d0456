/*
 * Lists locally stored chat conversations and opens a chat screen for the one tapped.
 * Conversations come from the messageim preferences, where each key holds a JSON string, and each
 * row in mList is a one-entry map from that key to its JSON. Tapping a row or its content area
 * parses strName, userId and phone and starts BarChatActivity. The delete button blanks the stored
 * value and rebuilds the list. The adapter shares mList, so every refill must be followed by
 * notifyDataSetChanged.
 */
package com.obderia.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obderia.bars.R;
import com.obderia.db.JsonTool;
import com.umeng.analytics.MobclickAgent;

import im.activity.BarChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MyChatFragMent extends Fragment{
	
	private Context mContext = null;
	private View view;
	private ListView messageLv;
	private LinearLayout llNodata;
	//个人信息
	private SharedPreferences sp;
	private SharedPreferences preference;
	private String uid = "";
	private String ownUserId = "";          //用户ID
	
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String,Object>>();
	private MessageIMAdapter mAdatper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.message_im, null);
		// 个人信息
		sp = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		
		
		mContext = getActivity();

		sp = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID","");
		// The conversation store. Values of length 1 or less count as deleted when the list is
		// built.
		preference = getActivity().getSharedPreferences("messageim", Context.MODE_APPEND);

		messageLv = (ListView) view.findViewById(R.id.message_lv);
		llNodata = (LinearLayout) view.findViewById(R.id.mi_ll_no_new);
		mAdatper = new MessageIMAdapter(mContext, mList, mListener, ownUserId);
		messageLv.setAdapter(mAdatper);
		messageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Each row holds exactly one entry, so the loop leaves conKey and contentText on
				// that entry.
				HashMap<String, Object> conMap = mList.get(arg2);
				String conKey = "";
				String contentText ="";
				Set<Map.Entry<String, Object>> set = conMap.entrySet();
				Iterator<Map.Entry<String, Object>> it = set.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					conKey = entry.getKey();
					contentText = (String) entry.getValue();
				}
				
				HashMap<String, Object> map = JsonTool.parseJson(contentText);
				String nickName = (String) map.get("strName");
				String userId = (String) map.get("userId");
				String userName = (String) map.get("phone");
				// The phone field is passed on as the chat account name.
				getUserInfom2(nickName, userName, userId);
			}
		});
		getAllIMMessage();
		
		return view;
	}
	
	/**
	 * 进入聊天界面
	 * @param user_id
	 * @param userName
	 */
	private void getUserInfom2(String Nickname, String userName, String user_id) {
		try {
			String servierName = "bars.local"; //聊天服务器名
			String to = userName + "@" + servierName; //聊天对象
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
	
	
	/**
	 * 获取所有消息
	 */
	private void getAllIMMessage() {
		// Rebuilt from scratch on every call, so mList mirrors the stored preferences. getAll has
		// no defined order, so rows follow no particular order.
		mList.clear();
		//获取所有的本地存在的记录
		Map<String, ?> allContent = preference.getAll();
		Set<?> conSet = allContent.entrySet();
		for (java.util.Iterator<?> it = conSet.iterator(); it.hasNext();) {
			HashMap<String, Object> jsonMap = new HashMap<String, Object>();
			@SuppressWarnings("unchecked")
			Map.Entry<String, ?> contentEntry = (Map.Entry<String, ?>) it.next();
			String content = (String) contentEntry.getValue();
			// Deletion writes an empty string instead of removing the key, so blanked entries are
			// filtered out here by length.
			if (content.length()>1) {
				jsonMap.put(contentEntry.getKey(), content);
				mList.add(jsonMap);
			}
		}
		mAdatper.notifyDataSetChanged();
		
		// The no-data view is only ever made visible here, once the rebuilt list is empty.
		if (mList.isEmpty()) {
			llNodata.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 设置监听
	 */
	private MessageIMAdapter.MyClickListener mListener = new MessageIMAdapter.MyClickListener() {
		@Override
		public void myOnClick(int position, View v) {
			//获取该行的数据
			HashMap<String, Object> conMap = mList.get(position);
			String conKey = "";
			String contentText ="";
			Set<Map.Entry<String, Object>> set = conMap.entrySet();
			Iterator<Map.Entry<String, Object>> it = set.iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				conKey = entry.getKey();
				contentText = (String) entry.getValue();
			}
			
			HashMap<String, Object> map = JsonTool.parseJson(contentText);
			String nickName = (String) map.get("strName");
			String userId = (String) map.get("userId");
			String userName = (String) map.get("phone");
			switch (v.getId()) {
			case R.id.msg_rl_content:
				getUserInfom2(nickName, userName, userId);
				break;
			case R.id.iab_ll_delete:
				// The value is blanked rather than removed, and the reload right after rebuilds
				// mList without this row.
				preference.edit().putString(conKey, "").commit();
				getAllIMMessage();
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
}
