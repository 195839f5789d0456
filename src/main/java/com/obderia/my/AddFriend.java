/*
 * Runs the add-friend screen: it shows the user's own number, searches by nickname, starts a QR
 * scan and opens the nearby-people list. When the screen starts, postusernum fetches the profile
 * for OWN_USER_ID. findFriend searches the server for the text in the input box. A scan result
 * returned to onActivityResult is parsed into QROwner, QRType and QRContent, and a confirm popup
 * is shown; confirming calls postQRScan. Each network call runs on its own thread and posts its
 * raw reply to the shared handler, using what 1 for the profile, 2 for the search and 5 for the QR
 * add; the handler then updates views, opens a profile or finishes the activity.
 */
package com.obderia.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.MyScan;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.obderia.userinfo.UserInformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加好友
 */
public class AddFriend extends BaseActivity implements View.OnClickListener {
    private LinearLayout llback;
    private LinearLayout llFind;
    private LinearLayout llQR;
    private RelativeLayout rlqrcode;
    private RelativeLayout rlnearby;
    private EditText etscan;
    private TextView tvusernum;
    private SharedPreferences sp;
    /**
     * Initialised from the USER_NUM preference and replaced by the Special_NickName returned from
     * GetUserDetail.
     */
    String usernum;
    String uid;
    String ownUserId;

    /**
     * Holds the typed search text until the search returns; on a successful match it is
     * overwritten with the found user's Userid.
     */
    String findContent;

    String age;
    String nickName;
    String sex;

    String troopsid;

    String qrcode;

    String QROwner; // 二维码发布者id
    /**
     * Starts as "0" and is replaced by the scanned QRType. If a scan result fails to parse, this
     * and the other QR fields keep their earlier values.
     */
    String QRType = "0"; // 二维码类型:0好友，1队伍成员
    String QRContent = ""; // 二维码内容

    /**
     * Reassigned to the userinfo object of the profile reply; a missing userinfo makes it null.
     */
    Map<String, Object> map = new HashMap<String, Object>();

    @Override
    protected void findViewById() {
        setContentView(R.layout.add_friend);

        // 获取用户信息
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        usernum = sp.getString("USER_NUM", "");
        uid = sp.getString("UID", "");
        ownUserId = sp.getString("OWN_USER_ID", "");
        llback = (LinearLayout) findViewById(R.id.add_ll_back);
        llback.setOnClickListener(this);
        llFind = (LinearLayout) findViewById(R.id.af_ll_find);
        llFind.setOnClickListener(this);
        llQR = (LinearLayout) findViewById(R.id.af_ll_qr);
        llQR.setOnClickListener(this);
        rlnearby = (RelativeLayout) findViewById(R.id.add_rl_nearby);
        rlnearby.setOnClickListener(this);
        rlqrcode = (RelativeLayout) findViewById(R.id.add_rl_qr_code);
        rlqrcode.setOnClickListener(this);
        // 寻找好友输入框
        etscan = (EditText) findViewById(R.id.add_contacts_et);
        // The input box uses a shared focus listener from OfenMethod.
        etscan.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);

        // 用户号码
        tvusernum = (TextView) findViewById(R.id.addcontacts_tv_usernum);
        // The profile request runs as soon as the views are bound; its reply fills tvusernum
        // through handler message 1.
        postusernum();

        Intent intent = new Intent();

