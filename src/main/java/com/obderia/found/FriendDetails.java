/*
 * Shows one friend-circle post passed in through intent extras, lists its replies, and lets the
 * user post a reply. getData fetches replies and reSay posts one. Each runs on a background thread
 * and sends the raw response string to handler with what set to 1 or 2, and handler parses it on
 * the main thread. The shared fields reLeave and rePlyId are set by taps: tapping the comments bar
 * targets the post itself (level 0), tapping a reply targets that reply (level 1). reSay reads
 * them when it runs.
 */
package com.obderia.found;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendDetails extends BaseActivity implements View.OnClickListener{
	private LinearLayout llBack,llComments;
	private RelativeLayout rlComments;
	private RoundImageView ivhead;
	private TextView tvNIckName,tvContent,tvTime;
	private GridView gv;
	private ListView lv;
	private Button btSubmit;
	private SharedPreferences sp;
	private EditText etContent;
	/**
	 * These fields are read by the background threads; they are filled on the main thread before
	 * each thread starts.
	 */
	String uid="",nickName="",talkContent="",time="",reContent="",reLeave="0",recordId="",rePlyId="",headurl;
	String [] pic=null;
	boolean flag;
	FriendPicAdapter fpAdapter;
	private ReplyAdapter reAdapter;
	public List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
	@Override
	protected void findViewById() {
		setContentView(R.layout.friend_details);
		// The UID from the userInfo preferences identifies the user in every request; it defaults
		// to empty.
		sp=getSharedPreferences("userInfo", MODE_PRIVATE);
		uid=sp.getString("UID", "");
		llBack=(LinearLayout) findViewById(R.id.fd_ll_back);
		llBack.setOnClickListener(this);
		llComments=(LinearLayout) findViewById(R.id.fd_ll_comments);
		llComments.setOnClickListener(this);
		rlComments=(RelativeLayout) findViewById(R.id.fd_rl_comments);
		ivhead=(RoundImageView) findViewById(R.id.fd_iv_head);
		tvNIckName=(TextView) findViewById(R.id.fd_tv_nickName);
		tvContent=(TextView) findViewById(R.id.fd_tv_talk);
		tvTime=(TextView) findViewById(R.id.fd_tv_time);
		gv=(GridView) findViewById(R.id.fd_gv);
		lv=(ListView) findViewById(R.id.fd_lv);
		btSubmit=(Button) findViewById(R.id.fd_bt_submit);
		btSubmit.setOnClickListener(this);
		etContent=(EditText) findViewById(R.id.fd_et_content);
		// If the extras are missing, the catch keeps the defaults, and headurl and pic stay null.
		try {
			Bundle b = getIntent().getExtras();
			recordId=b.getString("TALKID");
			nickName=b.getString("NICKNAME");
			talkContent=b.getString("TALKCONETNT");
			time=b.getString("TALKTIME");
			headurl=b.getString("HEADURL");
			pic=b.getStringArray("SAYPIC");
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		OfenMethod.loadImage(this, BasicString.PicUrl+headurl, ivhead);
		tvNIckName.setText(nickName);
		tvContent.setText(talkContent);
		
		// Replaces the T separator with a space and drops the last three characters. For example,
		// "xxxx-xx-xxTHH:MM:SS" becomes "xxxx-xx-xx HH:MM".
		tvTime.setText(time.replace("T", " ").substring(0,time.length()-3));
		// pic may be null here; FriendPicAdapter then reports zero cells.
		fpAdapter=new FriendPicAdapter(this, pic);
		gv.setAdapter(fpAdapter);
		// Starts with the empty list so the ListView has an adapter before the first response
		// arrives.
		reAdapter =new ReplyAdapter(this, list);
		lv.setAdapter(reAdapter);
		getData();//获取评论数据
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
					// Reads from the adapter's own list, which after a fetch holds the server's
					// reply maps.
					Map<String, Object> map=reAdapter.mList.get(arg2);
					rePlyId=(String) map.get("DPTalkDetailCRId");
					// Level 1 marks a reply to a reply, so reSay sends rePlyId instead of the post
					// ID.
					reLeave="1";
					rlComments.setVisibility(View.VISIBLE);
			}
        });
	}

	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url= BasicString.baseUrl2+"GetSayDetails";
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("uid", uid);
				params.put("sayId", recordId);
				params.put("skip", "0");
				// Asks for at most the first 100 replies in one request.
				params.put("limit", "100");
				String returnStr="";
				try {
					// On failure returnStr stays empty, but the message is still sent, so the
					// handler always runs.
					returnStr = HttpPostMethod.sendPost(url, params, FriendDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// obtainMessage binds the message to handler. handler was created with the
				// activity's thread looper, so sendToTarget delivers the response to the main
				// thread.
				Message msg=handler.obtainMessage();
				msg.what=1;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnStr=msg.obj.toString();
				HashMap<String, Object> dataMap;
				try {
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String error= (String) dataMap.get("msg");
					if (status.equals("1")) {
						// Replaces the list and adapter as a whole rather than appending, so the
						// view shows only the latest fetch.
						list=(List<Map<String, Object>>) dataMap.get("data");
						reAdapter =new ReplyAdapter(FriendDetails.this, list);
						lv.setAdapter(reAdapter);
						reAdapter.notifyDataSetChanged();
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
				}
				break;
			case 2:
				String returnS=msg.obj.toString();
				try{
					HashMap<String, Object> dataMap2 = JsonTool.parseJson(returnS);
					String status = (String) dataMap2.get("status");
					String error= (String) dataMap2.get("msg");
					if (status.equals("1")) {
						disPlay("评论成功");
						etContent.setText("");
						rlComments.setVisibility(View.GONE);
						// Refetches the replies so the new comment appears in the list.
						getData();
					} else {
						disPlay(error);
					}
				}catch (Exception e){
					
				}
				// Runs for every outcome, including parse failures, because the empty catch falls
				// through to here.
				dissProgressDialog();
				break;
			}

		}
	};
	
	
	private void reSay() {
		showProgressDialog("正在提交...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url= BasicString.baseUrl2+"ReSay";
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("uid", uid);
				params.put("SayContent", reContent);
				params.put("sayFile", "");
				params.put("filesCount", "0");
				// Level 0 answers the post (recordId); level 1 answers the tapped reply (rePlyId).
				if(reLeave.equals("0")){
					params.put("SayRecordId", recordId);
				}else{
					params.put("SayRecordId", rePlyId);
				}
				
				params.put("SayLevel", reLeave);
				try {
					// If ConfigMap throws, the unchanged params are sent.
					params =EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {
				}	
		
				String returnStr="";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, FriendDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg=handler.obtainMessage();
				msg.what=2;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fd_ll_back:
			backActivity();
			break;
		case R.id.fd_ll_comments:
			// Resets to level 0, so a submit after tapping a reply still targets the post when the
			// comments bar was tapped last.
			reLeave="0";
			rlComments.setVisibility(View.VISIBLE);
			break;
		case R.id.fd_bt_submit:
			reContent=etContent.getText().toString();
			// Empty input is ignored with no message. Input longer than 100 characters is rejected
			// before any request is made.
			if(reContent.equals("")){
				
			}else{
				if(reContent.length()>100){
					disPlay("评论内容不能超过100个字符");
				}else{
					reSay();
				}
				
			}
			break;
		}
	}

	
}
