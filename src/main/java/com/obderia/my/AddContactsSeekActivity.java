/*
 * Lets the user search for a contact by nickname and opens that user's profile. As the search box
 * changes, the clear button and a row echoing the typed text are shown or hidden. Tapping that row
 * copies the echoed text into nickname, clears the box and calls postsearch. postsearch posts the
 * nickname on a background thread and hands the raw reply to handler as message 1. The handler
 * parses the reply on the thread that created it and either starts UserInformation with the first
 * match's Userid or shows an error text.
 */
package com.obderia.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.userinfo.UserInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddContactsSeekActivity extends BaseActivity implements
        View.OnClickListener {
    private EditText etseek;
    private Button btclear;

    private LinearLayout llback;
    private LinearLayout llview;
    private TextView tvview;

    private SharedPreferences sp;

    String username; // 用户名称
    String uid;

    /**
     * Set from the echoed label when the result row is tapped; postsearch reads it from its worker
     * thread, so it must be assigned before that thread starts.
     */
    String nickname;

    @Override
    protected void findViewById() {
        setContentView(R.layout.activity_add_contacts_seek);

        // 获取用户信息
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        username = sp.getString("NIKE_NAME", ""); // 用户名称
        uid = sp.getString("UID", "");

        tvview = (TextView) findViewById(R.id.contacts_seek_tv);

        llview = (LinearLayout) findViewById(R.id.contacts_seek_ll_name);
        llview.setOnClickListener(this);
        llback = (LinearLayout) findViewById(R.id.contacts_seek_ll_back);
        llback.setOnClickListener(this);
        etseek = (EditText) findViewById(R.id.contacts_seek_et);
        btclear = (Button) findViewById(R.id.contacts_seek_bt_clear);
        btclear.setOnClickListener(this);

        // 监听搜索框控件
        etseek.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Any non-empty text shows both the clear button and the search row, and copies
                // the current text into the row's label. Emptying the box hides both but leaves
                // the old label text in place.
                if (s.length() > 0) {
                    btclear.setVisibility(View.VISIBLE);
                    llview.setVisibility(View.VISIBLE);
                    tvview.setText(etseek.getText().toString());
                } else if (s.length() == 0) {
                    llview.setVisibility(View.GONE);
                    btclear.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Opening the keyboard here is the last step of the view setup, so the search box can take
        // input as soon as the screen appears.
        openKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contacts_seek_ll_back:
                backActivityKeyboard(this);
                break;
            case R.id.contacts_seek_bt_clear:
                // Setting empty text triggers the watcher above, which hides the clear button and
                // the search row.
                etseek.setText("");
                break;
            case R.id.contacts_seek_ll_name:
                // The nickname is taken from the echoed label, not from the box, which is cleared
                // on the next line.
                nickname = tvview.getText().toString();
                etseek.setText("");
                postsearch();
                break;
        }
    }

    /**
     * Holds the Userid of the first search match, which is passed to UserInformation as USER_ID.
     */
    String nicknameid;

    // 查找好友
    private void postsearch() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String urlPath = BasicString.baseUrl + "search";
                // Stays empty if sendPost throws; the empty string is still posted, so the handler
                // always receives exactly one message per search.
                String returnStr = "";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("nickname", nickname);
                try {
                    // 发送http的post请求
                    returnStr = HttpPostMethod.sendPost(urlPath, map,
                            AddContactsSeekActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The network reply is handed back through handler so that parsing and UI changes
                // run on the handler's thread rather than on this worker thread.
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
                        // String.valueOf turns a missing status into "null", which then falls into
                        // the error branch and shows msg, itself "null" if absent.
                        String status = String.valueOf(dataMap.get("status"));
                        String error = String.valueOf(dataMap.get("msg"));
                        if (status.equals("1")) {
                            list1 = (List<Map<String, String>>) dataMap
                                    .get("data");
                            HashMap<String, Object> map1 = new HashMap<String, Object>();
                            // Only the first entry of data is used; for example, three matches
                            // still open just the profile of list1.get(0).
                            if (list1.size() > 0) {
                                Map<String, String> map = (HashMap<String, String>) list1.get(0);
                                nicknameid = map.get("Userid");

                                Intent intent = new Intent();
                                intent.putExtra("USER_ID", nicknameid);
                                intent.setClass(AddContactsSeekActivity.this,
                                        UserInformation.class);
                                startActivity(intent);
                            } else {
                                // A successful reply with an empty data list shows the "user does
                                // not exist" text instead of opening a profile.
                                disPlay("该用户不存在");
                            }

                        } else {
                            disPlay(error);
                        }
                    } catch (Exception e) {
                        // Parse or cast failures, including an empty reply, are only printed, so
                        // the user sees no message.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // Returning true for every key marks all key-down events as handled here, and only the
        // back key closes the activity.
        return true;
    }

}
