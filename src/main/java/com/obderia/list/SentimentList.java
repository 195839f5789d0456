/*
 * Shows a ranked list of users from the GetCharmRange service, with a header for the current
 * user's own rank, nickname, score, sex and head picture. Setup reads UID and CITY from
 * preferences, looks up the city's area code in a local SQLite file, then loads the first page.
 * getData, refreshData and moreData each run on a worker thread and post the raw response to the
 * handler with what 1, 2 or 3. The handler parses it on the main thread and either replaces the
 * adapter or appends to it. The sex, time and city_id fields, set from the filter popup, feed
 * every request.
 */
package com.obderia.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.city.CityModel;
import com.obderia.db.BasicString;
import com.obderia.db.DBManager;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.userinfo.UserInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SentimentList extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout llBack,llSelector;
	// 声明全局变量  
	private PullToRefreshListView lv;
	// 创建保存listview数据的集合  
	public List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();  
	// 创建适配器  
	private SentimentAdapter adapter;
	
	private LinearLayout llSex,llMale,llFemale,llAll,llLocal,llCancel;
	private ImageView ivSex,ivMale,ivFemale,ivAll,ivLocal;
	private Button btSure;
	private SharedPreferences sp;
	/**
	 * True while the "local" filter row is ticked; it starts false and each tap on that row flips
	 * it.
	 */
	boolean flag;
	
	private TextView tvRanking,tvNickName,tvPopularity;
	
	String uid,city;
	/**
	 * time and sex go into every request; sex is "1" for the male row, "0" for the female row and
	 * "2" for all, which is the default.
	 */
	String provincid="0",time="0",sex="2";//地区，时间，性别
	private SQLiteDatabase database;
	/**
	 * cityId holds the area code found by getCityID and stays empty when no city is stored or none
	 * matches. city_id is the value actually sent as provincid: "0" unless the local filter is on
	 * and cityId is non-empty.
	 */
	String cityId = "";
	String city_id = "0";
	
	private PopupWindow selectWindow = null;
	private RoundImageView ivPic = null;
	
	@Override
	protected void findViewById() {
		setContentView(R.layout.sentiment_list);
		
		// Missing "UID" or "CITY" entries come back as empty strings, so later checks test length
		// rather than null.
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE); 
		uid = sp.getString("UID", "");
		city = sp.getString("CITY", "");
		
		llBack = (LinearLayout)findViewById(R.id.sl_ll_back);
		llSelector = (LinearLayout)findViewById(R.id.sl_ll_selector);
		llBack.setOnClickListener(this);
		llSelector.setOnClickListener(this);
		
		lv = (PullToRefreshListView)findViewById(R.id.pull_to_refresh_listview);
		adapter = new SentimentAdapter(this, list);  
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
        
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pisition, long id) {
				Bundle bundle = new Bundle();
				// The pull-to-refresh list counts its own header row, so position 1 is the first
				// data row and is mapped back to index 0 of the adapter's rows.
				Map<String, Object> map = adapter.aList.get(pisition - 1);
				String user_id = (String) map.get("Userid");
				String toPhone = (String) map.get("Phone");
				bundle.putString("USER_ID", user_id);
				bundle.putString("toPhone", toPhone);
				openActivity(UserInformation.class,bundle);
			}
		});
	   
		tvRanking = (TextView)findViewById(R.id.sentiment_tv_ranking);
		tvNickName = (TextView)findViewById(R.id.sentiment_tv_nickname);
		tvPopularity = (TextView)findViewById(R.id.is_tv_popularity);
		ivPic = (RoundImageView)findViewById(R.id.sentiment_tv_pic);
		ivSex = (ImageView)findViewById(R.id.ifn_iv_sex);
		llSex = (LinearLayout)findViewById(R.id.ifn_ll_sex_bg);
		
		// The lookup is skipped when the stored city is empty or the literal text "null"; cityId
		// then stays empty and the local filter falls back to "0".
		if("null".equals(city)||city.length() <= 0){
		}else{
			getCityID(city);
		}

		getData();
	}
	
	/**
	 * Finds the ZAREA row whose ZNAME equals the given name and stores its ZAREA_CODE in cityId.
	 * The DBManager open and close come first, and only then is area.sqlite opened directly from
	 * DBManager.DB_PATH.
	 */
	private void getCityID(String city_name){
		DBManager dbManager = new DBManager(this);
		dbManager.openDateBase();
		dbManager.closeDatabase();
		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/" + "area.sqlite", null);

		List<CityModel> list_city = new ArrayList<CityModel>();
		// The name is bound as a query argument rather than built into the SQL text.
		Cursor cursor = database.rawQuery("SELECT * FROM ZAREA WHERE ZNAME = ?", new String[]{city_name});
		int cursor_count = cursor.getCount(); 
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			CityModel c = new CityModel();
			c.setCityName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			c.setCityId(cursor.getString(cursor.getColumnIndex("ZAREA_CODE")));
			c.setNameSort(cursor.getString(cursor.getColumnIndex("Z_PINYIN")));
			
			String cn = c.getCityName();
			// Every row already matches ZNAME, so the first row's code is used and the loop stops
			// there.
			if(cn.equals(city_name)){
				cityId = c.getCityId();
				database.close();
				break;
			}
		}
		  
		database.close();
	}
	
	/**
	 * Loads the first 20 rows and sends uid, so the reply also carries the caller's own rank
	 * fields. It posts what 1, and the handler then rebuilds the header as well as the list.
	 */
	private void getData(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				String returnStr = "";
				
				HashMap<String, String> prarms = new HashMap<String,String>();
				prarms.put("limit","20");
				prarms.put("skip","0");
				prarms.put("provincid",city_id);
				prarms.put("time",time);
				prarms.put("sex",sex);
				prarms.put("uid",uid);
				String urlPath = BasicString.baseUrl + "GetCharmRange";
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, prarms,SentimentList.this);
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
	
	//下拉刷新数据，不带uid
	private void refreshData(){
		// Asks for the same first page as getData but posts what 2. The handler then replaces the
		// rows only when the reply is non-empty and ends the pull animation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String returnStr = "";
				
				HashMap<String, String> prarms = new HashMap<String,String>();
				prarms.put("limit","20");
				prarms.put("skip","0");
				prarms.put("provincid",city_id);
				prarms.put("time",time);
				prarms.put("sex",sex);
				String urlPath = BasicString.baseUrl + "GetCharmRange";
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, prarms,SentimentList.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
		
	}
	
	//上拉加载更多，已经加载到多少数据
	private void moreData(){
		// Loads the next page, using the number of rows already shown as the skip offset.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String returnStr = "";
				
				int len = adapter.aList.size();
				int num = len/20;
				
				// The next page is fetched only when the row count is a whole multiple of 20. With
				// 40 rows it sends skip 40. With 35 rows the last page was short, so no request is
				// made and an empty string is posted.
				if(len%20==0){
					HashMap<String, String> prarms = new HashMap<String,String>();
					prarms.put("limit","20");
					prarms.put("skip",String.valueOf(len));
					prarms.put("provincid",city_id);
					prarms.put("time",time);
					prarms.put("sex",sex);
					String urlPath = BasicString.baseUrl + "GetCharmRange";
					try {
						returnStr = HttpPostMethod.sendPost(urlPath, prarms,SentimentList.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The message is posted even when nothing was requested, so the handler still ends
				// the pull-up indicator.
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	private void initPullToRefreshListView(PullToRefreshListView rtflv,SentimentAdapter adapter) {
		// BOTH enables pull-down and pull-up, which reach onPullDownToRefresh and
		// onPullUpToRefresh on the listener below.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.sl_ll_back:
			backActivity();
			break;
		case R.id.sl_ll_selector:
			select();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views. The worker threads pass only the response text in msg.obj.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
			    	// Reply to getData: fills the header from top-level keys, then swaps in the
			    	// returned list when status is "1" and otherwise shows the server's msg.
			    	String returnStr = msg.obj.toString();
			    	try {
			    		HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
			    		String status = String.valueOf(dataMap.get("status"));
			    		String error = String.valueOf(dataMap.get("msg"));
			    		
			    		String myrange = String.valueOf(dataMap.get("myrange"));
			    		String nickname = String.valueOf(dataMap.get("nickname"));
			    		String headpic = String.valueOf(dataMap.get("headpic"));
			    		String Sex = String.valueOf(dataMap.get("sex"));
			    		String Charming = String.valueOf(dataMap.get("charming"));
			    		
			    		tvNickName.setText(nickname);
			    		// The score is cut at its decimal point and shown in units of ten thousand
			    		// when longer than four digits. For example, "123456.0" gives "123456",
			    		// which has six digits and is shown as "12万". "980.5" is shown as "980",
			    		// and a missing value as "0".
			    		if("null".equals(Charming)||Charming.length() <= 0){
			    			tvPopularity.setText("0");
			    		}else{
			    			String yun = Charming.substring(0, Charming.indexOf("."));
			    			if(yun.length()>4){
			    				tvPopularity.setText(yun.substring(0, yun.length()-4)+"万");
			    			}else{
			    				tvPopularity.setText(yun);
			    			}
			    		}
			    		tvRanking.setText(myrange);

			    		// Only "1" picks the male icon and blue background; any other value,
			    		// including a missing one, shows the female style.
			    		if(Sex.equals("1")){
							ivSex.setBackgroundResource(R.drawable.nearby_icon_male);
							llSex.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
						}else{
							ivSex.setBackgroundResource(R.drawable.nearby_icon_female);
							llSex.setBackgroundResource(R.drawable.nearby_iv_red_bg);
							}
			    		
			    		// The head picture path from the reply is appended to BasicString.PicUrl.
			    		OfenMethod.loadHeadImage(SentimentList.this,  BasicString.PicUrl+headpic, ivPic);
			    		if(status.equals("1")){//有用户返回
			    			// Replaces the field with the server's list, and the new adapter
			    			// shares it. An empty result also replaces the adapter, so the
			    			// previous rows are cleared.
			    			list = (List<Map<String, Object>>)dataMap.get("data");
			    			if(list != null){
			    				adapter = new SentimentAdapter(SentimentList.this, list);
			    				//listview添加适配器
			    				lv.setAdapter(adapter);
			    			}
			    		}else{
			    			disPlay(error);
			    		}
			    		
			    		
			    	} catch (Exception e) {
			    		e.printStackTrace();      
			    	}
			    	
					break;
				case 2:
					String returnStr2 = msg.obj.toString();
					try {
						HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr2);
						String status = String.valueOf(dataMap.get("status"));
						list = (List<Map<String, Object>>)dataMap.get("data");
						String msg2= String.valueOf(dataMap.get("msg"));
						
			    			// Unlike case 1, an empty or missing list leaves the current adapter
			    			// and rows in place.
			    			if(list!=null&&!list.isEmpty()){
			    				adapter = new SentimentAdapter(SentimentList.this, list);
								//listview添加适配器
			    				lv.setAdapter(adapter);
				    		}
			    		
			    	} catch (Exception e) {
			    		e.printStackTrace();      
						}
					// Ends the pull animation whether or not parsing succeeded. Case 1 never calls
					// this, because getData is not started by a pull.
					lv.onRefreshComplete();
					break;
				case 3:
					String returnStr3 = msg.obj.toString();
					try {
						HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr3);
						String status = String.valueOf(dataMap.get("status"));
						list = (List<Map<String, Object>>)dataMap.get("data");
						String msg3= String.valueOf(dataMap.get("msg"));
						
			    			if(list!=null&&!list.isEmpty()){
			    				// Appends the page to the adapter's own rows and redraws, keeping
			    				// the scroll position. This adapter.aList size is what moreData
			    				// uses as the next skip.
			    				adapter.aList.addAll(list);
			    				adapter.notifyDataSetChanged();
				    		}
			    		
			    	} catch (Exception e) {
			    		e.printStackTrace();      
						}
					lv.onRefreshComplete();
					break;
			}
		}
	};
	
	/**
	 * Routes pull-down to refreshData and pull-up to moreData after stamping the current date and
	 * time on the loading label.
	 */
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView>{
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			//pull to refresh 要实现的方法  
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			//pull to refresh 要实现的方法  
			moreData();
		}
	}
	
	/**
	 * Inflates a new full-screen filter popup on every call and rebinds the row fields to its
	 * views. The rows change sex and city_id at once, and Sure reloads through getData.
	 */
	private void select(){
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popLayout = mLayoutInflater.inflate(R.layout.list_dailog,null);
		
		llMale = (LinearLayout)popLayout.findViewById(R.id.ld_ll_male);
		llFemale = (LinearLayout)popLayout.findViewById(R.id.ld_ll_female);
		llAll = (LinearLayout)popLayout.findViewById(R.id.ld_ll_all);
		llLocal = (LinearLayout)popLayout.findViewById(R.id.ld_ll_local);
		llCancel = (LinearLayout)popLayout.findViewById(R.id.ld_ll_cancel);
		ivMale = (ImageView)popLayout.findViewById(R.id.ld_iv_male);
		ivFemale = (ImageView)popLayout.findViewById(R.id.ld_iv_female);
		ivAll = (ImageView)popLayout.findViewById(R.id.ld_iv_all);
		ivLocal = (ImageView)popLayout.findViewById(R.id.ld_iv_local);
		btSure = (Button)popLayout.findViewById(R.id.ld_bt_sure);
		
		llMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setBackgroundResource(R.drawable.report_tick);
				ivFemale.setBackgroundResource(R.drawable.report_tick0);
				ivAll.setBackgroundResource(R.drawable.report_tick0);
				sex = "1";
			}
		});
		
		llFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setBackgroundResource(R.drawable.report_tick0);
				ivFemale.setBackgroundResource(R.drawable.report_tick);
				ivAll.setBackgroundResource(R.drawable.report_tick0);
				sex = "0";
			}
		});
		
		llAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setBackgroundResource(R.drawable.report_tick0);
				ivFemale.setBackgroundResource(R.drawable.report_tick0);
				ivAll.setBackgroundResource(R.drawable.report_tick);
				sex = "2";
			}
		});
		
		llLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning local off always sends "0". Turning it on sends cityId, or "0" when the
				// city lookup found nothing.
				if(flag){
					ivLocal.setBackgroundResource(R.drawable.report_tick0);
					city_id = "0";
					flag = false;
				}else{
					ivLocal.setBackgroundResource(R.drawable.report_tick);
					if("null".equals(cityId)||cityId.length() <= 0){
						city_id = "0";
					}else{
						city_id = cityId;
					}
					
					flag = true;
				}
				
			}
		});
		
		// Cancel only closes the popup. Any sex or region change made by the rows above stays in
		// the fields and applies to the next request.
		llCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectWindow.dismiss();
			}
		});
		
		// Sure reloads with uid, so both the header and the list reflect the new filters.
		btSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
				selectWindow.dismiss();
			}
		});
		
		// The popup fills the screen and takes focus. It is given a background drawable, which
		// PopupWindow needs before outside touches and Back can dismiss it.
		selectWindow = new PopupWindow(popLayout, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, true );
	    selectWindow.setBackgroundDrawable(new BitmapDrawable());
		selectWindow.showAtLocation( (View) this.findViewById(R.id.sl_page), Gravity.CENTER, 0, 00);
	}
	
}
