/*
 * Drives phone-number sign-up: it checks the form, requests an SMS code, registers with the HTTP
 * backend, logs in, reports location, then creates and logs into a matching XMPP account before
 * opening the next screen. Each network call runs on its own thread and posts a Message to the
 * single handler. The handler's "what" value picks the next step, so the chain runs 2 → 20 →
 * IM_REGIST → IM_LOGIN, with 3 fired alongside 20's request. Form values live in shared fields
 * (phone, password, sex, agree, uid, cityId) that onClick sets and the background threads later
 * read. loginConfig is loaded once from preferences, changed by the IM steps and saved only after
 * IM login succeeds.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.obderia.my.PersonalInformation;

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
import java.util.List;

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
 * Acts as its own listener for clicks, the agreement checkbox and the sex radio group; the two
 * onCheckedChanged overloads separate CompoundButton events from RadioGroup events.
 */
public class Register extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,RadioGroup.OnCheckedChangeListener{
	private LinearLayout llBack,llRead;
	private EditText etPhone,etVerificationCode,etPassWord,etInviteCode;
	private TextView tvVerificationCode,tvInviteCode;
	private Button btSure;
	private RadioGroup RG;
	private RadioButton rbMale,rbFemale;
	private SharedPreferences sp;
	private CheckBox cbAgree;
	/**
	 * sex "2" means not chosen yet, and submit rejects it; the radio handler sets "1" for male and
	 * "0" for female. agree mirrors the checkbox as "0" or "1". uid is filled from the Register
	 * reply and read by UpdateLocation.
	 */
	String uid,phone,vCode,password,iCode,sex = "2",lat,lng,agree = "0";
	private TimeCount timeCount;
	private SQLiteDatabase database;
	/**
	 * cityId stays "0" unless getCityID finds an exact name match in the local area table.
	 */
	String city = "",cityId = "0";
	LoginConfig loginConfig;
	/**
	 * These what values share the handler with the HTTP reply codes 1, 2, 3 and 20, so any new
	 * message code must avoid all six.
	 */
	private final int IM_LOGIN = 10;
	private final int IM_REGIST = 11;
	private Context context = null;
	@Override
	protected void findViewById() {
		setContentView(R.layout.register);
		context = this;
		// Location and city come from the "userInfo" preferences; lat and lng fall back to the
		// BasicString defaults when absent.
		sp = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		lat = sp.getString("LAT", BasicString.lat);
		lng = sp.getString("LNG", BasicString.lng);
		city = sp.getString("CITY", "");
		// The literal text "null" is excluded as well as the empty string, so only a real stored
		// name triggers the database lookup.
		if(!city.equals("null") && city.length()>0){
			getCityID(city);
		}
		llBack = (LinearLayout) this.findViewById(R.id.register_ll_back);
		etPhone = (EditText) findViewById(R.id.register_et_phone);
		etVerificationCode = (EditText) findViewById(R.id.register_et_verification_code);
		etPassWord = (EditText) findViewById(R.id.register_et_password);
		etInviteCode = (EditText) findViewById(R.id.register_et_invite_code);
		tvVerificationCode = (TextView) findViewById(R.id.register_tv_verification_code);
		tvInviteCode = (TextView) findViewById(R.id.register_tv_invite_code);
		btSure = (Button) findViewById(R.id.register_bt_sure);
		RG = (RadioGroup) findViewById(R.id.register_rg);
		RG.setOnCheckedChangeListener(this);
		rbMale = (RadioButton) findViewById(R.id.register_rb_male);
		rbFemale = (RadioButton) findViewById(R.id.register_rb_female);
		llRead = (LinearLayout) findViewById(R.id.register_ll_read);
		llRead.setOnClickListener(this);
		llBack.setOnClickListener(this);
		tvVerificationCode.setOnClickListener(this);
		tvInviteCode.setOnClickListener(this);
		btSure.setOnClickListener(this);
		etPhone.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etVerificationCode.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etPassWord.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etInviteCode.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etPhone.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		cbAgree = (CheckBox) findViewById(R.id.register_cb_agree);
		cbAgree.setOnCheckedChangeListener(this);
		// A 90-second countdown ticking once per second; it starts when a code is requested and
		// keeps the resend link locked meanwhile.
		timeCount = new TimeCount(90000, 1000);
		// Loaded once here; IMRegist and IMLogin both change this same object.
		loginConfig = getLoginConfig();
	}
	//根据定位的城市  获取城市ID
	private void getCityID(String city_name){
		//创建数据库连接    
        DBManager dbManager = new DBManager(this);    
        dbManager.openDateBase();    
        dbManager.closeDatabase();    
        database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"  
                + "area.sqlite", null);  
        //获得查询到的数据
        List<CityModel> city;
        city=new ArrayList<CityModel>(); 
        // Parameterized lookup by ZNAME. The loop re-checks the name and copies the first matching
        // row's ZAREA_CODE into cityId. With no rows, cityId keeps "0".
        Cursor cursor = database.rawQuery("SELECT * FROM ZAREA WHERE ZNAME =?", new String[]{city_name}); 
        int count = cursor.getCount();
        for (int i = 0; i < cursor.getCount(); i++) {  
            cursor.moveToPosition(i);  
            CityModel cityModel = new CityModel();  
            cityModel.setCityName(cursor.getString(cursor.getColumnIndex("ZNAME")));  
            cityModel.setCityId(cursor.getString(cursor.getColumnIndex("ZAREA_CODE")));  
            cityModel.setNameSort(cursor.getString(cursor.getColumnIndex("Z_PINYIN")));  
            String cn = cityModel.getCityName();
            if(cn.equals(city_name)){
            	cityId = cityModel.getCityId();
            	database.close();
            	break;
            }
        }
        database.close();
	}
	//注册IM账号
	private void IMRegist(final String userName,final String passWord) {
		// The shared connection manager is re-initialized with the new credentials before the
		// worker thread fetches its connection.
		loginConfig.setPassword(passWord);
	    loginConfig.setUsername(userName);
	    XmppConnectionManager.getInstance().init(loginConfig);
	    // 注册异步处理
	    new Thread(new Runnable() {
	      public void run() {
	        XMPPConnection con = XmppConnectionManager.getInstance().getConnection();
	        try {
	          con.connect();
	        } catch (XMPPException e1) {
	          e1.printStackTrace();
	          // arg1 3 means the server could not be reached; the same code is used when no reply
	          // arrives at all.
	          handler.obtainMessage(IM_REGIST, 3, 0).sendToTarget();
	          return;
	        }
	        Registration reg = new Registration();
	        reg.setType(IQ.Type.SET);
	        reg.setTo(loginConfig.getXmppServiceName());
	        reg.setUsername(userName);
	        reg.setPassword(passWord);
	        reg.addAttribute("android", "geolo_createUser_android");
	        // Matching on this packet's ID and on the IQ type makes the collector return only the
	        // server's answer to this registration.
	        PacketFilter filter = new AndFilter(
	            new PacketIDFilter(reg.getPacketID()), new PacketTypeFilter(
	                IQ.class));
	        // The collector is created before sendPacket, so a fast reply cannot arrive before
	        // anything is listening for it.
	        PacketCollector collector = con.createPacketCollector(filter);
	        con.sendPacket(reg);
	        // Blocks for at most Smack's configured reply timeout; null means no answer came.
	        IQ result = (IQ) collector.nextResult(SmackConfiguration
	            .getPacketReplyTimeout());
	        // Stop queuing results
	        collector.cancel();// 停止请求results（是否成功的结果）
	        Message msg = null;
	        if (result == null) {
	          msg = handler.obtainMessage(IM_REGIST, 3, 0);
	        } else if (result.getType() == IQ.Type.ERROR) {
	          // An error whose text is "conflict(409)" maps to arg1 2 (account exists). Any other
	          // error maps to 0, and a non-error reply maps to 1, which the handler follows with
	          // IMLogin.
	          if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
	            msg = handler.obtainMessage(IM_REGIST, 2, 0);
	          } else {
	            msg = handler.obtainMessage(IM_REGIST, 0, 0);
	          }
	        } else {
	          msg = handler.obtainMessage(IM_REGIST, 1, 0);
	        }
	        msg.sendToTarget();// 向handler发消息
	      }
	    }).start();

	  }
	private void IMLogin(final String userName,final String passWord) {
		loginConfig.setPassword(password);
		loginConfig.setUsername(userName);
		XmppConnectionManager.getInstance().init(loginConfig);
		// The progress dialog is shown on the UI thread before the worker starts.
		showProgressDialog("正在登录，请稍后...");
		 new Thread(new Runnable() {
		      public void run() {
		        Message msg = null;
		        try {
		          XMPPConnection con = XmppConnectionManager.getInstance().getConnection();
		          con.connect();
		          con.login(userName, passWord);
		          con.sendPacket(new Presence(Presence.Type.available));
		          // In invisible mode an unavailable presence goes to each roster entry after the
		          // general available presence, so contacts see the user as offline.
		          if (loginConfig.isNovisible()) {
		            Presence presence2 = new Presence(Presence.Type.unavailable);
		            Collection<RosterEntry> rosters = con.getRoster().getEntries();
		            for (RosterEntry rosterEntry : rosters) {
		              presence2.setTo(rosterEntry.getUser());
		              con.sendPacket(presence2);
		            }
		          }
		          loginConfig.setUsername(phone);
		          // The remember flag decides whether the password stays in loginConfig;
		          // saveLoginConfig later persists whatever is set here.
		          if (loginConfig.isRemember())
		            loginConfig.setPassword(password);
		          else
		            loginConfig.setPassword("");
		          loginConfig.setOnline(true);
		          // 好友列表管理器初始化
		          ContacterManager.init(con);
		          msg = handler.obtainMessage(IM_LOGIN, 0, 0);
		        } catch (Exception xee) {
		          // Failures map to arg1 as follows: 401 or 403 give 3 (bad credentials). Other
		          // XMPP errors, including one carrying no XMPPError (code 0), give 4. Any
		          // non-XMPP exception gives 5.
		          int errorCode = 0;
		          if (xee instanceof XMPPException) {
		            XMPPException xe = (XMPPException) xee;
		            XMPPError error = xe.getXMPPError();
		            if (error != null)
		              errorCode = error.getCode();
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
		        // Every path assigns msg, so exactly one message reaches the handler.
		        msg.sendToTarget();
		      }
		    }).start();
	}
	//初始化好友列表管理器
	private void conPeason() {
		// Uses whatever connection the manager currently holds; it is called only after IM login
		// succeeds.
		XMPPConnection mXMPPConnection = XmppConnectionManager.getInstance().getConnection();
		ContacterManager.init(mXMPPConnection);
	}
	/**
	 * Builds a LoginConfig from the "eim_login_set" preferences. Each value falls back to a
	 * resource default, except isFirstStart, which falls back to true. saveLoginConfig writes the
	 * same keys back.
	 */
	public LoginConfig getLoginConfig() {
	    SharedPreferences preferences = getSharedPreferences(
	        "eim_login_set", Context.MODE_PRIVATE);
	    LoginConfig config = new LoginConfig();
	    String host = preferences.getString("xmpp_host", null);
	    String defaultHost = getResources().getString(R.string.xmpp_host);

	    config.setXmppHost(preferences.getString("xmpp_host",
	        getResources().getString(R.string.xmpp_host)));
	    config.setXmppPort(preferences.getInt("xmpp_port",
	        getResources().getInteger(R.integer.xmpp_port)));
	    config.setUsername(preferences.getString("username", null));
	    config.setPassword(preferences.getString("password", null));
	    config.setXmppServiceName(preferences.getString(
	        "xmpp_service_name",
	        getResources().getString(R.string.xmpp_service_name)));
	    config.setAutoLogin(preferences.getBoolean("isAutoLogin",
	        getResources().getBoolean(R.bool.is_autologin)));
	    config.setNovisible(preferences.getBoolean("isNovisible",
	        getResources().getBoolean(R.bool.is_novisible)));
	    config.setRemember(preferences.getBoolean("isRemember",
	        getResources().getBoolean(R.bool.is_remember)));
	    config.setFirstStart(preferences.getBoolean("isFirstStart",
	        true));
	    return config;
	  }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_ll_back:
			backActivity();
			break;
		case R.id.register_tv_verification_code:
			// The background request reads this phone field later, so it must be set before
			// getCode runs.
			phone = etPhone.getText().toString();
			if(phone.equals("")){
				disPlay("手机号不能为空");
				break;
			}
			if(!OfenMethod.isMobileNO(phone)){
				disPlay("手机号输入格式错误");
				break;
			}
			// The countdown starts before the request is sent, so the resend link is locked even
			// if the request fails.
			timeCount.start();
			getCode();
			break;
		case R.id.register_tv_invite_code:
			openActivity(Invite.class);
			break;
		case R.id.register_bt_sure:
			phone = etPhone.getText().toString();
			vCode = etVerificationCode.getText().toString();
			password = etPassWord.getText().toString();
			iCode = etInviteCode.getText().toString();
			// The checks run in order and stop at the first failure, so only one message is shown.
			// sex "2" and agree "0" are the unset states.
			if(phone.equals("")){
				disPlay("手机号不能为空");
				break;
			}
			if(!OfenMethod.isMobileNO(phone)){
				disPlay("手机号输入格式错误");
				break;
			}
			if(vCode.equals("")){
				disPlay("验证码不能为空");
				break;
			}
			if(password.equals("")){
				disPlay("密码不能为空");
				break;
			}
			if(iCode.equals("")){
				disPlay("邀请码不能为空");
				break;
			}
			if(sex.equals("2")){
				disPlay("性别还未选择");
				break;
			}
			if(agree.equals("0")){
				disPlay("您还未阅读和同意遵守法律声明与隐私条款");
				break;
			}
			
			Register();
			break;
		case R.id.register_ll_read:
			openActivity(UserAgreement.class);
			break;
		}
	}
	/*
     * 获取验证码
     * */
    private void getCode(){
   	 // The reply reaches the handler as what 1 with the raw response text; a network exception
   	 // leaves that text empty.
   	 new Thread(new Runnable() {  
 		      public void run() {  
 		    	  String url = BasicString.baseUrl2+"SendRegisterCode";
 		    	  HashMap<String,String> params = new HashMap<String,String>();
 		    	  params.put("phone", phone);
 				  try {
 					  // If ConfigMap throws, the unprocessed params are still posted.
 					  params = EasyToolForMap.ConfigMap(params,true,"");
 				} catch (Exception e) {
 				}
 				String returnStr = "";
 				try {
 					returnStr = HttpPostMethod.sendPost(url, params,Register.this);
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
	/*
	 * 注册接口
	 * */
	public void Register(){
		// Whatever the reply, the handler's case 2 dismisses this dialog.
		showProgressDialog("正在注册...");
		 new Thread(new Runnable() {  
		      public void run() {  
		    	  // Posts every validated form field; the reply is handled as what 2.
		    	  String url = BasicString.baseUrl2+"Register";
		    	  HashMap<String,String> params = new HashMap<String,String>();
				  params.put("phone", phone);
				  params.put("VerifyCode", vCode);
				  params.put("pwd", password);
				  params.put("InviteCode", iCode);
				  params.put("sex", sex);
				  try {
					  params = EasyToolForMap.ConfigMap(params,true,"");
				} catch (Exception e) {
				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,Register.this);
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
	/*
	 * 提交城市定位信息
	 * */
	public void UpdateLocation(){
		 new Thread(new Runnable() {  
		      public void run() {  
			// Sends uid, coordinates and the city lookup result; case 3 only logs the reply.
			String url = BasicString.baseUrl2+"UpdateLocation";
			HashMap<String,String>params = new HashMap<String,String>();
			params.put("uid", uid);	
			params.put("Lng", lng);			
			params.put("Lat", lat);
			params.put("CityId", cityId);
			params.put("CityName", city);

			try {
				params = EasyToolForMap.ConfigMap(params, true,"");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String returnStr = "";
			try {
				returnStr = HttpPostMethod.sendPost(url, params,Register.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        Message msg = handler.obtainMessage();  
	        msg.what = 3;  
	        msg.obj = returnStr;  
	        msg.sendToTarget();  
		}}).start();
	}
	Handler handler = new Handler() 
	{ 
	     // Runs on the main thread that created the handler, so the UI updates and dialogs here
	     // are allowed.
	     public void handleMessage(Message msg) {  
	    	switch (msg.what) {  
				case 1:
					// Parse errors are caught, and the progress dialog is dismissed in every case.
					String returnStr1 = msg.obj.toString();  
					try{
						HashMap<String, Object> dataMap1 = JsonTool.parseJson(returnStr1);
						String status = (String)dataMap1.get("status");
						String ms = (String)dataMap1.get("msg");
						if(dataMap1.size()==0){
							String uid = (String)dataMap1.get("uid"); 
							EasyToolForMap.Uid = uid;
				        	sp.edit().putString("UID", uid).commit();
				        	sp.edit().putString("login_phone", etPhone.getText().toString()).commit();
				        	disPlay("服务器异常，请稍后再试...");
				                        } 
						else if(!status.equals("1")){
							disPlay(ms);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					dissProgressDialog();
				break;
				case 2:
					String returnStr = msg.obj.toString();  
					try{
						HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
						String status = (String)dataMap.get("status");
						String ms = (String)dataMap.get("msg");
						// Status "1" saves phone and password, then starts Login (what 20). When a
						// uid came back, UpdateLocation (what 3) also starts; the two run in
						// parallel.
						if(status.equals("1")){
							 uid = (String)dataMap.get("uid");
				        	 String OWN_USER_ID = (String)dataMap.get("userid");
				        	 sp.edit().putString("login_phone", phone).commit();
				             sp.edit().putString("login_pw", password).commit();
				             Login();
	                         if(uid.length()>0)
				        	   UpdateLocation();
						}
						else{
							disPlay(ms);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					dissProgressDialog();
				break;
				case 3:
					String returnStr3 = msg.obj.toString();  
					try{
						HashMap<String, Object> dataMap3 = JsonTool.parseJson(returnStr3);
						String status3 = (String)dataMap3.get("status");
						String msg3 = (String)dataMap3.get("msg");
						if(status3.equals("1")){
				        	Log.e("TAG","上传成功");
						}
						else{
							Log.e("TAG",msg3);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				break;
				// 注册返回的msg
			    case IM_REGIST:
			      // The arg1 codes are set by IMRegist: 0 is another error, 1 is created, 2 means
			      // the account exists and 3 means unreachable.
			      int resultInt = msg.arg1;
			      switch (resultInt) {
			      case 0:
			        Toast.makeText(Register.this, "恭喜注册失败", Toast.LENGTH_SHORT).show();
			        break;
			      case 1:
			        Toast.makeText(Register.this, "恭喜注册成功", Toast.LENGTH_SHORT).show();
			        //注册成功后登录
			        IMLogin(phone, password);
			        break;
			      case 2:
			        Toast.makeText(Register.this, "用户存在，请重新输入", Toast.LENGTH_SHORT).show();
			        break;
			      case 3:
			        Toast.makeText(Register.this, getResources().getString(R.string.message_server_unavailable), Toast.LENGTH_SHORT).show();
			        break;
			      }

			      break;
			    // 登陆回调返回的msg
			    case IM_LOGIN:
			      // The arg1 codes come from IMLogin: 0 is success, 3 is bad credentials, 4 is
			      // server trouble and 5 is any other failure.
			      int IM_STATUS = msg.arg1;
			      switch (IM_STATUS) {
			      case 0:// 登陆成功
			        Toast.makeText(context, "登陆成功", Toast.LENGTH_SHORT).show();
			        BasicString.register_id = "1";
			        Intent intent = new Intent();
					intent.setClass(context, PersonalInformation.class);
			        // After a successful login, this re-initializes the roster manager on the live
			        // connection and saves loginConfig, now marked online. It then starts the
			        // chat, reconnect and system-message services before opening
			        // PersonalInformation.
			        conPeason();
			        saveLoginConfig(loginConfig);
			        Intent service = new Intent(context, IMChatService.class);
			        context.startService(service);
			        
			        Intent service2 = new Intent(context,
			            ReConnectService.class);
			        context.startService(service2);
			        
			        Intent service3 = new Intent(context,
			            IMSystemMsgService.class);
			        context.startService(service3);
			        
			        context.startActivity(intent);
			        finish();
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
			                R.string.unrecoverable_error), Toast.LENGTH_SHORT)
			            .show();
			        break;

			      }
			      // Any failure code opens MainActivity instead. The activity finishes in every
			      // case, so a failed IM login never returns the user to the form.
			      Intent toHome = new Intent(Register.this,MainActivity.class);
			      if (IM_STATUS != 0) {
			        startActivity(toHome);
			      }
			        finish();
			      break;
				case 20:
					try{
						String returnStr2 = msg.obj.toString();  
						HashMap<String, Object> dataMap2 = JsonTool.parseJson(returnStr2);
						String status2 = (String)dataMap2.get("status");
						String msg2 = (String)dataMap2.get("msg");
						// On success, this stores uid, user id, credentials and head picture in
						// "userInfo" and sets the shared Uid. It then starts creating the XMPP
						// account with the same phone and password.
						if(status2.equals("1")){
							String uid = (String)dataMap2.get("uid");
				        	 sp.edit().putString("UID", uid).commit();
				        	 sp.edit().putString("OWN_USER_ID", (String)dataMap2.get("userid")).commit();
				        	 sp.edit().putString("login_phone", phone).commit();
							 sp.edit().putString("login_pw", password).commit();
							 sp.edit().putString("USER_HEAD", (String)dataMap2.get("headpic")).commit(); 
							 EasyToolForMap.Uid = uid;
						     IMRegist(phone, password);
						}else{
							disPlay(msg2);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				break;
				default:
				break;	    	
	    	}     	    	
	     }   
	};     
	 /*
     * 基本信息登录(有返回信息)
     * */
    private void Login(){
         // Unlike the other requests, this posts to baseUrl rather than baseUrl2 and skips
         // ConfigMap; the reply comes back as what 20.
         new Thread(new Runnable() {  
               public void run() {  
         	      String url = BasicString.baseUrl+"login";
         	      HashMap<String,String>params = new HashMap<String,String>();
         	      params.put("unm", phone);	
         	      params.put("pwd", password);
          		  String returnStr = "";
          		  try {
          			returnStr = HttpPostMethod.sendPost(url, params,Register.this);
          		  } catch (Exception e) {
          			e.printStackTrace();
          		  }
                  Message msg = handler.obtainMessage();  
                  msg.what = 20;  
                  msg.obj = returnStr;  
                  msg.sendToTarget();  
               }  
           }).start(); 
        }
	// 存储当前用户登陆的信息
	public void saveLoginConfig(LoginConfig config) {
		// Each key is committed separately. The keys match those read by getLoginConfig, plus
		// is_online, which getLoginConfig does not read.
		SharedPreferences preferences = getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);
		preferences.edit().putString("xmpp_host", config.getXmppHost()).commit();
		preferences.edit().putInt("xmpp_port", config.getXmppPort()).commit();
		preferences.edit().putString("xmpp_service_name", config.getXmppServiceName()).commit();
		preferences.edit().putString("username", config.getUsername()).commit();
		preferences.edit().putString("password", config.getPassword()).commit();
		
		preferences.edit().putBoolean("isAutoLogin", config.isAutoLogin()).commit();
		preferences.edit().putBoolean("isNovisible", config.isNovisible()).commit();
		preferences.edit().putBoolean("isRemember", config.isRemember()).commit();
		preferences.edit().putBoolean("is_online", config.isOnline()).commit();

		preferences.edit().putBoolean("isFirstStart", config.isFirstStart()).commit();

	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case R.id.register_cb_agree:
			// agree is "1" only while the box is checked; submit rejects "0".
			if(isChecked){
			     agree = "1";
			}
			else {
				 agree = "0";
			}
			break;
		}
	}
	/**
	 * Locks the code link while counting down and re-enables it when the count finishes.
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
        	// Integer division truncates, so 45500 ms left shows 45.
        	tvVerificationCode.setText(millisUntilFinished /1000+"秒后重发");  
        }  
    }
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int green = getResources().getColor(R.color.green);
		int six = getResources().getColor(R.color.six);
		// Both buttons first revert to the neutral color, so only the checked one ends up green.
		rbMale.setTextColor(six);
		rbFemale.setTextColor(six);
		switch (group.getId()) {
		case R.id.register_rg:
			if(checkedId == rbMale.getId()){
				rbMale.setTextColor(green);
				sex = "1";
			}else if(checkedId == rbFemale.getId()){
				rbFemale.setTextColor(green);
				sex = "0";
			}
			// This notice appears on every change; nothing here disables the group.
			disPlay("性别选定后，不可修改");
			break;
		}
	}
}
