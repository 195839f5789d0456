/*
 * Handles the phone-and-password login screen. findViewById loads the layout, pre-fills the last
 * saved phone, reads stored coordinates and city, and resolves a city code from the local area
 * database. onClick validates the input and calls Login, which posts the credentials on a worker
 * thread. The reply comes back through handler as message 1. On success the handler calls
 * UpdateLocation, which uploads the position on another thread and returns as message 2. It then
 * saves the user data to the "userInfo" preferences and opens MainActivity.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.city.CityModel;
import com.obderia.db.BasicString;
import com.obderia.db.DBManager;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginNew extends BaseActivity implements View.OnClickListener{

	private LinearLayout llBack;
	private EditText etPhone,etPassword;
	private Button btLogin;
	private TextView tvForget;
	
	/**
	 * Hold the last values read from the input fields. The Login worker thread and the handler's
	 * save step both read them, so onClick must set them before Login runs.
	 */
	String phone,password;
	
	private SharedPreferences sp;
	String uid;
	
	/**
	 * lat, lng and city are read from preferences in findViewById and sent unchanged by
	 * UpdateLocation. cityId stays "0" unless getCityID finds a row for the stored city.
	 */
	String lat,lng,city = "";
	String cityId = "0";
	
	private SQLiteDatabase database;
	
	@Override
	protected void findViewById() {
		setContentView(R.layout.login_new);	

		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Pre-fills the phone from the last successful login, which the handler saves under
		// "login_phone".
		phone = sp.getString("login_phone", "");
		
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		lat = sp.getString("LAT", BasicString.lat);
		lng = sp.getString("LNG", BasicString.lng);
		city = sp.getString("CITY", "");
		// The lookup runs only for a non-empty city that is not the literal text "null". A stored
		// "null" leaves cityId at "0".
		if(!city.equals("null")&&city.length()>0){
			getCityID(city);
		}
		
		etPhone = (EditText)findViewById(R.id.ln_et_phone);
		etPassword = (EditText)findViewById(R.id.ln_et_password);
		btLogin = (Button)findViewById(R.id.ln_bt_login);
		tvForget = (TextView)findViewById(R.id.ln_tv_forget);
		
		llBack = (LinearLayout)findViewById(R.id.ln_ll_back);
		llBack.setOnClickListener(this);
		btLogin.setOnClickListener(this);
		tvForget.setOnClickListener(this);
		
		etPhone.setText(phone);
	}
	//获取城市id
	private void getCityID(String city_name) {
		DBManager dbManager = new DBManager(this);
		dbManager.openDateBase();
		dbManager.closeDatabase();
		database = SQLiteDatabase.openOrCreateDatabase((DBManager.DB_PATH + "/"+ "area.sqlite"),null);
		
		List<CityModel> mCityList = new ArrayList<CityModel>();
		
		// The query already filters on ZNAME, so the first row returned matches city_name and the
		// loop takes that row's ZAREA_CODE and breaks. With no rows, cityId keeps its current
		// value.
		Cursor c= database.rawQuery("SELECT * FROM ZAREA WHERE ZNAME = ?", new String[]{city_name});
		int cursor_line_number=c.getCount();
		for (int i = 0; i < c.getCount(); i++) {
			
			c.moveToPosition(i);
			CityModel cityModel = new CityModel();
			cityModel.setCityName(c.getString(c.getColumnIndex("ZNAME")));
			cityModel.setCityId(c.getString(c.getColumnIndex("ZAREA_CODE")));
			cityModel.setNameSort(c.getString(c.getColumnIndex("Z_PINYIN")));
			
			String cn = cityModel.getCityName();
			
			if(cn.equals(city_name)){
				cityId = cityModel.getCityId();
				database.close();
				break;
			}
		}
		database.close();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_ll_back:	// 返回
			openActivity(LoginAndRegister.class);
			
			break;

		case R.id.ln_tv_forget:	// 忘记密码
			openActivity(RetrievePassword.class);
			
			break;
		case R.id.ln_bt_login:	// 登 录
			// The checks run in order and each one shows a message and breaks out before Login.
			// The password must be 6 to 20 characters inclusive, so "abc12" (5) is rejected and a
			// 20-character one passes.
			phone = etPhone.getText().toString();
			password = etPassword.getText().toString();
			if(phone.equals("")){
				disPlay("\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
				break;
			}
			if(!OfenMethod.isMobileNO(phone)){
				disPlay("\u624b\u673a\u53f7\u8f93\u5165\u683c\u5f0f\u9519\u8bef");
				break;
			}
			if(password.equals("")){
				disPlay("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
				break;
			}
			if(password.length()<6){
				disPlay("\u5bc6\u7801\u957f\u5ea6\u4e0d\u80fd\u5c0f\u4e8e6\u4e2a\u5b57\u7b26");
				break;
			}
			if(password.length()>20){
				disPlay("\u5bc6\u7801\u957f\u5ea6\u4e0d\u80fd\u5927\u4e8e20\u4e2a\u5b57\u7b26");
				break;
			}
			Login();
			break;
		default:
			break;
		}
	}
	// 登录处理
	Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// "status", "msg", "uid", "userid"
			case 1:
				try {
					String returnStr = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);

					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					if (status.equals("1")) {
						// uid is assigned before UpdateLocation because that method's thread reads
						// this field when it builds its parameters.
						uid = (String) dataMap.get("uid");
						UpdateLocation();
						// commit writes synchronously, so UID and the other values are stored
						// before MainActivity starts and reads UID from the same preferences file.
						sp.edit().putString("UID", uid).commit();
						sp.edit().putString("OWN_USER_ID", (String) dataMap.get("userid")).commit();
						sp.edit().putString("login_phone", phone).commit();
						sp.edit().putString("login_pw", password).commit();
						sp.edit().putString("USER_HEAD", (String) dataMap.get("headpic")).commit();
						EasyToolForMap.Uid = uid;
						
						openActivity(MainActivity.class);
					} else {
						disPlay(ms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:
				String returnStr2 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr2);

					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (status.equals("1")) {
						Log.e("TAG", "\u4e0a\u4f20\u6210\u529f");
					} else {
						Log.e("TAG", error);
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
	// 登录
	private void Login() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl+"login";
				// 异常返回值
				String returnStr="";
				// 请求链接参数
				HashMap<String, String> params = new HashMap<String, String>();
				// 封装参数
				params.put("unm", phone);
				params.put("pwd", password);
				
				try {
					// 传递HTTP POST请求
					returnStr = HttpPostMethod.sendPost(url, params,LoginNew.this);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when sendPost threw, carrying the empty returnStr, so
				// the handler receives exactly one reply per attempt.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	// 定位上传
	public void UpdateLocation() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("Lng", lng);
				params.put("Lat", lat);
				params.put("CityId", cityId);
				params.put("CityName", city);
				
				try {
					// 排序后字符串链接参数
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				String url = BasicString.baseUrl2 + "UpdateLocation";

				// 异常返回值
				String returnStr = "";

				try {
					// 传递HTTP POST请求
					returnStr = HttpPostMethod.sendPost(url, params,
							LoginNew.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reply goes back as what 2, which only writes a log entry.
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) navigates, and returning true consumes it so
		// the default back handling does not also run. Repeats from a held key fall through to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			openActivity(LoginAndRegister.class);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
