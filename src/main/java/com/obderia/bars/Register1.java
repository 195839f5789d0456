/*
 * Drives phone-number sign-up in four stages. First it requests an SMS code, then registers over
 * HTTP, then logs in over HTTP (posting the location alongside), and finally registers and logs in
 * the same phone and password on the XMPP chat server. Every network call runs on its own worker
 * thread and reports back to the main-thread handler through a distinct message code (1, 2, 3, 20,
 * IM_REGIST, IM_LOGIN). That handler decides the next stage, so the steps are chained only through
 * its switch. The phone and password fields filled in onClick are shared by all stages and read
 * later by the threads.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.city.CityModel;
import com.obderia.db.BasicString;
import com.obderia.db.DBManager;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;

import im.manager.ContacterManager;
import im.manager.XmppConnectionManager;
import im.model.LoginConfig;
import im.service.IMChatService;
import im.service.IMSystemMsgService;
import im.service.ReConnectService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 注册1
 */
public class Register1 extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack, llAgreement;
	private EditText etPhone, etCode, etPassWord;
	private Button btRegister;

	/**
	 * Copied from the input boxes when a button is clicked; background threads and the handler
	 * read these fields later, so they always hold the values of the most recent click.
	 */
	String phone, vCode, password;

	/**
	 * Locks the "send code" text for the countdown after a code request; created once in
	 * findViewById.
	 */
	private TimeCount timeCount;

	private TextView tvVerificationCode;

	/**
	 * Sent unchanged as the InviteCode parameter of every registration request.
	 */
	String iCode = "FFFFFg";

	/**
	 * Starts as "0"; onClick only blocks registration when this equals "2", and nothing in this
	 * class reassigns it.
	 */
	String sex = "0";

	private SharedPreferences sp;

	/**
	 * Read from the userInfo preferences with BasicString defaults, and sent only by
	 * UpdateLocation.
	 */
	String lng, lat;

	/**
	 * Set from the Register reply and sent by UpdateLocation as the user key.
	 */
	String uid;
	
	/**
	 * Stays "0" unless getCityID finds a row for the stored city name.
	 */
	String cityId = "0";

	private SQLiteDatabase database;
	private Context context;

	/**
	 * Message codes for the chat-server results, kept apart from the HTTP codes 1, 2, 3 and 20 in
	 * the same handler.
	 */
	private final int IM_LOGIN = 10;
	private final int IM_REGIST = 11;

	/**
	 * City name from the userInfo preferences; both an empty value and the literal text "null"
	 * count as no city.
	 */
	String city= "";
	/**
	 * Built once from saved preferences, then overwritten by IMRegist and IMLogin, and persisted
	 * by saveLoginConfig after a successful chat login.
	 */
	LoginConfig loginConfig;
	
	@Override
	protected void findViewById() {
		setContentView(R.layout.register1);
		context = this;
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		lat = sp.getString("LAT", BasicString.lat);
		lng = sp.getString("LNG", BasicString.lng);
		city = sp.getString("CITY","");
		
		// The city lookup runs synchronously here, before the views are bound, so cityId is ready
		// before any UpdateLocation call.
		if (!city.equals("null") && city.length() > 0) {
			getCityID(city);
		}


		llBack = (LinearLayout) findViewById(R.id.r1_ll_back);
		etPhone = (EditText) findViewById(R.id.r1_et_phone);
		etCode = (EditText) findViewById(R.id.r1_et_verification_code);
		etPassWord = (EditText) findViewById(R.id.r1_et_password);
		tvVerificationCode = (TextView) findViewById(R.id.r1_tv_verification_code);
		btRegister = (Button) findViewById(R.id.r1_bt_register1);
		llAgreement = (LinearLayout) findViewById(R.id.r1_ll_agreement);

		llBack.setOnClickListener(this);
		llAgreement.setOnClickListener(this);
		tvVerificationCode.setOnClickListener(this);
		btRegister.setOnClickListener(this);
		loginConfig = getLoginConfig();
		// 90000 ms total with a tick every 1000 ms, so the code text counts down roughly 90
		// seconds before it becomes clickable again.
		timeCount = new TimeCount(90000, 1000);
		

	}
	/**
	 * Looks up the area code for a city name in area.sqlite on the calling thread. The ZAREA rows
	 * whose ZNAME equals the name are walked in order, and the first whose name compares equal
	 * sets cityId. With no rows, cityId keeps "0".
	 */
	private void getCityID(String city_name) {
		DBManager dbManager = new DBManager(this);
		// dbManager is opened and closed here, and the file is then opened directly from
		// DBManager.DB_PATH rather than through dbManager.
		dbManager.openDateBase();
		dbManager.closeDatabase();
		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
				+ "area.sqlite", null);
		SQLiteDatabase db = database;
		ArrayList<CityModel> cities = new ArrayList<CityModel>();
		Cursor cursor = db.rawQuery("SELECT * FROM ZAREA WHERE ZNAME = ?",
				new String[] { city_name });
		int count=cursor.getCount();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			CityModel cm = new CityModel();
			cm.setCityName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			cm.setCityId(cursor.getString(cursor.getColumnIndex("ZAREA_CODE")));
			cm.setNameSort(cursor.getString(cursor
					.getColumnIndex("Z_PINYIN")));
			String cn = cm.getCityName();
			// This repeats the query's filter, so normally the first row matches and the loop
			// stops there.
			if (cn.equals(city_name)) {
				cityId = cm.getCityId();
				database.close();
				break;
			}
		}
		database.close();
	}
	
	/**
	 * Creates the chat account on a worker thread by sending an in-band Registration IQ after
	 * connecting. The reply is mapped into arg1: 1 success, 2 conflict (the account already
	 * exists), 0 any other error, 3 for a failed connect or no reply within Smack's reply timeout.
	 * The handler treats 1 and 2 alike and goes on to IMLogin.
	 */
	private void IMRegist(final String userName, final String passWord) {
		loginConfig.setPassword(passWord);
		loginConfig.setUsername(userName);
		// The manager is re-initialised with this config before getConnection, so the connection
		// uses the host, port and credentials just set.
		XmppConnectionManager.getInstance().init(loginConfig);
		new Thread(new Runnable() {

			@Override
			public void run() {
				XMPPConnection connection = XmppConnectionManager.getInstance()
						.getConnection();
				try {
					connection.connect();
				} catch (XMPPException e) {
					e.printStackTrace();
					handler.obtainMessage(IM_REGIST, 3, 0).sendToTarget();
					return;
				}
				Message msg;
				Registration reg = new Registration();
				reg.setType(IQ.Type.SET);
				reg.setTo(loginConfig.getXmppServiceName());
				reg.setUsername(userName);
				reg.setPassword(passWord);
				reg.addAttribute("android", "geolo_createUser_android");
				// Matching on both packet id and IQ type collects only the reply to this one
				// request. The collector exists before sendPacket, so a fast reply is not lost.
				PacketFilter filter = new AndFilter(new PacketIDFilter(
						reg.getPacketID()), new PacketTypeFilter(IQ.class));
				PacketCollector collector = connection
						.createPacketCollector(filter);
				connection.sendPacket(reg);
				IQ result = (IQ) collector.nextResult(SmackConfiguration
						.getPacketReplyTimeout());
				// Stops the collector once one result (or null on timeout) has been taken, so it
				// no longer queues packets.
				collector.cancel();
				if (result == null) {
					msg = handler.obtainMessage(IM_REGIST, 3, 0);
				} else if (result.getType() == IQ.Type.ERROR) {
					// A duplicate username is recognised only by the error's string form being
					// "conflict(409)", ignoring case.
					if (result.getError().toString()
							.equalsIgnoreCase("conflict(409)")) {
						msg = handler.obtainMessage(IM_REGIST, 2, 0);
					} else {
						msg = handler.obtainMessage(IM_REGIST, 0, 0);
					}
				} else {
					msg = handler.obtainMessage(IM_REGIST, 1, 0);
				}
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Logs in to the chat server on a worker thread and announces the user as available. In
	 * invisible mode it then sends an unavailable presence to each roster entry. On success the
	 * config takes the phone as username, keeps the password only when isRemember is set, and is
	 * marked online. arg1 is 0 on success, 3 for XMPP error codes 401 or 403, 4 for other XMPP
	 * errors (including those with no error object, code 0), and 5 for any other exception. The
	 * progress dialog shown here is dismissed in the IM_LOGIN case of the handler.
	 */
	private void IMLogin(final String userName, final String passWord) {
		loginConfig.setPassword(password);
		loginConfig.setUsername(userName);
		XmppConnectionManager.getInstance().init(loginConfig);
		showProgressDialog("正在登录，请稍后...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg;
				try {
					XMPPConnection connection = XmppConnectionManager
							.getInstance().getConnection();
					connection.connect();
					connection.login(userName, passWord);
					// 更改在线状态
					connection.sendPacket(new Presence(Presence.Type.available));
					if (loginConfig.isNovisible()) {
						Presence presence = new Presence(
								Presence.Type.unavailable);
						Collection<RosterEntry> rosters = connection
								.getRoster().getEntries();
						for (RosterEntry entry : rosters) {
							presence.setTo(entry.getUser());
							connection.sendPacket(presence);
						}
					}

					// 保存用户名
					loginConfig.setUsername(phone);
					// 保存密码
					if (loginConfig.isRemember()) {
						loginConfig.setPassword(password);
					} else {
						loginConfig.setPassword("");
					}

					loginConfig.setOnline(true);

					ContacterManager.init(connection);

					msg = handler.obtainMessage(IM_LOGIN, 0, 0);
				} catch (Exception xee) {
					if (xee instanceof XMPPException) {
						XMPPException xe = (XMPPException) xee;
						final XMPPError error = xe.getXMPPError();
						int errorCode = 0;
						if (error != null) {
							errorCode = error.getCode();
						}
						// Both 401 and 403 are reported to the user as a wrong username or
						// password.
						if (errorCode == 401) {
							msg = handler.obtainMessage(IM_LOGIN, 3, 0);
						} else if (errorCode == 403) {
							msg = handler.obtainMessage(IM_LOGIN, 3, 0);
						} else {
							msg = handler.obtainMessage(IM_LOGIN, 4, 0);
						}
					} else {
						msg = handler.obtainMessage(IM_LOGIN, 5, 0);
					}
				}
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Re-binds ContacterManager to the manager's current connection from the main thread after a
	 * successful chat login.
	 */
	private void conPeason() {
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		ContacterManager.init(connection);
	}

	/**
	 * Builds a config from the eim_login_set preferences, filling every missing key from resource
	 * defaults; isFirstStart defaults to true. The host is taken from preferences whenever the key
	 * exists, so a stored empty string is kept instead of the resource value.
	 */
	public LoginConfig getLoginConfig() {
		SharedPreferences sp = getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);
		LoginConfig loginConfig = new LoginConfig();

		if (sp.getString("xmpp_host", null) != null) {
			loginConfig.setXmppHost(sp.getString("xmpp_host", ""));
		} else {
			loginConfig.setXmppHost(getResources().getString(R.string.xmpp_host));
		}
		loginConfig.setXmppPort(sp.getInt("xmpp_port",
				getResources().getInteger(R.integer.xmpp_port)));
		loginConfig.setUsername(sp.getString("username", null));
		loginConfig.setPassword(sp.getString("password", null));
		loginConfig.setXmppServiceName(sp.getString("xmpp_service_name",
				getResources().getString(R.string.xmpp_service_name)));
		loginConfig.setAutoLogin(sp.getBoolean("isAutoLogin",
				getResources().getBoolean(R.bool.is_autologin)));
		loginConfig.setNovisible(sp.getBoolean("isNovisible",
				getResources().getBoolean(R.bool.is_novisible)));
		loginConfig.setRemember(sp.getBoolean("isRemember",
				getResources().getBoolean(R.bool.is_remember)));
		loginConfig.setFirstStart(sp.getBoolean("isFirstStart", true));

		return loginConfig;
	}

	/**
	 * Posts the phone to SendRegisterCode. If ConfigMap throws, the plain map is sent; if the post
	 * throws, an empty reply string is delivered. Either way the handler always receives message
	 * 1.
	 */
	private void getCode() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "SendRegisterCode";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("phone", phone);
				try {
					map = EasyToolForMap.ConfigMap(map, true, "");
				} catch (Exception e) {

				}
				// Starting from "" means msg.obj is never null, so the handler's toString call
				// cannot fail on it.
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, map,
							Register1.this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		}).start();
	}

	/**
	 * Posts the sign-up form on a worker thread and hands the reply to the handler as message 2,
	 * where the dialog shown here is dismissed.
	 */
	public void Register() {
		showProgressDialog("正在注册...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "Register";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("phone", phone);
				map.put("VerifyCode", vCode);
				map.put("pwd", password);
				map.put("InviteCode", iCode);
				map.put("sex", sex);

				try {
					map = EasyToolForMap.ConfigMap(map, true, "");
				} catch (Exception e) {

				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, map,
							Register1.this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		}).start();

	}

	/**
	 * Sends uid, coordinates and city to UpdateLocation; the handler's case 3 only logs the
	 * outcome.
	 */
	public void UpdateLocation() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uid", uid);
				map.put("Lng", lng);
				map.put("Lat", lat);
				map.put("CityId", cityId);
				map.put("CityName", city);
				try {
					map = EasyToolForMap.ConfigMap(map, true, "");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String url = BasicString.baseUrl2 + "UpdateLocation";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, map,
							Register1.this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		}).start();

	}
	/**
	 * Posts phone and password as unm and pwd to baseUrl (not baseUrl2) without passing the map
	 * through ConfigMap; the reply arrives as message 20.
	 */
	private void Login() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				String url = BasicString.baseUrl + "login";

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("unm", phone);
				map.put("pwd", password);

				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, map,
							Register1.this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				Message msg = handler.obtainMessage();
				msg.what = 20;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	

	/**
	 * Writes every config field to eim_login_set, each in its own editor committed synchronously
	 * on the calling thread. is_online is written here but getLoginConfig does not read it back.
	 */
	public void saveLoginConfig(LoginConfig loginConfig) {
		SharedPreferences sp = getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);

		// 保存HOST
		sp.edit().putString("xmpp_host", loginConfig.getXmppHost()).commit();
		// 保存PORT
		sp.edit().putInt("xmpp_port", loginConfig.getXmppPort()).commit();

		// 保存SERVICE_NAME
		sp.edit().putString("xmpp_service_name", loginConfig.getXmppServiceName()).commit();

		// 保存用户名
		sp.edit().putString("username", loginConfig.getUsername()).commit();

		// 保存密码
		sp.edit().putString("password", loginConfig.getPassword()).commit();

		// 保存自动登录
		sp.edit().putBoolean("isAutoLogin", loginConfig.isAutoLogin())
				.commit();

		// 保存隐身登录
		sp.edit().putBoolean("isNovisible", loginConfig.isNovisible())
				.commit();

		// 保存记住我密码
		sp.edit().putBoolean("isRemember", loginConfig.isRemember()).commit();

		sp.edit().putBoolean("is_online", loginConfig.isOnline()).commit();

		sp.edit().putBoolean("isFirstStart", loginConfig.isFirstStart())
				.commit();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.r1_ll_back:
			openActivity(LoginAndRegister.class);
			break;
		case R.id.r1_tv_verification_code:
			phone = etPhone.getText().toString();
			if (phone.equals("")) {
				disPlay("手机号不能为空");
			} else {
				if (OfenMethod.isMobileNO(phone) == false) {
					disPlay("手机号输入格式错误");
				} else {
					// The countdown starts before the request is sent and does not depend on its
					// result, so the code text is locked even if the request fails.
					timeCount.start();
					getCode();
				}
			}
			break;
		case R.id.r1_ll_agreement:
			openActivity(UserAgreement.class);
			break;
		// Checks run in order (phone present, phone format, code present, password present, sex)
		// and only the first failure is shown; Register runs only when all pass.
		case R.id.r1_bt_register1:
			phone = etPhone.getText().toString();
			vCode = etCode.getText().toString();
			password = etPassWord.getText().toString();
			if (phone.equals("")) {
				disPlay("手机号不能为空");
			} else {
				if (OfenMethod.isMobileNO(phone) == false) {
					disPlay("手机号输入格式错误");
				} else {
					if (vCode.equals("")) {
						disPlay("验证码不能为空");
					} else {
						if (password.equals("")) {
							disPlay("密码不能为空");
						} else {
							if (sex.equals("2")) {
								disPlay("性别还未选择");
							} else {
								Register();
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the thread that created the activity, so UI work and the choice of the next network
	 * stage happen here while the worker threads only do I/O.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool
							.parseJson(returnStr);
					String status = (String) map.get("status");
					String ms = (String) map.get("msg");
					// An empty parsed reply is treated as a server failure and shown as such; a
					// reply with any status other than "1" shows the server's own message.
					if ((map.size() == 0)) {

						String uid = (String) map.get("uid");
						EasyToolForMap.Uid = uid;
						sp.edit().putString("UID", uid).commit();
						sp.edit().putString("login_phone", etPhone.getText().toString()).commit();
						disPlay("服务器异常，请稍后再试...");
					} else if (!status.equals("1")) {
						disPlay(ms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dissProgressDialog();
				break;
			// On status "1" the phone and password are stored as login_phone and login_pw. HTTP
			// login then starts, plus the location upload when a non-empty uid came back; these
			// two requests run in parallel. Any parsing exception is only printed, and the dialog
			// is dismissed in every case.
			case 2:
				String returnStr2 = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool
							.parseJson(returnStr2);
					String status = (String) map.get("status");
					String ms2 = (String) map.get("msg");
					if (status.equals("1")) {
						uid = (String) map.get("uid");
						String userid = (String) map.get("userid");
						sp.edit().putString("login_phone", phone).commit();
						sp.edit().putString("login_pw",password).commit();
						Login();
						if (uid.length() > 0) {
							UpdateLocation();
						}
					} else {
						disPlay(ms2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dissProgressDialog();
				break;
			// The upload result is only logged; nothing the user sees depends on it.
			case 3:
				String returnStr3 = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool
							.parseJson(returnStr3);
					String status = (String) map.get("status");
					String error = (String) map.get("msg");
					if (status.equals("1")) {
						Log.e("TAG", "上传成功");
					} else {
						Log.e("TAG", error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// A conflict still leads to IMLogin because the account already exists. Every other
			// result shows a server-unavailable toast, opens MainActivity and closes this screen.
			case IM_REGIST:
				int resultInt = msg.arg1;
				switch (resultInt) {
				case 1:
					IMLogin(phone, password);
					break;
				case 2:
					IMLogin(phone, password);
					break;
				case 3:
				case 0:
				default:
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.message_server_unavailable),
							Toast.LENGTH_SHORT).show();
					Intent mainIntent = new Intent(context, MainActivity.class);
					context.startActivity(mainIntent);
					finish();
					break;
				}
				break;
			// On status "1" the uid, user id, phone, password and head picture are saved to
			// userInfo, and EasyToolForMap.Uid is set before chat registration starts. On failure
			// only the message is shown and the user stays on this screen.
			case 20:

				String returnstr = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool
							.parseJson(returnstr);
					String status = (String) map.get("status");
					String ms = (String) map.get("msg");
					if (status.equals("1")) {
						

						String uid = (String) map.get("uid");
						sp.edit().putString("UID",uid).commit();
						sp.edit().putString("OWN_USER_ID", (String) map.get("userid")).commit();
						sp.edit().putString("login_phone", phone).commit();
						sp.edit().putString("login_pw",password).commit();
						sp.edit().putString("USER_HEAD", (String) map.get("headpic")).commit();
						EasyToolForMap.Uid = uid;
						IMRegist(phone, password);
					} else {
                         disPlay(ms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Success marks BasicString.register_id as "1", binds the contact manager and saves
			// the config. It then starts the chat, reconnect and system-message services before
			// opening Register2. Every result ends with this activity finishing.
			case IM_LOGIN:
				int IM_STATUS = msg.arg1;
				switch (IM_STATUS) {
				case 0:
					Toast.makeText(context, "登陆成功", Toast.LENGTH_SHORT).show();
					BasicString.register_id="1";
					Intent intent = new Intent();
					intent.setClass(context, Register2.class);
					conPeason();
					saveLoginConfig(loginConfig);
					Intent li = new Intent(context, IMChatService.class);
					context.startService(li);
					Intent l2i = new Intent(context, ReConnectService.class);
					context.startService(l2i);
					
					Intent imsys = new Intent(context, IMSystemMsgService.class);
					context.startService(imsys);
					context.startActivity(intent);
					finish();
					break;
				case 1:
					break;
				case 2:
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
				dissProgressDialog();
				// Any non-zero result falls back to MainActivity after its toast.
				if (IM_STATUS != 0) {
					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					context.startActivity(intent);
				}
				finish();
				break;
			}
		}
	};

	/**
	 * Countdown for the resend text: every tick disables it and shows the whole seconds left, and
	 * onFinish re-enables it.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tvVerificationCode.setText("点击重新发送");
			tvVerificationCode.setClickable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			tvVerificationCode.setClickable(false);
			// Integer division drops the fraction, e.g. 89500 ms remaining shows "89秒后重发".
			tvVerificationCode.setText(millisUntilFinished / 1000 + "秒后重发");
		}
	}
}
