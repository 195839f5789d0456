/*
 * Shows a pull-to-refresh list backed by the public list, which starts empty and is handed to a
 * CBAdapter. findViewById binds the list, enables pulling from both ends and calls getData once.
 * Through MyOnRefreshListener2, a pull-down calls refreshData and a pull-up calls moreData. Each
 * of the three posts an empty parameter map to baseUrl2 on its own thread and ignores any
 * exception; the two gesture-driven ones then call finishRefresh.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.method.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class News extends BaseActivity{
	private SharedPreferences sp;
	private CBAdapter adapter;
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	 String uid;
	 private PullToRefreshListView lv;

	@Override
	protected void findViewById() {
		 setContentView(R.layout.chatter_boxs);
		 
		 sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		 uid = sp.getString("UID", "");
		 
		 lv = (PullToRefreshListView) findViewById(R.id.cb_pull_to_refresh);
		 adapter = new CBAdapter(this, list);
		 initPullToRefreshListView(lv, adapter);
		 getData();
	}
	
	 /**
	  * Initial load; it does not call finishRefresh because no pull gesture started an indicator.
	  */
	 private void getData() {
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                HashMap<String, String> params = new HashMap<String, String>();
	                // No endpoint name follows baseUrl2, so the request goes to baseUrl2 itself.
	                try {
	                	HttpPostMethod.sendPost(BasicString.baseUrl2, params, News.this);
	                } catch (Exception e) {
	                }
	            }
	        }).start();
	    }
	 
	 /**
	  * Same request as getData, sent on pull-down; the list's refresh indicator is finished once
	  * the request returns.
	  */
	 private void refreshData() {
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                HashMap<String, String> params = new HashMap<String, String>();
	                try {
	                	HttpPostMethod.sendPost(BasicString.baseUrl2, params, News.this);
	                } catch (Exception e) {
	                }
	                finishRefresh();
	            }
	        }).start();
	    }
	 
	 /**
	  * Runs on pull-up with the same request as refreshData.
	  */
	 private void moreData() {
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                HashMap<String, String> params = new HashMap<String, String>();
	                try {
	                	HttpPostMethod.sendPost(BasicString.baseUrl2, params, News.this);
	                	
	                } catch (Exception e) {
	                }
	                // Reached even when the post throws, since the catch swallows the exception,
	                // so the loading indicator is always stopped.
	                finishRefresh();
	            }
	        }).start();
	    }

	 /**
	  * Called from worker threads; posting to the list runs onRefreshComplete on the UI thread,
	  * where view changes must happen.
	  */
	 private void finishRefresh() {
	        lv.post(new Runnable() {
	            @Override
	            public void run() {
	                lv.onRefreshComplete();
	            }
	        });
	    }
	

	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			CBAdapter adapter) {
		// BOTH enables pull-down and pull-up, so the listener below receives both gestures.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);// 下拉刷新和上拉加载
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}

	/**
	 * Stamps the current time as the last-updated label before starting the request, so the label
	 * shows when the pull happened.
	 */
	class MyOnRefreshListener2 implements	PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView rtflv) {
			this.mPtflv = rtflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 下拉刷新需要做的操作
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// 显示最后更新的时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 上拉加载更多需要做的操作
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// 显示最后更新的时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			moreData();
		}
	}
	
}
