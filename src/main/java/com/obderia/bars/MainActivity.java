/*
 * Hosts the main screen as five tabs, each an Intent to a separate activity. A RadioGroup at the
 * bottom switches between them by tag. On creation it reads the UID saved at login and starts two
 * background requests for the latest news and the latest friend activity. Their replies reach the
 * shared handler as messages 1 and 2 and may swap badge icons on the news and found buttons. Back
 * presses are caught in dispatchKeyEvent, and a second press within two seconds closes every
 * activity tracked by AppManager.
 */
package com.obderia.bars;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.AppManager;
import com.obderia.news.NewsTab;

import java.util.HashMap;

public class MainActivity extends TabActivity{
	
	private TabHost tabhost;
	
	private SharedPreferences sp;
	
	private RadioGroup RG;
	private RadioButton rb1,rb2,rb3,rb4,rb5;
	/**
	 * Records the selected tab as 1 yp, 2 news, 3 found, 4 my or 5 ras. The listener writes it and
	 * nothing here reads it.
	 */
	private int currentView = 1;
	
	String uid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.activity_main);
		
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// UID comes from the "userInfo" file that the login screen writes before opening this
		// activity. If it is absent, an empty string is still sent with both requests.
		uid = sp.getString("UID", "");
		
		tabhost = getTabHost();
		// These tag strings must match the ones passed to setCurrentTabByTag in the listener. The
		// tab order here does not follow the radio button fields rb1 to rb5.
		tabhost.addTab(tabhost.newTabSpec("yp").setIndicator("YP").setContent(new Intent(this, FragmentYp.class)));
		tabhost.addTab(tabhost.newTabSpec("news").setIndicator("NEWS").setContent(new Intent(this, NewsTab.class)));
		tabhost.addTab(tabhost.newTabSpec("ras").setIndicator("RAS").setContent(new Intent(this, RequirementsAndSkills.class)));
		tabhost.addTab(tabhost.newTabSpec("f").setIndicator("F").setContent(new Intent(this, Found.class)));
		tabhost.addTab(tabhost.newTabSpec("my").setIndicator("MY").setContent(new Intent(this, MyBaseInform.class)));
		tabhost.setCurrentTab(0);
		
		RG = (RadioGroup) findViewById(R.id.main_radio_group);
		RG.setOnCheckedChangeListener(checkedChangeListener);
			
		rb1 = (RadioButton)findViewById(R.id.main_rb_yp);
		rb2 = (RadioButton)findViewById(R.id.main_rb_news);
		rb3 = (RadioButton)findViewById(R.id.main_rb_found);
		rb4 = (RadioButton)findViewById(R.id.main_rb_my);
		rb5 = (RadioButton)findViewById(R.id.main_rb_requirements_and_skills);
	
		// Both requests run in parallel and their replies can arrive in either order, each tagged
		// with its own what code.
		getLastFrends();
		getNews();
	}
	
	/**
	 * 获取一条最新新闻
	 */
	private void getNews(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2 +"GetLastNews";
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// 异常返回值
				String returnStr="";
				try{
					returnStr = HttpPostMethod.sendPost(url, params,MainActivity.this);
				}catch (Exception e) {}
				Message msg = handler.obtainMessage();
				msg.what =1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 获取最新好友动态
	 */
	private void getLastFrends(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2 +"GetLastFrends";
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// 异常返回值
				String returnStr="";
				try{
					returnStr = HttpPostMethod.sendPost(url, params,MainActivity.this);
				}catch (Exception e) {}
				Message msg = handler.obtainMessage();
				msg.what =2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Runs on the thread that created the activity. Case 1 (news) sets rb2 to main_is_news1 only
	 * when unread is "0". Case 2 (friends) sets rb3 to main_is_news2 only when unread is anything
	 * else. Missing fields and parse errors are silently dropped.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			Drawable dr;
			switch (msg.what) {
			case 1:
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg
							.obj.toString());
					// String.valueOf turns a missing status into "null", so the equals check fails
					// instead of throwing.
					String status = String.valueOf(dataMap.get("status"));
					String ms = String.valueOf(dataMap.get("msg"));
					
					if(status.equals("1")){
						String unread = (String) dataMap.get("unread");
						if(unread.equals("0")){
							dr = getResources().getDrawable(R.drawable.main_is_news1);
							rb2.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);	
						}
					}
				} catch (Exception e) {}
				break;
			case 2:
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg
							.obj.toString());
					String status = String.valueOf(dataMap.get("status"));
					String ms = String.valueOf(dataMap.get("msg"));
					if(status.equals("1")){
						String unread = (String) dataMap.get("unread");
						if(!unread.equals("0")){
							dr = getResources().getDrawable(R.drawable.main_is_news2);
							rb3.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);	
						}
					}
				} catch (Exception e) {}
				break;
			default:
				break;
			}
		};
	};

	/** tab按钮 点击事件*/
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Drawable dr;
			if(checkedId == R.id.main_rb_yp){
					tabhost.setCurrentTabByTag("yp");
				currentView = 1;
			}else if(checkedId == R.id.main_rb_news){
					tabhost.setCurrentTabByTag("news");
					currentView = 2;
					// Selecting news or found puts the select drawable back on that button,
					// replacing any icon the handler set.
					dr = getResources().getDrawable (R.drawable.select_main_msg);  
					rb2.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);
			}else if(checkedId == R.id.main_rb_found){
					tabhost.setCurrentTabByTag("f");
					currentView = 3;
					dr = getResources().getDrawable (R.drawable.select_main_find);  
					rb3.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);
			}else if(checkedId == R.id.main_rb_my){
					tabhost.setCurrentTabByTag("my");
				currentView = 4;
			}else if (checkedId == R.id.main_rb_requirements_and_skills){
					tabhost.setCurrentTabByTag("ras");
				currentView = 5;
			}
			
		}
	};
	
	/**
	 * Resets rb1 to rb4 to white, then colors green the one matching wh, so wh 3 greens rb3. Any
	 * other value, such as 5, leaves all four white and rb5 untouched.
	 */
	private void setTabColor(int wh){
		int green = getResources().getColor(R.color.green);
		int dc = getResources().getColor(R.color.white);
		rb1.setTextColor(dc);
		rb2.setTextColor(dc);
		rb3.setTextColor(dc);
		rb4.setTextColor(dc);
		switch (wh) {
		case 1:
			rb1.setTextColor(green);
			break;
		case 2:
			rb2.setTextColor(green);
			break;
		case 3:
			rb3.setTextColor(green);
			break;
		case 4:
			rb4.setTextColor(green);
			break;
		}
	}
	
	/**
	 * Static, so it outlives a single instance within the process. Its initial 0 means the first
	 * press always shows the toast.
	 */
	private static long exitTime = 0l;
	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		 // Only ACTION_DOWN counts, so the up event of the same press is not taken as a second
		 // press. For example, a press at 10000 ms is more than 2000 after the last, so the toast
		 // shows and exitTime becomes 10000. Another press at 11500 gives 1500 and everything
		 // finishes, while one at 12500 would show the toast again. Returning true keeps the
		 // default back action from finishing the activity.
		 if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
	                && event.getAction() == KeyEvent.ACTION_DOWN) {
	            if ((System.currentTimeMillis() - exitTime) > 2000) 
	            {
	                Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
	                exitTime = System.currentTimeMillis();
	            } else {
	               AppManager.getAppManager().finishAllActivity();
	            }
	            return true;
	        }

		return super.dispatchKeyEvent(event);
	}
}
