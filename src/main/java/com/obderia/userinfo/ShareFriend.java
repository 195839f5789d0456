/*
 * Shows the user's contacts in a pull-to-refresh list and, depending on the "page" extra the
 * screen was opened with, sends a gift to the tapped contact, shares with them, or hands them back
 * to the caller. Each network call (first load, refresh, next page, share, gift) runs on its own
 * thread and posts the raw reply string to the handler under its own what code. The handler then
 * parses the reply on the main thread and updates the list or closes the screen. Rows live in the
 * adapter's aList, which the click listener and moreData both read, so a load that installs a new
 * adapter also changes what they see. initViews, run from findViewById, must come first because it
 * reads uid and the mode.
 */
package com.obderia.userinfo;

import android.content.Intent;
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
import com.obderia.my.AttentionAdapter;
import com.obderia.sort.SortModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**  分享朋友
 */
public class ShareFriend extends BaseActivity {

	/**
	 * The "userInfo" preferences file; it is read once in initViews for the current user's UID.
	 */
	private SharedPreferences sp;
	String uid;
	private LinearLayout llBack;
	private PullToRefreshListView lv;
	private ShareFriendAdapter adapter;
	/**
	 * Holds the last parsed "interests" array. Each reply replaces this reference, and cases 1 and
	 * 2 hand it to a new adapter, which keeps the same list.
	 */
	List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
	/**
	 * Never changed in this class, so the first load and pull-down refresh both ask for page 0;
	 * moreData works out its own page number.
	 */
	int page=0;
	int pagesize=20;
	private CharacterParser characterParser;
	private List<SortModel> SourceDateList;
	private PinyinComparator pinyinComparator;
	private SideBar sideBar;
	private TextView dialog;
	private AttentionAdapter sortAdapter;
	private LinearLayout llNodata;
	private FrameLayout fl;
	private String goType="";
	/**
	 * type is the "page" extra that picks what a tap does. Userid is the last tapped contact, read
	 * by share() and SendGift().
	 */
	String goodsId,goodsNum,type,Userid;
	// 1: 首次加载 2: 下拉刷新 3: 加载更多 4: 推荐 5: 赠送
	Handler handler=new Handler(){
		// Created during construction on the main thread, so the view updates below run there and
		// not on the worker threads. Each case catches parse errors and only prints them.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
	         case 1:
	        	 String returnStr=msg.obj.toString();
		                try {
		                    HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
		                    String status=String.valueOf(dataMap.get("status"));
		                    list = (List<Map<String, Object>>) dataMap.get("interests");
		                    String error=String.valueOf(dataMap.get("msg"));
		                    // Data is shown only when status is "1". An empty list swaps the list
		                    // frame for the no-data panel, and any other status shows the server's
		                    // msg text.
		                    if(status.equals("1")){
		                    	if(list.size()>0){
		                    	// A fresh adapter is built around the parsed list, so later clicks
		                    	// and moreData read this list through adapter.aList.
		                    	adapter=new ShareFriendAdapter(ShareFriend.this, list);
	                    		lv.setAdapter(adapter);
	                    		adapter.notifyDataSetChanged();
		                    		}else {
									llNodata.setVisibility(View.VISIBLE);
									fl.setVisibility(View.GONE);
								}
		                    }else{
		                    	disPlay(error);
		                    }
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
				break;
			case 2:
                String returnStr2=msg.obj.toString();
                try {
                    HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr2);
                    String status=String.valueOf(dataMap.get("status"));
                    list = (List<Map<String, Object>>) dataMap.get("interests");
                    String error=String.valueOf(dataMap.get("msg"));
                    	// Refresh ignores status and decides only on whether a non-empty list came
                    	// back.
                    	if(list!=null&&!list.isEmpty()){
                    	adapter=new ShareFriendAdapter(ShareFriend.this, list);
                		lv.setAdapter(adapter);
                		adapter.notifyDataSetChanged();
                    	}else {
							llNodata.setVisibility(View.VISIBLE);
							fl.setVisibility(View.GONE);
						}
                } catch (Exception e) {
                    e.printStackTrace();
                }
		        // This sits outside the try so it runs even when parsing fails; otherwise the
		        // pull-down header would keep spinning.
		        lv.onRefreshComplete();
				break;
			case 3:
                String returnStr3=msg.obj.toString();
                try {
                    HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr3);
                    String status=String.valueOf(dataMap.get("status"));
                    list = (List<Map<String, Object>>) dataMap.get("interests");
                    String error=String.valueOf(dataMap.get("msg"));
                    	if (list != null&&!list.isEmpty()) {
                    	   // Appends the next page to the current adapter's list rather than
                    	   // replacing it, so earlier rows stay. An empty or missing page leaves
                    	   // the list as it is.
                    	   adapter.aList.addAll(list);
                    	   adapter.notifyDataSetChanged();
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
		        lv.onRefreshComplete();
			break;
		case 4:
            String returnStr4=msg.obj.toString();
            try {
                HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr4);
                String status=String.valueOf(dataMap.get("status"));
                String error=String.valueOf(dataMap.get("msg"));
                // On success the screen closes right after the message. On failure it stays open
                // so another contact can be picked.
                if(status.equals("1")){
            		disPlay("推荐成功");
            		finish();
                }else{
                	disPlay(error);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
         break;
			case 5:
		        String returnStr5=msg.obj.toString();
		        try {
		            HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr5);
		            String status=String.valueOf(dataMap.get("status"));
		            String error=String.valueOf(dataMap.get("msg"));
		            // Same handling as the share reply, with a gift-sent message instead.
		            if(status.equals("1")){
		        		disPlay("赠送成功");
		        		finish();
		            }else{
		            	disPlay(error);
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		     break;
			default:
				break;
			}
		}
	};
	@Override
	protected void findViewById() {
		setContentView(R.layout.share_friend);
		initViews();
	}
    /**
     * 初始化方法
     */
	private void initViews() {
		// If no UID is stored, the empty string "" is used and is still sent with every request.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		BasicString.isFriend ="1";
		try {
			// A missing extras bundle is caught and ignored here. Gift id and count are read only
			// when the mode is "1".
			Bundle bunlde = getIntent().getExtras();
			type=bunlde.getString("page");
			if(type.equals("1"))
			{
				 goodsId=bunlde.getString("gift_id");
				 goodsNum=bunlde.getString("gift_num");
			}
		} catch (Exception e) {	}
		llNodata = (LinearLayout) findViewById(R.id.sf_ll_data);
		fl = (FrameLayout) findViewById(R.id.sf_fl);
		lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// An adapter over the still-empty list is installed first, so the list has something to
		// draw before the first reply arrives.
		adapter=new ShareFriendAdapter(ShareFriend.this, list);
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list counts its header row, so tapping the first contact
				// gives position 1, which maps to aList index 0.
				Map<String, Object> map=adapter.aList.get(position-1);
				 Userid=(String) map.get("Userid");
				String Phone=(String) map.get("Phone");
				String Nickname=(String) map.get("Nickname");
				String Head_pic=(String) map.get("Head_pic");
				// Mode "1" sends the gift and "2" shares. "21" returns the contact's id, nickname,
				// avatar and phone with result code 21 and closes. Any other value does nothing.
				if(type.equals("1")){
				SendGift();
				}else if(type.equals("2")){
				  share();
				}else if(type.equals("21")){
					Intent intent=new Intent();
			        intent.putExtra("Userid", Userid);
			        intent.putExtra("Nickname", Nickname);
			        intent.putExtra("Head_pic", Head_pic);
			        intent.putExtra("Phone", Phone);
			        setResult(21, intent);
					finish();
					}
			}
		});
		llBack = (LinearLayout) findViewById(R.id.sf_ll_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts the first load as soon as the views are wired.
		postgetcontact();
	}

	/**
	 * Fetches the first page of contacts (type "2", page from the field, pagesize rows) off the
	 * main thread. A network failure leaves returnStr empty, and it is still posted as what 1, so
	 * the handler always gets a reply.
	 */
	private void postgetcontact() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl+"getcontact";
				String returnStr="";
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("userid", uid);
				map.put("type", "2");
				map.put("page",String.valueOf(page));
				map.put("limit", ""+pagesize);
				try {
					returnStr=HttpPostMethod.sendPost(urlPath, map, ShareFriend.this);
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
	   * Sends the same request as postgetcontact but posts it as what 2, so the handler replaces
	   * the list and closes the pull-down header.
	   */
	  private void refreshData() {
			new Thread(new Runnable() {
				public void run() {				
					String urlPath=BasicString.baseUrl+"getcontact";
					String returnStr="";
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("userid", uid);
					map.put("type", "2");
					map.put("page",String.valueOf(page));
					map.put("limit", ""+pagesize);
					try {
						returnStr=HttpPostMethod.sendPost(urlPath, map, ShareFriend.this);
					} catch (Exception e) {	e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.obj = returnStr;
					msg.sendToTarget();
				}
				}).start();
	  }
	  
	  
	  /**
	   * Loads the page after the rows already shown. It reads adapter.aList.size() on the worker
	   * thread.
	   */
	  private void moreData() {
			new Thread(new Runnable() {		
				@Override
				public void run() {
					String urlPath=BasicString.baseUrl+"getcontact";
					int count=adapter.aList.size();
					// Pages count from 0. For example, 40 rows held with pagesize 20 gives 40 / 20
					// = 2, so page 2 is requested.
					int pagead=count/pagesize;
					String returnStr="";
					// 只有当前页已满时才请求下一页
					if(count%pagesize==0)
					{
						// Reached only when count is a multiple of 20. With 35 rows, 35 % 20 = 15,
						// so this block is skipped.
						HashMap<String, String> map=new HashMap<String, String>();
						map.put("userid", uid);
						map.put("type", "2");
						map.put("page",String.valueOf(pagead));
						map.put("limit", ""+pagesize);
						try {
							returnStr=HttpPostMethod.sendPost(urlPath, map, ShareFriend.this);
						} catch (Exception e) {e.printStackTrace();
						}
					}
					// Posted even when no request was made, so the what-3 branch always runs
					// onRefreshComplete.
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = returnStr;
					msg.sendToTarget();
				}
	      }).start();
	  }
	  
	  /**
	   * Posts the current uid and the tapped contact's Userid to the share endpoint on baseUrl2.
	   * Errors are swallowed, and an empty reply still reaches the handler as what 4.
	   */
	  private void share() {
			new Thread(new Runnable() {
				public void run() {
					String url=BasicString.baseUrl2+"share";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("userId", Userid);
					String returnStr="";
					try {
						returnStr =HttpPostMethod.sendPost(url, params, ShareFriend.this);
					} catch (Exception e) {	}
				Message msg= handler.obtainMessage();
				msg.what=4;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
			}).start();	
	}
	  
	/**
	 * 赠送礼物给选中的好友
	 */
	protected void SendGift() {
		// Gift id and count come from the launch extras and touid from the tapped row; this method
		// is only called in mode "1".
		new Thread(new Runnable() {
		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("goodsid", goodsId);  
			params.put("goodsnum", goodsNum);
			params.put("touid", Userid);
			params.put("sendmsg", "");
			try {
				// The map is passed through EasyToolForMap.ConfigMap with the uid. If that throws
				// an encoding error, the original four parameters are sent unchanged.
				params = EasyToolForMap.ConfigMap(params,true,uid);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String  url= BasicString.baseUrl2+"sendgoods";
			String returnStr = ""; 
			try {
			returnStr = HttpPostMethod.sendPost(url, params, ShareFriend.this);
			} catch (Exception e) {	e.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			msg.what = 5;
			msg.obj = returnStr;
			msg.sendToTarget();
		}
		}).start();
	}

	  /**
	    * 初始化下拉刷新列表
	    * @param rtflv
	    */
	     private void initPullToRefreshListView(PullToRefreshListView rtflv,
				ShareFriendAdapter adapter2) {
			// BOTH enables pull-down, which calls refreshData, and pull-up, which calls moreData,
			// through the listener below.
			rtflv.setMode(PullToRefreshBase.Mode.BOTH);
			rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
			rtflv.setAdapter(adapter2);
		}
	     
	     /**
	      * Maps the two pull gestures onto the reload and next-page requests. The callbacks use
	      * the refreshView argument rather than mPtflv.
	      */
	     class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		        private PullToRefreshListView mPtflv;

		        public MyOnRefreshListener2(PullToRefreshListView ptflv) {
		            mPtflv = ptflv;
		        }

		        @Override
		        public void onPullDownToRefresh(
		                PullToRefreshBase<ListView> refreshView) {
		            // Stamps the header with the current date and time, abbreviated, before the
		            // request starts.
		            String label = DateUtils.formatDateTime(
		                    getApplicationContext(),
		                    System.currentTimeMillis(),
		                    DateUtils.FORMAT_SHOW_TIME
		                            | DateUtils.FORMAT_SHOW_DATE
		                            | DateUtils.FORMAT_ABBREV_ALL);
		            refreshView.getLoadingLayoutProxy()
		                    .setLastUpdatedLabel(label);
		        	refreshData();
		        }
			 @Override
		        public void onPullUpToRefresh(
		                PullToRefreshBase<ListView> refreshView) {
		            String label = DateUtils.formatDateTime(
		                    getApplicationContext(),
		                    System.currentTimeMillis(),
		                    DateUtils.FORMAT_SHOW_TIME
		                            | DateUtils.FORMAT_SHOW_DATE
		                            | DateUtils.FORMAT_ABBREV_ALL);
		            refreshView.getLoadingLayoutProxy()
		                    .setLastUpdatedLabel(label);
		            moreData();
		        }

		   
		    	}
	    
}
