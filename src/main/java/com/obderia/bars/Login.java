/*
 * Handles sign-in for the app, either with a phone number and password or through WeChat or QQ
 * authorization via ShareSDK. Each network call runs on a background thread and posts its raw JSON
 * reply to the shared handler, which dispatches on message codes: 1 for password login,
 * THIRD_LOGIN (2) for third-party login, LOGIN_COMPLETE (3) for a finished authorization, 4 for
 * head-picture upload, 5 for local save, 9 for location update and IM_LOGIN (10) for the chat
 * server. A successful third-party login then downloads the account's head picture, saves it under
 * ALBUM_PATH, re-reads it into a form file and uploads it. Login results are kept in the
 * "userInfo" preferences, and chat-server settings in "eim_login_set".
 */
package com.obderia.bars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.obderia.db.BasicString;
import com.obderia.db.HttpFormUtil;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.AppManager;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.FormFile;
import com.obderia.method.OfenMethod;

import im.manager.XmppConnectionManager;
import im.model.LoginConfig;
import im.service.IMChatService;
import im.service.IMSystemMsgService;
import im.service.ReConnectService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Acts as its own click listener and as the ShareSDK callback target, so the authorization results
 * arrive in onComplete, onCancel and onError below.
 */
public class Login extends BaseActivity implements View.OnClickListener, PlatformActionListener{
    private Button btLogin,btRegister;
    private EditText etPhone,etPassword;
    String phone,password;
    private LinearLayout llWechart,llQQ,llSina;
    private TextView tvForget;
    /**
     * Set to "weixin" or "qq" when a third-party button is pressed; onComplete, connectNet and
     * getHead branch on it, and it is sent to the server as bindway.
     */
    String loginType;
    /**
     * Filled by onComplete from the platform's profile; thirdSex is reduced to "1" for the value
     * "男", "0" for any other non-empty value, and left empty when empty.
     */
    String thirdSex;
    String thirdNikeName;
    String thirdHead,thirdId;
    /**
     * Posted by onComplete so that thirdLogin is started from the handler instead of from the
     * ShareSDK callback.
     */
    protected static final int LOGIN_COMPLETE=3;
    private SharedPreferences sp;
    String lat,lng;
    byte[] uploadFile;
    protected static final int POSTSET_LOGIN=6;
    /**
     * Folder for downloaded head pictures; saveFile creates it and getHead rebuilds the same path
     * to read the file back.
     */
    private static final String ALBUM_PATH = Environment
            .getExternalStorageDirectory() + "/download_bars/";
    /**
     * Holds a bare file name such as "qq_head.jpg" while saving, and getHead later overwrites it
     * with the full path under external storage.
     */
    private String mFileName ;
    /**
     * Files to upload; getHead appends to it and upLoadHead sends whatever it holds.
     */
    private ArrayList<FormFile> formFileArrayList=new ArrayList<FormFile>();
    private Bitmap mBitmap;
    /**
     * "1" after the picture was saved and re-read without an exception, "2" otherwise; the
     * handler's case 5 checks it before uploading.
     */
    private String mSaveMessage;
    protected static final int IM_LOGIN=10;
    /**
     * Default values sent by UpdateLocation; nothing in this class assigns them new values.
     */
    String city="",cityId="0";
    private Context context=null;
    /**
     * Chat-server settings loaded once in findViewById and changed by IMLogin before
     * saveLoginConfig writes them back.
     */
    LoginConfig loginConfig;
    @Override
    protected void findViewById() {
        // Runs the screen setup: ShareSDK must be initialized here before any getPlatform call in
        // onClick.
        this.setContentView(R.layout.login);
        context=this;
        ShareSDK.initSDK(this);
        sp=getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        phone=sp.getString("login_phone", "");
        // Coordinates fall back to the BasicString defaults when no location has been stored.
        lat=sp.getString("LAT", BasicString.lat);
        lng=sp.getString("LNG", BasicString.lng);
        etPhone=(EditText) this.findViewById(R.id.login_et_phone);
        etPassword=(EditText) this.findViewById(R.id.login_et_password);
        btLogin=(Button) this.findViewById(R.id.login_bt_login);
        btRegister=(Button) this.findViewById(R.id.login_bt_register);
        llWechart=(LinearLayout) this.findViewById(R.id.login_ll_wechart);
        llQQ=(LinearLayout) this.findViewById(R.id.login_ll_qq);
        tvForget=(TextView) this.findViewById(R.id.login_tv_forget);
        tvForget.setOnClickListener(this);
        btLogin.setOnClickListener(this);
        btRegister.setOnClickListener(this);
        llWechart.setOnClickListener(this);
        llQQ.setOnClickListener(this);
        etPhone.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
        etPassword.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
        // Prefills the phone field only when a real number was stored; an empty value or the
        // literal text "null" leaves the field blank.
        if(!phone.equals("null")&&phone.length()>0){
            etPhone.setText(phone);
        }else{
            etPhone.setText("");
        }
        loginConfig = getLoginConfig();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_bt_login:
                // Checks run in order and stop at the first failure: empty phone, bad format,
                // empty password, then length. For example a 5-character password is rejected and
                // a 20-character one passes, since 6 to 20 inclusive is allowed.
                phone=etPhone.getText().toString();
                password=etPassword.getText().toString();
                if(phone.equals("")){
                    this.disPlay("手机号不能为空");
                }else{
                if (!OfenMethod.isMobileNO(phone)) {
                    this.disPlay("手机号输入格式错误");
                }else{
                    if(password.equals("")){
                        this.disPlay("密码不能为空");
                    }else{
                        if(password.length()<6){
                            this.disPlay("密码长度不能小于6个字符");
                        }else if(password.length()>20){
                            this.disPlay("密码长度不能大于20个字符");
                        }else{
                            Login();
                        }
                    }
                }
                }
                break;
            case R.id.login_tv_forget:
                this.openActivity(RetrievePassword.class);
                break;
            case R.id.login_bt_register:
                this.openActivity(Register.class);
                break;
            // Any saved WeChat authorization is removed first, so the user is asked to authorize
            // again on every press.
            case R.id.login_ll_wechart:
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                if (wechat.isValid()) {
                    wechat.removeAccount();
                }
                authorize(wechat);
                // onComplete branches on loginType, which is assigned here after authorize() has
                // started the request.
                loginType="weixin";
                break;
            case R.id.login_ll_qq:
                Platform tenQQ = ShareSDK.getPlatform(QQ.NAME);
                if (tenQQ.isValid()) {
                    tenQQ.removeAccount();
                }
                authorize(tenQQ);
                loginType="qq";
                break;
        }
    }
    private void authorize(Platform plat) {
        plat.setPlatformActionListener(this);
        // With SSO off, ShareSDK handles authorization without relying on the platform's own app;
        // showUser(null) asks for the current user's profile, which comes back through onComplete.
        plat.SSOSetting(false); //设置false表示不使用SSO授权方式
        plat.showUser(null);
    }
    /**
     * Sends phone and password to the "login" endpoint off the main thread; a failed request
     * leaves the reply as an empty string, and the handler's case 1 then fails to parse it and
     * only logs the exception.
     */
    private void Login(){
        new Thread(new Runnable() {

            @Override
            public void run() {

                String url = BasicString.baseUrl + "login";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("unm", phone);
                params.put("pwd", password);
                String ReturnStr = "";
                try {
                    ReturnStr = HttpPostMethod.sendPost(url, params,Login.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = ReturnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Created on the activity's thread, so every branch below can touch views and start activities
     * even when the message came from a worker thread.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 登陆
                    try {
                        String ReturnStr = msg.obj.toString();
                        HashMap<String, Object> dataMap = JsonTool.parseJson(ReturnStr);
                        // A missing status or an unparsable reply throws inside the try, so
                        // nothing is stored and no message is shown.
                        String status = (String) dataMap.get("status");
                        String ms = (String) dataMap.get("msg");
                        if (status.equals("1")) {
                            String uid = (String) dataMap.get("uid");
                            // Stores the server's uid, the chat user id, the credentials and the
                            // head picture URL, and sets EasyToolForMap.Uid, which upLoadHead and
                            // UpdateLocation later send as "uid".
                            sp.edit().putString("UID", uid).commit();
                            sp.edit().putString("OWN_USER_ID", (String) dataMap.get("userid")).commit();//设置本地登录IM
                            sp.edit().putString("login_phone", phone).commit();
                            sp.edit().putString("login_pw", password).commit();
                            sp.edit().putString("USER_HEAD",(String)dataMap.get("headpic")).commit();
                            EasyToolForMap.Uid=uid;
                            openActivity(MainActivity.class);
                        } else {
                            disPlay(ms);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case THIRD_LOGIN://第三方登陆
                    String ReturnStrLogin = msg.obj.toString();
                    try {
                        HashMap<String, Object> dataMap = JsonTool.parseJson(ReturnStrLogin);
                        String status = (String) dataMap.get("status");
                        String ms = (String) dataMap.get("msg");
                        if (status.equals("1")) {
                            String uid = (String) dataMap.get("uid");
                            sp.edit().putString("UID", uid).commit();
                            EasyToolForMap.Uid = uid;
                            //第三方登陆成功后，要个头像了
                            if(thirdHead.length()>0){
                                connectThread=new Thread(connectNet);
                                connectThread.start();
                            }else{
                                System.out.println("======>>获取头像失败");
                            }
                            // MainActivity opens two seconds after a successful third-party login
                            // whether or not the head-picture download and upload have finished.
                            postDelayed(new Runnable() {
                                public void run() {
                                    openActivity(MainActivity.class);
                                }
                            }, 2000);
                        } else {
                            disPlay(ms);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;

                case LOGIN_COMPLETE:
                    thirdLogin();
                    break;
                // arg1 is set by IMLogin: 0 success, 3 wrong credentials (XMPP error 401 or 403),
                // 4 any other XMPP error, 5 any other exception.
                case IM_LOGIN:
                    //登录到IM服务器返回
                    int IM_STATUS= msg.arg1;
                    Intent intent = new Intent();
                    switch (IM_STATUS){
                        case 0:
                            intent.setClass(context, MainActivity.class);
                            // On success the settings are saved before the chat, reconnect and
                            // system-message services start, so those services read the new
                            // values.
                            saveLoginConfig(loginConfig);
                            /****************启动聊天数据服务**********************************/
                            Intent chatServer = new Intent(context, IMChatService.class);

                            context.startService(chatServer);
                            //启动重连服务
                            Intent reConnectService = new Intent(context, ReConnectService.class);
                            context.startService(reConnectService);
                            //启动离线聊天服务
                            Intent imSystemMsgService = new Intent(context,IMSystemMsgService.class);
                            context.startService(imSystemMsgService);

                            context.startActivity(intent);
                            finish();
                            /**************************************************************/
                            break;
                        case 3:
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.message_invalid_username_password),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.message_server_unavailable),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 5:
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.unrecoverable_error),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    // Every status, success or not, reaches this point, so the activity is
                    // finished after any chat-login reply.
                    intent.setClass(context, MainActivity.class);
                    finish();
                    break;
                // Reply from UpdateLocation; the result is only logged.
                case 9://更新位置返回
                    String ReturnStrPostLogin = msg.obj.toString();
                    try {
                        HashMap<String, Object> dataMap = JsonTool.parseJson(ReturnStrPostLogin);
                        String status = (String) dataMap.get("status");
                        String Error =(String)dataMap.get("msg");
                        if(status.equals("1")){
                            Log.e("TAG","上传成功");
                        }else {
                            Log.e("TAG",Error);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 5://将头像保存本地结束
                    // Uploads only when saveFileRunnable set "1", meaning the bitmap was written
                    // to storage and re-read into formFileArrayList.
                    if(mSaveMessage.equals("1")){//将头像保存本地成功的话，执行下一步，上传服务器
                        upLoadHead();
                    }else{
                        System.out.println("!!!!!!!!!!!失败");
                    }
                    break;
                case 4: //上传头像完成
                    String ReturnStrPost = msg.obj.toString();
                    try {
                        HashMap<String, Object> dataMap = JsonTool.parseJson(ReturnStrPost);
                        String status = (String) dataMap.get("status");
                        String ms = (String) dataMap.get("msg");
                        if(status.equals("1")){
                            String headpic = String.valueOf(dataMap.get("headpic"));
                            // Keeps the stored head URL unless the returned value is 4 characters
                            // or fewer; a missing field turns into "null" through String.valueOf,
                            // which has exactly 4 characters and so is ignored.
                            if (headpic.length()>4) {
                                sp.edit().putString("USER_HEAD", headpic).commit();
                            }
                            Log.e("msg", "上传成功");
                        }else{
                            Log.e("msg", "上传失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Signs in with the profile gathered by onComplete: nickname, bind method, sex and open id.
     * The map goes through EasyToolForMap.ConfigMap before posting, and the reply comes back as
     * THIRD_LOGIN.
     */
    private void thirdLogin(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlPath=BasicString.baseUrl+"login";
                String Returnjson="";
                HashMap<String, String> params =new HashMap<String, String>();
                params.put("unm", thirdNikeName);
                params.put("bindway", loginType);
                params.put("bindsex", thirdSex);
                params.put("bindopenid", thirdId);
                try {
                    params=EasyToolForMap.ConfigMap(params, true,"");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    Returnjson=HttpPostMethod.sendPost(urlPath, params,Login.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg=handler.obtainMessage();
                msg.what=THIRD_LOGIN;
                msg.obj=Returnjson;
                msg.sendToTarget();
            }
        }).start();
    }

    private Thread connectThread;
    private Thread saveThread;
    /**
     * First step of the head-picture chain: picks the file name from loginType, downloads
     * thirdHead into mBitmap, then signals connectHanlder.
     */
    private Runnable connectNet=new Runnable() {
        @Override
        public void run() {
            try {
                String filePath=thirdHead;
                if(loginType.equals("qq")){
                    mFileName = "qq_head.jpg";
                }else{
                    mFileName = "weixin_head.jpg";
                }
                mBitmap = BitmapFactory.decodeStream(getImageStream(filePath));
                connectHanlder.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Starts saving only when the download produced a bitmap; with no bitmap the chain ends here,
     * so no save or upload message is sent.
     */
    private Handler connectHanlder=new Handler(){
        public void handleMessage(Message msg) {
            if(mBitmap!=null){
                saveThread=new Thread(saveFileRunnable);
                saveThread.start();
            }
        };
    };
    /**
     *
     * <p>
     * Description:这里是将头像保存到sd卡
     * <p>
     */
    private Runnable saveFileRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                saveFile(mBitmap, mFileName);
                mSaveMessage = "1";
                getHead();
            } catch (Exception e) {
                mSaveMessage = "2";
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage();
            msg.what = 5;
            msg.sendToTarget();
        }
    };

    /**
     * Compile-time constant, so it can be a case label in the handler even though it is declared
     * after it.
     */
    protected static final int THIRD_LOGIN =2 ;
    /**
     * Save image to the SD card
     *
     * @param bm
     * @param fileName
     * @throws IOException
     */
    protected void saveFile(Bitmap bm, String fileName) throws IOException {
        // mkdir creates only the last folder level, so external storage itself must already exist.
        File dirFile = new File(ALBUM_PATH);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(ALBUM_PATH + fileName);
        // FileOutputStream replaces any earlier picture of the same name, and JPEG quality 100
        // keeps the full quality.
        BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("========>>"+mSaveMessage);
        }
    };
    @Override
    public void onCancel(Platform arg0, int arg1) {
        disPlay("登录取消");
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

        if(loginType.equals("qq")){
            thirdId=platform.getDb().getUserId();
            thirdHead=res.get("figureurl_qq_2").toString();
            thirdSex=res.get("gender").toString();
            thirdNikeName=res.get("nickname").toString();
            if(thirdSex!=null&&thirdSex.length()>0){
                if(thirdSex.equals("男")){
                    thirdSex="1";
                }else{
                    thirdSex="0";
                }
            }
        }else if(loginType.equals("weixin")){
            platform.getName();
            thirdSex=platform.getDb().getUserGender();
            if(thirdSex!=null&&thirdSex.length()>0){
                if(thirdSex.equals("男")){
                    thirdSex="1";
                }else{
                    thirdSex="0";
                }
            }
            thirdId=res.get("unionid").toString();
            thirdHead=platform.getDb().getUserIcon();
            thirdNikeName=platform.getDb().getUserName();
        }
        Message msg=handler.obtainMessage();
        msg.what=LOGIN_COMPLETE;
        msg.sendToTarget();
    }

    /**
     * Get image from newwork
     * @param path The path of image
     * @return InputStream
     * @throws Exception
     */
    protected InputStream getImageStream(String path) throws Exception{
        // Uses a 10-second connect timeout; any status other than 200 gives null instead of a
        // stream.
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setRequestMethod("GET");
        if(conn.getResponseCode() == 200){
            return conn.getInputStream();
        }
        return null;
    }

    @Override
    public void onError(Platform platform, int arg1, Throwable arg2) {
        // Shows the platform's error message; no login request is sent.
        disPlay(arg2.getMessage());

    }
    /**
     * Posts the collected head picture to "SaveUserHeadPic" with a picture count of 1 and the
     * current uid. The list is copied into an array for HttpFormUtil.post; when the list is empty
     * nothing is sent and an empty reply goes to case 4, where parsing fails and is only logged.
     */
    private void upLoadHead() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> params =new HashMap<String, String>();
                params.put("PicCount", "1");
                params.put("uid", EasyToolForMap.Uid);

                try {
                    params=EasyToolForMap.ConfigMap(params, true,"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String url= BasicString.baseUrl+"SaveUserHeadPic";
                String ReturnStr="";
                FormFile[] files;
                try {

                    if(!formFileArrayList.isEmpty()){
                        files=new FormFile[formFileArrayList.size()];
                        int i=0;
                        for(FormFile ff:formFileArrayList){
                            files[i]=ff;
                            i++;
                        }
                        ReturnStr=HttpFormUtil.post(url, params, files);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                Message msg = handler.obtainMessage();
                msg.what = 4;
                msg.obj = ReturnStr;
                msg.sendToTarget();


            }
        }).start();

    }

    /**
     * Builds chat settings from "eim_login_set", falling back to resource defaults for host, port,
     * service name and flags; isFirstStart defaults to true when never saved.
     */
    public LoginConfig getLoginConfig() {
        SharedPreferences preferences = getSharedPreferences("eim_login_set", MODE_PRIVATE);
        LoginConfig loginConfig = new LoginConfig();
        String ip = preferences.getString("xmpp_host", null);
        String hostDefault = this.getResources().getString(R.string.xmpp_host);
        loginConfig.setXmppHost(preferences.getString("xmpp_host", this.getResources().getString(R.string.xmpp_host)));
        loginConfig.setXmppPort(preferences.getInt("xmpp_port", this.getResources().getInteger(R.integer.xmpp_port)));
        loginConfig.setUsername(preferences.getString("username", null));
        loginConfig.setPassword(preferences.getString("password", null));
        loginConfig.setXmppServiceName(preferences.getString("xmpp_service_name", this.getResources().getString(R.string.xmpp_service_name)));
        loginConfig.setAutoLogin(preferences.getBoolean("isAutoLogin", this.getResources().getBoolean(R.bool.is_autologin)));
        loginConfig.setNovisible(preferences.getBoolean("isNovisible", this.getResources().getBoolean(R.bool.is_novisible)));
        loginConfig.setRemember(preferences.getBoolean("isRemember", this.getResources().getBoolean(R.bool.is_remember)));
        loginConfig.setFirstStart(preferences.getBoolean("isFirstStart", true));
        return loginConfig;
    }
    /**
     * Applies the credentials to loginConfig and initializes the shared connection manager before
     * the worker thread connects, logs in and sends an available presence. The result reaches the
     * handler as IM_LOGIN with the status in arg1.
     */
    private void IMLogin(String userName,String passWord){
        loginConfig.setPassword(password);
        loginConfig.setUsername(userName);
        XmppConnectionManager.getInstance().init(loginConfig);
        final String finalUserName = userName;
        final String finalPassWord = passWord;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = null;
                try {
                    XMPPConnection connection =XmppConnectionManager.getInstance().getConnection();
                    //连接到服务器
                    connection.connect();
                    //验证登录
                    connection.login(finalUserName,finalPassWord);
                    //更新为在线状态
                    Presence presence = new Presence(Presence.Type.available);
                    connection.sendPacket(presence);
                    // After a successful login the saved username becomes the phone number, and
                    // the password is kept only when the remember flag is set.
                    loginConfig.setUsername(phone);
                    if (loginConfig.isRemember()){
                        loginConfig.setPassword(password);
                    }else{
                        loginConfig.setPassword("");
                    }
                    //设置为在线
                    loginConfig.setOnline(true);
                    //登陆成功，handler 更新UI
                    message = handler.obtainMessage(IM_LOGIN, 0, 0);
                } catch (Exception xee){
                    //登陆失败后，handler 更新UI
                    if(xee instanceof XMPPException) {
                        XMPPException xe = (XMPPException) xee;
                        final XMPPError error = xe.getXMPPError();
                        // A missing XMPP error object leaves the code at 0, which falls into the
                        // generic server-error status 4.
                        int errorCode = 0;
                        if (error != null) {
                            errorCode = error.getCode();
                        }
                        if (errorCode == 401) {
                            message = handler.obtainMessage(IM_LOGIN, 3, 0);
                        } else if (errorCode == 403) {// Not authorized异常
                            message = handler.obtainMessage(IM_LOGIN, 3, 0);
                        } else {
                            message = handler.obtainMessage(IM_LOGIN, 4, 0);
                        }
                    }else{
                        message =handler.obtainMessage(IM_LOGIN, 5, 0);
                    }
                }
                message.sendToTarget();

            }
        }).start();

    }
    /**
     * Each key is committed separately. "is_online" is written here, though getLoginConfig does
     * not read it back.
     */
    public void saveLoginConfig(LoginConfig loginConfig) {
        SharedPreferences preferences = getSharedPreferences("eim_login_set", MODE_PRIVATE);
        preferences.edit().putString("xmpp_host", loginConfig.getXmppHost()).commit();
        preferences.edit().putInt("xmpp_port", loginConfig.getXmppPort()).commit();
        preferences.edit().putString("xmpp_service_name", loginConfig.getXmppServiceName()).commit();
        preferences.edit().putString("username", loginConfig.getUsername()).commit();
        preferences.edit().putString("password", loginConfig.getPassword()).commit();
        preferences.edit().putBoolean("isAutoLogin", loginConfig.isAutoLogin()).commit();
        preferences.edit().putBoolean("isNovisible", loginConfig.isNovisible()).commit();
        preferences.edit().putBoolean("isRemember", loginConfig.isRemember()).commit();
        preferences.edit().putBoolean("is_online", loginConfig.isOnline()).commit();
        preferences.edit().putBoolean("isFirstStart", loginConfig.isFirstStart()).commit();
    }
    /**
     * Sends uid, longitude, latitude, city id and city name to the "UpdateLocation" endpoint on
     * baseUrl2; the reply is handled as message 9.
     */
    public void UpdateLocation(){
        //上传经纬度、城市名以及cityId
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params =new HashMap<String, String>();
                params.put("uid", EasyToolForMap.Uid);
                params.put("Lng", lng);//经度
                params.put("Lat", lat);//纬度
                params.put("CityId", cityId);//城市id
                params.put("CityName", city);//城市名
                try {
                    params=EasyToolForMap.ConfigMap(params, true, "");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                String url= BasicString.baseUrl2+"UpdateLocation";
                String ReturnStr="";
                try {
                    ReturnStr = HttpPostMethod.sendPost(url, params,Login.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = 9;
                msg.obj = ReturnStr;
                msg.sendToTarget();

            }
        }).start();
    }

    /**
     * Reads the image size first without decoding pixels, then decodes with a sample size. For a
     * 3000x2000 image and a 1000x1000 bound the ratios are 3 and 2, both above 1, so the larger
     * value 3 is used, giving 1000x667. For a 1500x800 image the height ratio is 1, so the image
     * is decoded at full size.
     */
    public Bitmap getPathBitmap(Uri imageFilePath, int dw, int dh) throws FileNotFoundException {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(imageFilePath), null, op); // 获取尺寸信息
        int wRatio = (int) Math.ceil(op.outWidth / (float) dw);
        int hRatio = (int) Math.ceil(op.outHeight / (float) dh);
        if (wRatio > 1 && hRatio > 1) {
            if (wRatio > hRatio) {
                op.inSampleSize = wRatio;
            } else {
                op.inSampleSize = hRatio;
            }
        }
        op.inJustDecodeBounds = false;
        // The stream is opened a second time because the bounds-only pass has already read the
        // first one.
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(imageFilePath), null, op);
    }

    /**
     * Reads back the file saveFile just wrote, scaled to roughly 1000 pixels, and appends it to
     * formFileArrayList as a form file. If the file is missing, bit stays null and the compress
     * call throws; saveFileRunnable catches that and reports a failed save.
     */
    private void getHead(){
        if(loginType.equals("qq")){
            // Overwrites mFileName with the full path, so the form file's name below is that path
            // plus ".jpg".
            mFileName =Environment.getExternalStorageDirectory() + "/download_bars/qq_head.jpg";
        }else{
            mFileName =Environment.getExternalStorageDirectory() + "/download_bars/weixin_head.jpg";
        }
        String path=mFileName ;
        Bitmap bit=null;
        try {
            bit=getPathBitmap(Uri.fromFile(new File(path)),1000,1000);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // The bytes are PNG-encoded; PNG is lossless, so the quality argument 1 has no effect.
        bit.compress(Bitmap.CompressFormat.PNG, 1, baos);
        uploadFile=baos.toByteArray();
        FormFile formfile=new FormFile(mFileName +".jpg", uploadFile, mFileName , "image/jpeg");
        formFileArrayList.add(formfile);
    }

    /**
     * Gives the same LOGIN_COMPLETE dispatch as the handler and returns false for every message.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOGIN_COMPLETE:
                thirdLogin();
                break;
        }
        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press, but not a held repeat, exits the whole app through AppManager and
        // consumes the event; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            AppManager.getAppManager().AppExit(getApplication());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
