/*
 * Shows the signed-in user's profile header above a pull-to-refresh list of their diary posts
 * loaded from the server. Each request runs on its own thread and posts the raw response to the
 * shared handler with a code: 0 for the profile, 1 for a full load, 2 for pull-down and 3 for
 * pull-up. The handler parses the JSON on the main thread and updates the views. The profile loads
 * once when the views are bound, and the list loads on every resume. The list field and the
 * adapter's aList hold the state that those branches replace or extend.
 */
package com.obderia.my.mooddiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 心情日记
 * @ClassName: MoodDiary 
 */
public class MoodDiary extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack,llWrite,llNoDiary,llLv;
	private TextView tvNickName,tvSign;
	private ImageView ivSayBg;
	private RoundImageView ivHead;
	private PullToRefreshListView lv;
	private MDAdapter adapter;
	String uid;
	String userId;
	private SharedPreferences sp;
	/**
	 * Handler cases 1 to 3 overwrite this with the latest parsed "data" array, so it holds only
	 * the most recent page. It is not always the adapter's own list, because case 2 copies it.
	 */
	public List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	@Override
	protected void findViewById() {
		setContentView(R.layout.mood_diary);
		// Missing entries become empty strings, and those are sent as-is in every request.
		sp=getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		userId = sp.getString("OWN_USER_ID", "");
		llBack=(LinearLayout) findViewById(R.id.md_ll_back);
		llWrite=(LinearLayout) findViewById(R.id.md_ll_write_diray);
		tvNickName=(TextView) findViewById(R.id.md_tv_nickName);
		tvSign=(TextView) findViewById(R.id.md_tv_sign);
		ivHead=(RoundImageView) findViewById(R.id.md_iv_head);
		ivSayBg=(ImageView) findViewById(R.id.md_iv_say_bg);
		llNoDiary=(LinearLayout) findViewById(R.id.md_ll_noday);
		llLv=(LinearLayout) findViewById(R.id.md_ll_lv);
		llBack.setOnClickListener(this);
		llWrite.setOnClickListener(this);
		llNoDiary.setOnClickListener(this);
		lv=(PullToRefreshListView) findViewById(R.id.md_pull_to_refresh_listview);
		// Built on the still-empty list. Case 1 later replaces this adapter, and the pull handlers
		// act on whichever adapter the field holds at that time.
		adapter=new MDAdapter(this, list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		getUserInfo();
	}
	/**
	 * The response string, or "" if sendPost throws, reaches the handler as what 0, so only the
	 * main thread touches the views.
	 */
	private void getUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("userid", userId);
				params.put("uid", uid);
				String url=BasicString.baseUrl2+"GetUserDetail";
				String returnStr="";
				try {
					returnStr = HttpPostMethod.sendPost(url,params,MoodDiary.this);
				} catch (Exception e) {}
				// Sent even after a failed request, so the handler always runs once per call.
				Message msg=handler.obtainMessage();
				msg.what=0;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();	
	}
	/**
	 * Full list load, posted as what 1. The skip value comes from psgeSize and the limit from
	 * page.
	 */
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("uid", uid);
				params.put("sayId", "0");
				params.put("skip", String.valueOf(psgeSize));
				params.put("limit", String.valueOf(page));
				String url=BasicString.baseUrl2+"GetSayDetails";
				String returnStr="";
				try {
					returnStr = HttpPostMethod.sendPost(url,params,MoodDiary.this);
				} catch (Exception e) {}
				Message msg=handler.obtainMessage();
				msg.what=1;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	/**
	 * Same request as getData, but posted as what 2. The handler then swaps the adapter's items in
	 * place and ends the pull-down animation instead of building a new adapter.
	 */
	private void refreshData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("uid", uid);
				params.put("sayId", "0");
				params.put("skip", String.valueOf(psgeSize));
				params.put("limit", String.valueOf(page));
				String url=BasicString.baseUrl2+"GetSayDetails";
				String returnStr="";
				try {
					returnStr = HttpPostMethod.sendPost(url,params,MoodDiary.this);
				} catch (Exception e) {}
				Message msg=handler.obtainMessage();
				msg.what=2;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Requests only when the loaded rows fill whole pages. With 40 rows, 40 % 20 is 0,
				// so it sends skip 40. With 35 rows, nothing is sent and "" is posted. With 0
				// rows, it requests with skip 0.
				int count=adapter.aList.size();
				int c=count/20;
				String returnStr="";
				// only request more when the loaded items fill whole pages of 20
				if(count%20==0){
					HashMap<String, String> params=new HashMap<String, String>();
					params.put("uid", uid);
					params.put("sayId", "0");
					params.put("skip", String.valueOf(count));
					params.put("limit", String.valueOf(page));
					String url=BasicString.baseUrl2+"GetSayDetails";
					
					try {
						returnStr = HttpPostMethod.sendPost(url,params,MoodDiary.this);
					} catch (Exception e) {}
				}
				// Posted even when no request was made, so case 3 still calls onRefreshComplete
				// and the pull-up indicator stops.
				Message msg=handler.obtainMessage();
				msg.what=3;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	/**
	 * getData and refreshData send psgeSize as skip and page as limit. Both start at 0, and this
	 * class never changes them.
	 */
	int psgeSize=0;
	int page=0;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * update views; the worker threads only post to it.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			HashMap<String,Object> dataMap=null;
			String status="";
			String error="";
			// A failed parse leaves status as "", which sends each branch to its non-success path.
			// A missing status key yields null, and each branch's own try absorbs the resulting
			// exception.
			try {
				dataMap=JsonTool.parseJson(msg.obj.toString());
				status=(String)dataMap.get("status");
				error=(String)dataMap.get("msg");
			} catch (Exception e) {	
			}
			switch (msg.what) {
			case 0:
				try {
					if(status.equals("1")){
						if(dataMap!=null){
							HashMap<String, Object> userData=(HashMap<String, Object>) dataMap.get("userinfo");
							String picUrl=String.valueOf(userData.get("headpic"));
							String nickName=String.valueOf(userData.get("nickname"));
							String UserTalkContent=String.valueOf(userData.get("UserTalkContent"));
							tvSign.setText(UserTalkContent);
							OfenMethod.loadImage(MoodDiary.this, BasicString.PicUrl+picUrl, ivHead);
							tvNickName.setText(nickName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					if(status.equals("1")){
						// Non-empty data shows the list panel with a fresh adapter. Empty data
						// shows the no-diary panel, which is clickable to start writing. A missing
						// data array throws and leaves both panels unchanged.
						list=(List<Map<String, Object>>) dataMap.get("data");
						if(!list.isEmpty()&&list.size()>0){
							llNoDiary.setVisibility(View.GONE);
							llLv.setVisibility(View.VISIBLE);
							adapter=new MDAdapter(MoodDiary.this, list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}else{
							llNoDiary.setVisibility(View.VISIBLE);
							llLv.setVisibility(View.GONE);
						}
					}else{
						disPlay(error);
					}
				} catch (Exception e) {
				}
				break;
			case 2: // 下拉刷新
				try {
					if(status.equals("1")){
						list=(List<Map<String, Object>>) dataMap.get("data");
						if (list != null&&!list.isEmpty()) {
							// Copies the page into a new ArrayList, so later pull-up appends grow
							// the adapter's copy rather than the parsed list. An empty result
							// hides the list view itself, not llLv.
							adapter.aList=new ArrayList<Map<String,Object>>(list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}else{
							lv.setVisibility(View.GONE);
						}
					}else{
						disPlay(error);
					}
				} catch (Exception e) {}
				// Outside the try, so the pull-down indicator stops even when parsing or the
				// request failed.
				lv.onRefreshComplete(); //刷新完成
				break;
			case 3: // 上拉刷新
				try {
					if(status.equals("1")){
						list=(List<Map<String, Object>>) dataMap.get("data");
						if (list != null&&!list.isEmpty()) {
							// Adds the next page after the rows already shown, without resetting
							// the adapter or the scroll position.
							adapter.aList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					}else{
						disPlay(error);
					}
					
				}catch (Exception e) {
				}
				lv.onRefreshComplete(); //刷新完成
				break;
			default:
				break;
			}
		};
	};
	private void initPullToRefreshListView(PullToRefreshListView rtflv,MDAdapter adapter) 
	{
		// BOTH enables pulls from the top and the bottom. MyOnRefreshListener2 maps them to
		// refreshData and moreData.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView>  
	{
		private PullToRefreshListView mPtflv;
		public MyOnRefreshListener2(PullToRefreshListView ptflv)
		{
			mPtflv = ptflv;
		}
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
		{
			// Sets the current date and time, abbreviated, as the last-updated label before the
			// request starts.
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME 
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
		{
			String label = DateUtils.formatDateTime(getApplicationContext(),
			System.currentTimeMillis(),
			DateUtils.FORMAT_SHOW_TIME 
			| DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.md_ll_back:
			backActivity();
			break;
		// The write button and the empty-diary panel both open the publish screen. Returning from
		// it triggers onResume, which reloads the list.
		case R.id.md_ll_write_diray:
			openActivity(PublishedActivity.class);
			break;
		case R.id.md_ll_noday:
			openActivity(PublishedActivity.class);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first display and on every return to this screen, so posts added elsewhere
		// appear here.
		getData();
	}
}
