/*
 * Splash screen that waits three seconds and then routes to the guide on first launch, or
 * otherwise to MainActivity or LoginAndRegister depending on a stored UID. Meanwhile, if the
 * network is up, it starts location updates; a valid fix is stored in preferences and GftVariable,
 * resolved to a city ID through the local area database, and posted to UpdateLocation when a UID
 * exists. Two handlers split the work: mHandler does the delayed routing, while handler takes
 * background results from the location upload and from the XMPP login. The login helpers read and
 * write connection settings in the eim_login_set preferences.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obderia.city.CityModel;
import com.obderia.db.BasicString;
import com.obderia.db.DBManager;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.variable.GftVariable;

import im.manager.XmppConnectionManager;
import im.model.LoginConfig;
import im.service.IMChatService;
import im.service.IMSystemMsgService;
import im.service.ReConnectService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

import push.service.PushConnectService;

public class StartPage extends BaseActivity implements View.OnClickListener {
	LoginConfig loginConfig;
	private ViewFlipper viewFlipper;
	private Button btlogin, btregister;
	private ImageView iv;
	private static final long SPLASH_DELAY_MILLIS = 3000;
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	protected static final int IM_LOGIN = 10;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	/**
	 * city starts empty, lat and lng stay null until the first fix, and cityId stays "0" until a
	 * database lookup finds a match.
	 */
	String city = "", lat, lng, uid;
	String phone, password;
	String cityId = "0";
	static final String TAG = "MyLocation";
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	private long REFRESH_TIME = 3500;
	private Context context = null;
	private SharedPreferences sp;

	@Override
	protected void findViewById() {
		setContentView(R.layout.start_page);
		context = this;
		// userInfo holds the UID, the saved login phone and password, and the last LAT, LNG and
		// CITY written by the location listener.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// init only queues a delayed message, so the rest of this method finishes well before
		// routing runs.
		init();

		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);
		if (isConnect(this)) {
			InitLocation();
		} else {
			disPlay("网络异常，请检查是否打开网络连接");
		}
		// uid is assigned here, after init, but goHome reads it only when the 3000 ms message
		// fires, so it is always set by then; the "" default keeps it non-null.
		uid = sp.getString("UID", "");
		phone = sp.getString("login_phone", "");
		password = sp.getString("login_pw", "");
		// The UID is also copied into a static so EasyToolForMap.ConfigMap calls elsewhere can use
		// it.
		EasyToolForMap.Uid = uid;
	}

	boolean isFirstIn = false;

	private void init() {
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// The flag defaults to true when the key is absent, so a fresh install always goes to the
		// guide.
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		if (!isFirstIn) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void goHome() {
		// An empty UID means no saved login, so the user is sent to the login screen instead of
		// the main screen.
		if (uid.length() > 0) {
			Intent intent = new Intent(StartPage.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(StartPage.this, LoginAndRegister.class);
			startActivity(intent);
			finish();
		}
	}

	private void goGuide() {
		Intent intent = new Intent(StartPage.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result that carries no data closes this screen; every other result is
		// ignored.
		if (data == null) {
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

	/**
	 * Posts the user's coordinates, city ID and city name to UpdateLocation and reports the reply
	 * to handler case 1.
	 */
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
					// If ConfigMap throws, the assignment never happens and the unprocessed params
					// are sent as they are.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				final String url = BasicString.baseUrl2 + "UpdateLocation";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							StartPage.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when the request failed, carrying the empty string.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}

		}).start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, Object> dataMap = null;
			switch (msg.what) {
			// 更新用户地理位置的返回数据
			case 1:
				String returnStr = msg.obj.toString();
				try {
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					// A missing status makes equals throw; the catch then skips starting
					// PushConnectService below.
					if (status.equals("1")) {
						Log.e("TAG", "上传成功");
					} else {
						Log.e("TAG", error);
					}
					// The push service is started after any reply that parses with a status,
					// whether the upload succeeded or not.
					Intent pushService = new Intent(context,
							PushConnectService.class);
					context.startService(pushService);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// 登录过程
			case IM_LOGIN:
				// arg1 comes from IMLogin: 0 is success, 3 an XMPP 401 or 403, 4 any other XMPP
				// error, 5 any other exception.
				int IM_STATUS = msg.arg1;
				switch (IM_STATUS) {
				case 0:
					// The config is saved before the three services start, with the phone and
					// password the login thread put into it.
					saveLoginConfig(loginConfig);

					Intent chatservice = new Intent(context,
							IMChatService.class);
					context.startService(chatservice);
					Intent service = new Intent(context, ReConnectService.class);
					context.startService(service);
					Intent getSystemMsgservice = new Intent(context,
							IMSystemMsgService.class);
					context.startService(getSystemMsgservice);
					break;
				case 3:
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.message_invalid_username_password),
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.message_server_unavailable),
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.unrecoverable_error),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				Intent intent = new Intent();
				intent.setClass(StartPage.this, MainActivity.class);
				// Whatever the login outcome, the splash activity then finishes.
				finish();
				break;
			default:
				break;
			}
		}
	};

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Each coordinate is turned into the text of its double value through one buffer,
				// which is cleared before the longitude goes in.
				StringBuffer sb = new StringBuffer(256);
				sb.append(location.getLatitude());
				lat = sb.toString();
				sb.append("");
				sb.delete(0, sb.length());
				sb.append(location.getLongitude());
				lng = sb.toString();

				// The push service is started on every callback with a non-null location, valid
				// fix or not.
				Intent pushService = new Intent(context,
						PushConnectService.class);
				context.startService(pushService);

				// "4.9E-324" is the text of Double.MIN_VALUE; if either coordinate equals it, the
				// fix counts as invalid and the BasicString defaults are stored instead.
				if ((!lat.equals("4.9E-324")) && (!lng.equals("4.9E-324"))) {
					city = location.getCity();
					// getCityID sets cityId synchronously, so UpdateLocation below already sends
					// the looked-up ID.
					getCityID(city);
					GftVariable.lat = Double.parseDouble(lat);
					GftVariable.lng = Double.parseDouble(lng);
					sp.edit().putString("LAT", lat).commit();
					sp.edit().putString("LNG", lng).commit();
					sp.edit().putString("CITY", city).commit();
					
					if (uid.length() > 0 && city != null) {
						UpdateLocation();
					}
					// Stopping the client ends the requests repeated every 2000 ms once one valid
					// fix is handled; invalid fixes leave it running.
					onStop();// 停止发送位置请求
				} else {// 定位无效时使用默认经纬度
					sp.edit().putString("LAT", BasicString.lat).commit();
					sp.edit().putString("LNG", BasicString.lng).commit();
				}

			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing after routing also reaches onStop, so location updates end when the splash
		// goes away.
		mLocationClient.stop();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending routing messages keeps a destroyed splash from opening another
		// activity.
		mHandler.removeMessages(GO_HOME);
		mHandler.removeMessages(GO_GUIDE);
		super.onDestroy();
	}

	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度，默认值gcj02
		// A non-zero scan span makes the client deliver fixes repeatedly until it is stopped.
		option.setScanSpan(2000);// 设置发起定位请求的间隔时间为2000ms
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();

		Log.e(TAG, "mLocationClient = " + mLocationClient
				+ " mLocationClient.isStarted() ="
				+ mLocationClient.isStarted());
		// A one-off request is made only if start left the client running.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		} else
			Log.d("LocSDK6a", "locClient is null or not started");
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; a missing
	 * service or any exception gives false.
	 */
	public static boolean isConnect(Context context) {
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connect != null) {
				NetworkInfo info = connect.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {

					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return false;
	}

	private SQLiteDatabase database;

	/** 通过地区名 获取地区的ID */
	private void getCityID(String city_name) {
		DBManager dbUtils = new DBManager(this);
		dbUtils.openDateBase();
		dbUtils.closeDatabase();
		// The area database is opened directly from DBManager.DB_PATH after DBManager has opened
		// and closed it once.
		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
				+ "area.sqlite", null);
		ArrayList<CityModel> mArrayList = new ArrayList<CityModel>();

		// The query matches names exactly; the loop stops at the first row whose ZNAME equals
		// city_name, and if nothing matches, cityId keeps its previous value.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM ZAREA WHERE ZNAME =?",
				new String[] { String.valueOf(city_name) });
		int count = cursor.getCount();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			CityModel mCityModel = new CityModel();
			mCityModel.setCityName(cursor.getString(cursor
					.getColumnIndex("ZNAME")));
			mCityModel.setCityId(cursor.getString(cursor
					.getColumnIndex("ZAREA_CODE")));
			mCityModel.setNameSort(cursor.getString(cursor
					.getColumnIndex("Z_PINYIN")));
			mArrayList.add(mCityModel);

			String cn = mArrayList.get(i).getCityName();
			if (cn.equals(city_name)) {
				cityId = mArrayList.get(i).getCityId();
				database.close();
				break;
			}
		}
		database.close();
	}

	@Override
	public void onClick(View v) {
		// No view ids are handled here; every click falls through to default.
		switch (v.getId()) {
		default:
			break;
		}
	}

	private void IMLogin(final String userName, final String passWord) {
		// The config keeps the password field from preferences, while the connection below logs in
		// with the passWord argument.
		loginConfig = getLoginConfig();
		loginConfig.setPassword(password);
		loginConfig.setUsername(userName);
		// 配置连接信息
		XmppConnectionManager.getInstance().init(loginConfig);

		new Thread(new Runnable() {
			public void run() {

				Message message = null;
				try {
					XMPPConnection connection = XmppConnectionManager
							.getInstance().getConnection();
					// 连接到XMPP服务器
					connection.connect();
					connection.login(userName, passWord);
					// 更改在线状态
					Presence presence = new Presence(Presence.Type.available);
					connection.sendPacket(presence);
					// After login succeeds, the config's username becomes the saved phone before
					// it is handed to handler for saving.
					loginConfig.setUsername(phone);
					loginConfig.setPassword(password);
					loginConfig.setOnline(true);
					message = handler.obtainMessage(IM_LOGIN, 0, 0);

				} catch (Exception xee) {
					if (xee instanceof XMPPException) {
						XMPPException xe = (XMPPException) xee;
						final XMPPError error = xe.getXMPPError();
						// With no XMPPError attached, the code stays 0 and the failure is reported
						// as 4.
						int errorCode = 0;
						if (error != null) {
							errorCode = error.getCode();
						}
						if (errorCode == 401) {
							message = handler.obtainMessage(IM_LOGIN, 3, 0);
						} else if (errorCode == 403) {
							message = handler.obtainMessage(IM_LOGIN, 3, 0);
						} else {
							message = handler.obtainMessage(IM_LOGIN, 4, 0);
						}
					} else {
						message = handler.obtainMessage(IM_LOGIN, 5, 0);
					}

				}
				message.sendToTarget();
			}
		}).start();
	}

	/**
	 * Each setting falls back to a resource default when absent, except username and password,
	 * which default to null, and isFirstStart, which defaults to true.
	 */
	public LoginConfig getLoginConfig() {
		SharedPreferences preferences = getSharedPreferences("eim_login_set",
				MODE_PRIVATE);
		LoginConfig loginConfig = new LoginConfig();
		preferences.getString("xmpp_host", null);
		getResources().getString(R.string.xmpp_host);
		loginConfig.setXmppHost(preferences.getString("xmpp_host",
				getResources().getString(R.string.xmpp_host)));
		loginConfig.setXmppPort(preferences.getInt("xmpp_port",
				getResources().getInteger(R.integer.xmpp_port)));
		loginConfig.setUsername(preferences.getString("username", null));
		loginConfig.setPassword(preferences.getString("password", null));
		loginConfig.setXmppServiceName(preferences.getString(
				"xmpp_service_name", getResources().getString(
						R.string.xmpp_service_name)));
		loginConfig.setAutoLogin(preferences.getBoolean("isAutoLogin",
				getResources().getBoolean(R.bool.is_autologin)));
		loginConfig.setNovisible(preferences.getBoolean("isNovisible",
				getResources().getBoolean(R.bool.is_novisible)));
		loginConfig.setRemember(preferences.getBoolean("isRemember",
				getResources().getBoolean(R.bool.is_remember)));
		loginConfig.setFirstStart(preferences.getBoolean("isFirstStart", true));
		return loginConfig;
	}

	public void saveLoginConfig(LoginConfig loginConfig) {
		SharedPreferences preferences = getSharedPreferences("eim_login_set",
				MODE_PRIVATE);
		// Every key is committed in its own edit, so each one is a separate synchronous write.
		preferences.edit().putString("xmpp_host", loginConfig.getXmppHost())
				.commit();
		preferences.edit().putInt("xmpp_port", loginConfig.getXmppPort())
				.commit();
		preferences.edit()
				.putString("xmpp_service_name",
						loginConfig.getXmppServiceName()).commit();
		preferences.edit().putString("username", loginConfig.getUsername())
				.commit();
		preferences.edit().putString("password", loginConfig.getPassword())
				.commit();
		preferences.edit().putBoolean("isAutoLogin", loginConfig.isAutoLogin())
				.commit();
		preferences.edit().putBoolean("isNovisible", loginConfig.isNovisible())
				.commit();
		preferences.edit().putBoolean("isRemember", loginConfig.isRemember())
				.commit();
		// is_online is written here but is not among the keys getLoginConfig reads back.
		preferences.edit().putBoolean("is_online", loginConfig.isOnline())
				.commit();
		preferences.edit()
				.putBoolean("isFirstStart", loginConfig.isFirstStart())
				.commit();
	}

}