        // Result code 600 with an empty intent is set at creation, so any caller that started this
        // activity for a result receives 600 when it closes, unless a later setResult replaces it.
        AddFriend.this.setResult(600, intent);

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.add_ll_back:
                backActivity();
                break;
            case R.id.af_ll_find:
                // The search text is read on the UI thread before findFriend starts, because the
                // worker thread only reads findContent.
                findContent = etscan.getText().toString();
                findFriend();
                break;
            case R.id.af_ll_qr:
                openActivity(MyScan.class);
                break;
            case R.id.add_rl_qr_code:
                intent.setClass(AddFriend.this, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 matches SCANNIN_GREQUEST_CODE, so onActivityResult routes this
                // scanner's result to the QR handling.
                startActivityForResult(intent, 1);
                break;
            case R.id.add_rl_nearby:
                openActivity(AddContactsNearbyPeople.class);
                break;

        }
    }

    // 获取用户个人资料信息
    private void postusernum() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlPath = BasicString.baseUrl2 + "GetUserDetail";
                String returnStr = "";

                HashMap<String, String> map = new HashMap<String, String>();
                // The profile is looked up by OWN_USER_ID, and uid is sent alongside it; both come
                // from the userInfo preferences.
                map.put("userid", ownUserId);
                map.put("uid", uid);

                try {
                    // 发送http的post请求
                    returnStr = HttpPostMethod.sendPost(urlPath, map,
                            AddFriend.this);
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

    // 声明list1
    List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    String returnStr = msg.obj.toString();
                    try {
                        HashMap<String, Object> dataMap = JsonTool
                                .parseJson(returnStr);
                        // Unlike the other cases, status and msg are cast rather than converted,
                        // so a non-string status throws ClassCastException, which is caught below
                        // and only printed.
                        String status = (String) dataMap.get("status");
                        String error = (String) dataMap.get("msg");
                        map = (Map<String, Object>) dataMap.get("userinfo");
                        if (status.equals("1")) {
                            // The new number is saved to the USER_NUM preference with a
                            // synchronous commit before it is shown, so the next launch starts
                            // with this value.
                            sp.edit()
                                    .putString("USER_NUM",
                                            (String) map.get("Special_NickName"))
                                    .commit();
                            usernum = (String) map.get("Special_NickName");
                            tvusernum.setText(usernum);
                        } else {
                            disPlay(error);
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
                        String status = String.valueOf(dataMap.get("status"));
                        String error = String.valueOf(dataMap.get("msg"));
                        if (status.equals("1")) {
                            list1 = (List<Map<String, String>>) dataMap
                                    .get("data");
                            HashMap<String, Object> map1 = new HashMap<String, Object>();
                            // Only the first search match is used; its Userid is passed to
                            // UserInformation as USER_ID.
                            if (list1.size() > 0) {
                                Map<String, String> map = (HashMap<String, String>) list1.get(0);
                                findContent = map.get("Userid");

                                Intent intent = new Intent();
                                intent.putExtra("USER_ID", findContent);
                                intent.setClass(AddFriend.this,
                                        UserInformation.class);
                                startActivity(intent);
                            } else {
                                // A successful reply with an empty data list shows "user does not
                                // exist".
                                disPlay("该用户不存在");
                            }

                        } else {
                            disPlay(error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    String returnStr5 = msg.obj.toString();
                    try {
                        HashMap<String, Object> dataMap = JsonTool
                                .parseJson(returnStr5);
                        String status = String.valueOf(dataMap.get("status"));
                        String error = String.valueOf(dataMap.get("msg"));
                        if (status.equals("1")) {
                            // A successful QR add shows a success message and closes the activity,
                            // which delivers result 600 to the caller.
                            disPlay("添加成功");

                            finish();

                        } else {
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

    // 查找好友
    private void findFriend() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String urlPath = BasicString.baseUrl + "search";
                String returnStr = "";

                HashMap<String, String> map = new HashMap<String, String>();
                // Sends the typed text as the nickname field, the same request shape as the search
                // in AddContactsSeekActivity.
                map.put("nickname", findContent);

                try {
                    // 发送http的post请求
                    returnStr = HttpPostMethod.sendPost(urlPath, map,
                            AddFriend.this);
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

    // 跳转参数
    private static final int SCANNIN_GREQUEST_CODE = 1;

    @SuppressWarnings("static-access")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // Only RESULT_OK shows the popup; a cancelled scan does nothing.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    Map<String, Object> dataMap;
                    try {
                        dataMap = JsonTool.parseJson(bundle.getString("result"));
                        QROwner = (String) dataMap.get("QROwner");
                        // String.valueOf accepts either a numeric or a string QRType, so 0 becomes
                        // "0"; a missing key becomes "null", which the popup treats as an error.
                        QRType = String.valueOf(dataMap.get("QRType"));
                        QRContent = (String) dataMap.get("QRContent");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The popup is shown even when parsing failed, using whatever QR values the
                    // fields already hold.
                    QRWindow();
                }
                break;
        }
    }

    /**
     * 确认添加二维码朋友
     */
    private void postQRScan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlPath = BasicString.baseUrl + "QRScan";
                String returnStr = "";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("QROwner", QROwner);
                map.put("QRType", QRType);
                map.put("QRContent", QRContent);
                try {
                    // The request map is replaced by what EasyToolForMap.ConfigMap returns for
                    // this uid; if that call throws UnsupportedEncodingException, the unprocessed
                    // map is sent instead.
                    map = EasyToolForMap.ConfigMap(map, true, uid);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    // 发送http的post请求
                    returnStr = HttpPostMethod.sendPost(urlPath, map,
                            AddFriend.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                // Message 5 carries the QR-add reply; an empty reply from a failed post still
                // reaches the handler.
                msg.what = 5;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    // 扫码确认框
    private Button btSure;
    private Button btCancel;
    private TextView tvDialogContent;
    private PopupWindow QRWindow = null;

    /**
     * Builds a new popup from public_dialog on every call and assigns it to QRWindow, which the
     * two button listeners dismiss. The dialog text depends on QRType: "0" asks for confirmation,
     * "1" confirms adding the scanned team member, and any other value reports a network error.
     */
    protected void QRWindow() {

        LayoutInflater inflater = (LayoutInflater) AddFriend.this
                .getSystemService(AddFriend.this.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.public_dialog, null);
        // 内容
        tvDialogContent = (TextView) view.findViewById(R.id.pd_tv_content);
        btCancel = (Button) view.findViewById(R.id.pd_bt_cancel);
        btSure = (Button) view.findViewById(R.id.pd_bt_sure);
        if (QRType.equals("0")) {
            tvDialogContent.setText("请确认添加！");
        } else if (QRType.equals("1")) {
            tvDialogContent.setText("确认添加该经理的队伍成员");
        } else {
            tvDialogContent.setText("网络异常，请重新扫描添加");
        }

        // 完成按钮
        btSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends the add request only for type "0" or "1"; any other value just
                // closes the popup. After a send, the popup stays open until a successful reply
                // finishes the activity.
                if (QRType.equals("0") || QRType.equals("1")) {
                    postQRScan();
                } else {
                    QRWindow.dismiss();
                }

            }
        });
        // 取消按钮
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRWindow.dismiss();
            }
        });

        QRWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        QRWindow.setAnimationStyle(R.style.popuStyle);
        QRWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is centred over the view with id aac_page, looked up in the activity's current
        // layout.
        QRWindow.showAtLocation((View) findViewById(R.id.aac_page), Gravity.CENTER, 0, 0);

    }
}
