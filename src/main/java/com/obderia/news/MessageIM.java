package com.obderia.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obderia.bars.R;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;

import im.activity.BarChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageIM extends BaseActivity{

	private ListView messageLv;
	private MessageIMAdapter mAdatper;
	private Context mContext = null;
	private SharedPreferences sp,preference;
	private String ownUserId = "", uid = "";
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private LinearLayout llNodata;

	@Override
	protected void findViewById() {
		setContentView(R.layout.message_im);
		mContext = this;
		// uid and ownUserId come from the "userInfo" preferences. ownUserId is passed on to the
		// adapter.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");
		preference = getSharedPreferences("messageim", Context.MODE_APPEND);
		messageLv = (ListView) findViewById(R.id.message_lv);
		llNodata = (LinearLayout) findViewById(R.id.mi_ll_no_new);
		// The row's content takes the tap itself, so it is handed on to the item click below.
		mAdatper = new MessageIMAdapter(mContext, mList, new MessageIMAdapter.MyClickListener() {
			@Override
			public void myOnClick(int position, View v) {
				if (v.getId() == R.id.msg_rl_content) messageLv.performItemClick(v, position, position);
			}
		}, ownUserId);
		// Runs after mAdatper and llNodata are assigned, because it calls notifyDataSetChanged and
		// sets the no-data visibility.
		getAllIMMessage();
		messageLv.setAdapter(mAdatper);
		messageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> conMap = mList.get(position);
				String contentText = "";
				// Each row map holds exactly one entry, added in getAllIMMessage, so this loop
				// ends with that entry's JSON string.
				for (Map.Entry<String, Object> entry : conMap.entrySet()) {
				    String key = entry.getKey();
				    contentText = (String)entry.getValue();
				}
				HashMap<String, Object> map = JsonTool.parseJson(contentText);
				String Nickname = (String)map.get("strName");
				String userId = (String)map.get("userId");
				String userName = (String)map.get("phone");
				getUserInfom2(Nickname, userName, userId);
			}
		});
	}

	private void getUserInfom2(String Nickname,String userName,String user_id){
		try {
			String serviceName = "bars.local";
			String to = userName + "@" + serviceName;
			Intent chat = new Intent(mContext, BarChatActivity.class);
			chat.putExtra("to", to);
			chat.putExtra("Nickname", Nickname);//接收者用户名
			chat.putExtra("userId", user_id);//接收者ID
			chat.putExtra("userName", userName);//接收者电话号
			startActivity(chat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getAllIMMessage(){
		// Clearing first keeps entries from piling up, since onResume calls this again after
		// setup.
		mList.clear();
		Map<String, ?> allContent = preference.getAll();
		for(Map.Entry<String,?> entry: allContent.entrySet()){
			HashMap<String, Object> jsonMap = new HashMap<String, Object>();
			String content = (String) entry.getValue();
			// Values of length 0 or 1 are skipped. Each kept value is wrapped in a one-entry map
			// keyed by its preference key.
			if(content.length()>1){
				jsonMap.put(entry.getKey(), content);
				mList.add(jsonMap);
			}
		}
		mAdatper.notifyDataSetChanged();
		llNodata.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
	}


	@Override
	protected void onResume() {
		super.onResume();
		getAllIMMessage();
	}
}
