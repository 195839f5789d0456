/*
 * Loads the signed-in user's profile from GetUserDetail on a background thread and, through the
 * handler on the main thread, fills the round head image, the nickname and an "ID:" line. The uid
 * from the "userInfo" preferences is sent as both "userid" and "uid". The back row leaves the
 * screen through backActivity.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.util.HashMap;
import java.util.Map;

public class MembersCenter extends BaseActivity implements View.OnClickListener{
	private LinearLayout llBack;
	private RoundImageView ivHead;
	private TextView tvNickName;
	private TextView tvTalentNo;
	String uid,headUrl,nickName,talentnum,yb;
	private SharedPreferences sp;
	@Override
	protected void findViewById() {
		setContentView(R.layout.menbers_center);
		sp = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ivHead=(RoundImageView) findViewById(R.id.mc_iv_head);
		llBack=(LinearLayout) findViewById(R.id.mc_ll_back);
		llBack.setOnClickListener(this);
		tvNickName=(TextView) findViewById(R.id.mc_tv_nickname);
		tvTalentNo=(TextView) findViewById(R.id.mc_tv_talent_no);
		getUserInfo();
	}
	 /**
	  * The reply is always posted as message 1; if sendPost throws, the handler receives an empty
	  * string.
	  */
	 private void getUserInfo() {
		 Thread thread = new Thread(
					new Runnable(){
						@Override
						public void run(){
							String urlPath = BasicString.baseUrl+"GetUserDetail";
							String returnStr="";
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("userid",uid);
							map.put("uid",uid);
							try{
								returnStr=HttpPostMethod.sendPost(urlPath, map, MembersCenter.this);
								
							}catch(Exception e){
								e.printStackTrace();
							}
							Message msg=handler.obtainMessage();
							msg.what=1;
							msg.obj=returnStr;
							msg.sendToTarget();
						}
					});
			thread.start();
	 }
		/**
		 * Runs on the main thread, because it is created with the activity, so it can set views
		 * directly.
		 */
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) 
				{
				case 1:
					String returnStr=msg.obj.toString();
					try{
						HashMap<String,Object> dataMap=JsonTool.parseJson(returnStr);
						String status=(String) dataMap.get("status");
						String error=(String) dataMap.get("msg");
						// A parse failure or a missing status throws into the empty catch, which
						// leaves every view as it was with no message.
						if(status.equals("1"))
						{
							@SuppressWarnings("unchecked")
							Map<String, Object> map=(Map<String, Object>) dataMap.get("userinfo");
							headUrl=(String) map.get("headpic");
							// The image address is BasicString.PicUrl followed by the returned
							// headpic path.
							OfenMethod.loadImage(MembersCenter.this, (BasicString.PicUrl+headUrl), ivHead);
							nickName=(String) map.get("nickname");
							talentnum=(String)map.get("Special_NickName");
							yb=(String)map.get("gem");
							// The ID line shows Special_NickName; a value of "abc" displays as
							// "ID:abc".
							tvTalentNo.setText("ID:"+talentnum);
							tvNickName.setText(nickName);
						}
						else
						{
							// On failure, the server's "msg" text is shown.
							disPlay(error);
						}
					}catch(Exception e)
					{
					}
					break;
				}
			}
			};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mc_ll_back:
			backActivity();
			break;
		default:
			break;
		}
	
	}

}
