/*
 * Shows the list of users returned by the getcontact endpoint, sorted by the first pinyin letter
 * of each nickname, with a letter sidebar for jumping and pull-to-refresh at both ends. Each
 * network call runs on its own thread and posts the raw reply to handler with a code: 1 for the
 * load started in onResume, 2 for pull-down refresh, 3 for pull-up paging and 4 for the attention
 * request sent from a row's delete control. The handler passes replies to Json, which rebuilds
 * SourceDateList, re-sorts it and installs a new adapter. A successful attention reply triggers a
 * fresh load.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
import com.obderia.method.EasyToolForMap;
import com.obderia.sort.CharacterParser;
import com.obderia.sort.PinyinComparator;
import com.obderia.sort.SideBar;
import com.obderia.sort.SortModel;
import com.obderia.userinfo.UserInformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFocusOn extends BaseActivity{
	  
	  /**
	   * Its refreshable ListView has a header row at position 0, so the sidebar and item-click
	   * code shift positions by one.
	   */
	  private PullToRefreshListView lv;
	  /**
	   * Replaced by a new instance on every successful parse in Json, so listeners that read this
	   * field always use the current adapter.
	   */
	  private AttentionAdapter adapter;
	  /**
	   * Id of the user last acted on. Row clicks set it, Json overwrites it for each parsed row,
	   * and fouces reads it on a background thread, so fouces must run after a click has set it.
	   */
	  String Userid;
	  private SharedPreferences sp;
	  /**
	   * Current user's id from the userInfo preferences, or an empty string when absent; it is
	   * sent as is in every request.
	   */
	  String uid;
	  /**
	   * Raw "interests" entries of the last parsed reply, replaced on each parse.
	   */
	  List<Map<String, Object>>list = new ArrayList<Map<String,Object>>();
	  /**
	   * Page sent by the initial load and the pull-down refresh; no shown code changes it, so both
	   * always request page 0.
	   */
	  int page = 0;
	  /**
	   * Page size; moreData also divides by it to derive the next page number.
	   */
	  int limit = 20;
	  /**
	   * Row count when paging started, written on the paging thread and read by Json to scroll
	   * after the page arrives.
	   */
	  int positions;
	  
		  
	  /** 好友列表集合 */
	  private List<SortModel> SourceDateList = new ArrayList<SortModel>(); 	  
	  private SideBar sideBar;
	  private TextView dialog;
	  private LinearLayout llNodata;
	  private FrameLayout fl;
	  
	  /**
	   * Supplies the spelling used by getPy; the comparator then orders SourceDateList by the
	   * resulting letters.
	   */
	  private CharacterParser characterParser;
	  private PinyinComparator pinyinComparator;
	  
	@Override
	protected void findViewById() {
		setContentView(R.layout.public_pull_to_refresh);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		BasicString.isFriend="0";
		characterParser = CharacterParser.getInstance();	
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar)findViewById(R.id.friend_sidrbar);
		dialog = (TextView)findViewById(R.id.friend_dialog);
		llNodata = (LinearLayout)findViewById(R.id.friend_ll_data);
		fl = (FrameLayout)findViewById(R.id.friend_fl);
		sideBar.setTextView(dialog);
		
		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A result of -1 means no row starts with that letter, and the list is left where
				// it is; otherwise 1 is added to skip the header row.
				if(position != -1){
					ListView listView=lv.getRefreshableView();
					listView.setSelection(position + 1);
				}
				
			}
		});
		lv  = (PullToRefreshListView)findViewById(R.id.friend_pull_to_refresh_listview);
		// Built over SourceDateList, which is still empty here; row part clicks are reported
		// through mListener.
		adapter = new AttentionAdapter(this, mListener, SourceDateList, this);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the pull-to-refresh header row.
				Userid = SourceDateList.get(position - 1).getUserId();
				Bundle bundle = new Bundle();
				bundle.putString("USER_ID", Userid);
			    openActivity(UserInformation.class, bundle);
			}
		});
	}
	    
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; background threads only send it a reply string.
	 */
	Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				Json(returnStr,"1");			    
				break;
			// Json catches its own exceptions, so the refresh indicator is stopped even when the
			// reply cannot be parsed.
			case 2:
				String returnStr1 = msg.obj.toString();
				Json(returnStr1,"2");		
				lv.onRefreshComplete();
			break;
			case 3:
				String returnStr3 = msg.obj.toString();
				// moreData posts an empty string when it sent no request, so only the refresh
				// indicator is stopped.
				if(!returnStr3.equals("")){
					Json(returnStr3,"3");

				}
				lv.onRefreshComplete();
			break;
			case 4:
				String returnStr2 = msg.obj.toString();
				try {
				// Reply to fouces: status "1" reloads the list from page 0, and any other status
				// shows the server's msg text through disPlay.
				HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr2);
				String status = String.valueOf(dataMap.get("status"));
				String error = (String)dataMap.get("msg");
				if(status.equals("1")){
					postgetcontact();
				}else{
					disPlay(error);
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
    /**
     * Loads page `page` on a new thread and posts the reply as code 1; if sendPost throws, an
     * empty reply is posted.
     */
    private void postgetcontact() {
        Thread thread = new Thread(new Runnable() { //开启线程
            public void run() {//run方法
                String urlPath = BasicString.baseUrl+"getcontact";
                String returnStr = "";
                // Same form fields as refreshData and moreData: user id, type "0", page and limit.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("userid", uid);
                map.put("type", "0");
                map.put("page", page+"");
                map.put("limit", limit+"");
                try {
					returnStr = HttpPostMethod.sendPost(urlPath, map,MyFocusOn.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = returnStr;
                msg.sendToTarget(); 
            }
        });
        thread.start();//启动线程
    }
    
    /**
     * Same request as postgetcontact but posts code 2, so the handler also ends the pull-down
     * animation.
     */
    private void refreshData() {
        new Thread(new Runnable() { //开启线程
            public void run() {//run方法
                String urlPath = BasicString.baseUrl+"getcontact";
                String returnStr = "";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("userid", uid);
                map.put("type", "0");
                map.put("page", page+"");
                map.put("limit", limit+"");
                try {
					returnStr = HttpPostMethod.sendPost(urlPath, map,MyFocusOn.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = returnStr;
                msg.sendToTarget(); 
            }
        }).start();//启动线程
    }
    
    /**
     * Requests the next page only when the loaded count is a whole multiple of limit. For example,
     * 40 rows with limit 20 gives page 2. With 35 rows the last page was short, so no request is
     * sent and an empty reply is posted as code 3.
     */
    private void moreData() {
        new Thread(new Runnable() { //开启线程
            public void run() {//run方法
                String urlPath = BasicString.baseUrl+"getcontact";
                positions = SourceDateList.size();
                int pages = positions/limit;
                String returnStr = "";
                if(positions%limit==0){
	                HashMap<String, String> map = new HashMap<String, String>();
	                map.put("userid", uid);
	                map.put("type", "0");
	                map.put("page", pages+"");
	                map.put("limit", limit+"");
	                try {
						returnStr = HttpPostMethod.sendPost(urlPath, map,MyFocusOn.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.obj = returnStr;
                msg.sendToTarget(); 
            }
        }).start();//启动线程
    }
    
    /**
     * Handles clicks on parts of a row; unlike the item-click listener, position indexes
     * SourceDateList without subtracting one.
     */
    private AttentionAdapter.MyClickListener mListener = new AttentionAdapter.MyClickListener() {  
        @Override  
        public void myOnClick(int position, View v) { 
        	Userid = SourceDateList.get(position).getUserId();
            switch (v.getId()) {  
            case R.id.firend_ll_content:  
	            Bundle bundle=new Bundle();
	            bundle.putString("USER_ID", Userid);
	            openActivity(UserInformation.class, bundle);
                break;  
            case R.id.iab_ll_delete:  
            	// Userid was set from this row just above, before fouces starts its thread.
            	fouces();
                break;  
            default:  
                break;  
            }  
        }  
    };
	/**
	 * Posts touid, IsBlack "1" and uid to the attention endpoint after passing them through
	 * EasyToolForMap.ConfigMap. If ConfigMap throws, the parameters are sent as built. The reply
	 * goes to handler as code 4.
	 */
	public void fouces() {
		new Thread(new Runnable() { // 开启线程
			public void run() {// run方法
				String url = BasicString.baseUrl + "attention";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("touid", Userid);
				params.put("IsBlack", "1");
				params.put("uid", uid);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,MyFocusOn.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget(); 
			}
		}).start();// 启动线程
	}
	    
    /**
     * Parses a getcontact reply. num "1" and "2" replace the list, and "3" appends a page. Any
     * exception, such as a missing "interests" list, is printed and ends the parse.
     */
    public void Json(String returnStr,String num){
		try {
			HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
			String status = String.valueOf(dataMap.get("status"));
			list = (List<Map<String, Object>>) dataMap.get("interests");
			// Case "3" is paging and appends to the current list; cases "1" and "2" replace it, so
			// the clear happens once the reply has been parsed.
			if(!num.equals("3")){
				SourceDateList.clear();	
				adapter.notifyDataSetChanged();
			}
			String error = String.valueOf(dataMap.get("msg"));
			// With status "1" and rows, the sidebar and list are shown. With no rows, a replace
			// shows the no-data view, while an empty page during paging changes nothing.
			if(status.equals("1")){
				if(list.size()>0){
					sideBar.setVisibility(View.VISIBLE);
					llNodata.setVisibility(View.GONE);
					fl.setVisibility(View.VISIBLE);
					Map<String, Object> mapList = new HashMap<String, Object>();
					int count = list.size();
					for(int i=0;i<count;i++){
				    	mapList = list.get(i);
				    	// After the loop, the shared Userid holds the last row's id.
				    	Userid = (String)mapList.get("Userid");
				    	String picurl = (String)mapList.get("Head_pic");
				    	String signture = (String)mapList.get("UserTalkContent");
				    	String birthday = String.valueOf(mapList.get("Birtyday"));
				    	String sex = (String)mapList.get("Sex");
				    	String age ="";
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						// The first ten characters are parsed as yyyy-MM-dd, and the elapsed
						// milliseconds are divided down to 365-day years, so a gap of 730 days
						// gives 2. A result of 0 or less gives an empty age. A null birthday
						// becomes the 4-character string "null" and gives "0".
						if(birthday.length()>5){
							Date curDate = Calendar.getInstance().getTime();
							long time = curDate.getTime();
							try {
								long tt=(time - formatter.parse((String)birthday.subSequence(0, 10)).getTime())/1000/60/60/24/365;
								if(tt>0){
									age=String.valueOf(tt);
								}else{
									age="";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}else{
							age = "0";
						}
				    	String nickName = (String)mapList.get("Nickname");
				    	String pyLetter = getPy(nickName);
				    	SortModel sortModel = new SortModel();
						sortModel.setUserId(Userid);
						sortModel.setSortLetters(pyLetter);
						sortModel.setName(nickName);
						sortModel.setHead(picurl);
						sortModel.setSex(sex);
						sortModel.setAge(age);
						sortModel.setSignture(signture);
				    	SourceDateList.add(sortModel);
					 }
					// Sorting covers the whole list, so paged rows are merged into letter order
					// with the earlier ones.
					Collections.sort(SourceDateList, pinyinComparator);
					// A fresh adapter is installed instead of notifying the old one; the sidebar
					// listener reaches it through the adapter field.
					adapter = new AttentionAdapter(this, mListener, SourceDateList, this);
					lv.setAdapter(adapter);
					// After paging, scrolls to positions, the row count before the page was
					// requested.
					if(num.equals("3")){
						ListView listView=lv.getRefreshableView();
						listView.setSelection(positions);
						int positions1 = listView.getSelectedItemPosition();
						adapter.notifyDataSetChanged();
					}
				}else{
					if(!num.equals("3")){
						llNodata.setVisibility(View.VISIBLE);
						fl.setVisibility(View.GONE);
					}
				}
			}else if(!num.equals("3")){
				// A non-"1" status on a load or refresh hides the list and sidebar.
				sideBar.setVisibility(View.GONE);
				llNodata.setVisibility(View.VISIBLE);
				fl.setVisibility(View.GONE);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
    }
      
    /**
     * Returns the uppercased first letter of the spelling from characterParser when it is A–Z, and
     * "#" otherwise. The literal "null" and empty names also give "#", and so does a spelling that
     * starts with a digit.
     */
    private String getPy(String name) {
		if(!name.equals("null")){
			if (name.length() > 0) {
				String sortString = characterParser.getSelling(name);
				sortString = sortString.substring(0, 1).toUpperCase();					
				if (sortString.matches("[A-Z]")) {
					return sortString.toUpperCase();
				} else {
					return "#";
				}
			}
		}
		return "#";
	}
	
	// 刷新
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			AttentionAdapter adapter) {
		// 滑动刷新
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));

		rtflv.setAdapter(adapter);
	}
	// 下拉刷新
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView>{

		private PullToRefreshListView mPtflv = null;
		public MyOnRefreshListener2(PullToRefreshListView ptflv){
			mPtflv =  ptflv;
		}
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(MyFocusOn.this.getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME |DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
					label);
			refreshData();

		}
		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(MyFocusOn.this.getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME |DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
					label);
			moreData();
		}
	}
	@Override
	protected void onResume() {
		// Every resume resets isFriend to "0" and reloads the list from page 0.
		super.onResume();
		BasicString.isFriend="0";
		postgetcontact();
	}

	  
}
