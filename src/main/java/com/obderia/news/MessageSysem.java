/*
 * Shows system notices stored in the messagesysem SharedPreferences file and opens a screen chosen
 * by each notice's type. On every resume, getAllIMMessage rebuilds mList from all stored entries
 * and refreshes the adapter, which shares that same list. Each stored value has the form
 * type*text: the text fills the row, and the type picks the target activity when the row is
 * tapped. Taps on a row's content area come through the adapter's listener and are handed to the
 * same item click handler.
 */
package com.obderia.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;
import com.obderia.my.AddressBook;
import com.obderia.my.MyGiftTab;
import com.obderia.my.OrderDetailsTab;
import com.obderia.my.RealName;

import im.activity.BarChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageSysem extends BaseActivity{

	private Context mContext = null;
	private SharedPreferences preference,sp;
	private String ownUserId="",uid="";
	private ListView messageLv;
	private MessageSysemAdapter mAdatper;
	private LinearLayout llNodata;
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	@Override
	protected void findViewById() 
	{
		setContentView(R.layout.message_im);
		mContext = this;
		// UID and OWN_USER_ID are read from the userInfo preferences; a missing key gives the
		// empty string.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");	
		preference = getSharedPreferences("messagesysem", Context.MODE_APPEND);
		messageLv =  (ListView) findViewById(R.id.message_lv);
		llNodata = (LinearLayout) findViewById(R.id.mi_ll_no_new);
		mAdatper = new MessageSysemAdapter(mContext,mListener,mList,ownUserId);
		messageLv.setAdapter(mAdatper);
		messageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Every value in the row's map is split on a literal asterisk, and the last value
				// visited that yields more than one piece sets sysType. For "3*42", sysType
				// becomes "3" and the order details screen opens.
				HashMap<String, Object> conMap = mList.get(position);
				Iterator<Map.Entry<String, Object>> it = conMap.entrySet().iterator();
				String sysType ="";
				while (it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					String[] conStr = ((String)entry.getValue()).split("\\*");
					if(conStr.length>1)
					{
						sysType = conStr[0];
						@SuppressWarnings("unused")
						String sysId = conStr[1];
					}				
				}	
				int sysInt = Integer.parseInt(sysType);
				
				// Types 6 and 7 both open RealName, and types with no case, such as 2 or 4, open
				// nothing.
				switch (sysInt) {
				case 1:
					openActivity(MyGiftTab.class);
					break;
				case 3:
					openActivity(OrderDetailsTab.class);
					break;
				case 5:
					openActivity(AddressBook.class);
					break;
				case 6:
					openActivity(RealName.class);
					break;
				case 7:
					openActivity(RealName.class);
					break;
				default:
					break;
				}
				
				if(!sysType.equals("")){
					
				}
				
			}
		});
	}
	private void getUserInfom2(String Nickname, String userName,String user_id)
	{
		try
		{
			final String serviceName = "bars.local";
			String to = userName+"@"+serviceName;
			Intent chat = new Intent(mContext, BarChatActivity.class);
			chat.putExtra("to", to);
			chat.putExtra("Nickname", Nickname);
			chat.putExtra("userId", user_id);
			chat.putExtra("userName", userName);							
			startActivity(chat);			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
   private MessageSysemAdapter.MyClickListener mListener = new MessageSysemAdapter.MyClickListener() {		
		@Override
		public void myOnClick(int position, View v) {
			// The row's content takes the tap itself, so it is handed on to the item click.
			if (v.getId() == R.id.iab_ll_content) messageLv.performItemClick(v, position, position);
		}
	};
	/**
	 * Each stored value longer than one character becomes a row that maps the stored key to the
	 * whole value and also holds Smsg. Shorter values are skipped.
	 */
	private void getAllIMMessage()
	{
		mList.clear();
		Map<String, ?> allContent = preference.getAll();		
		for (Map.Entry<String, ?> entry : allContent.entrySet()) 
		{
			HashMap<String, Object> jsonMap = new HashMap<String, Object>();
			String content = (String)entry.getValue();		
			if(content.length()>1){				
				jsonMap.put(entry.getKey(), content);
				// MessageSysemAdapter shows "Smsg": the text after the type.
				jsonMap.put("Smsg", content.substring(content.indexOf("*") + 1));
				// When the value has no asterisk, indexOf returns -1, so Smsg above keeps the
				// whole value; "3*hi" gives "hi".
				mList.add(jsonMap);
			}					
		}
		mAdatper.notifyDataSetChanged();
		// The empty-state view is shown only while the list is empty, and hidden once messages
		// arrive.
		llNodata.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here makes notices stored while the screen was away appear when the user
		// returns.
		getAllIMMessage();
	}
}
