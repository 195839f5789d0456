/*
 * Shows a feed of friends' posts under the user's avatar and nickname, fetched from the server in
 * pages of 20. Each fetch runs a POST on a new background thread and posts the raw reply to the
 * shared handler with a what code: 0 for user details, 1 for the first page, 2 for a pull-down
 * refresh and 3 for a pull-up next page. The handler parses the JSON on the main thread and then
 * updates the header, swaps in a new adapter, replaces the adapter's rows or appends to them.
 * Every request sends uid, so findViewById must read the preferences before any fetch starts.
 */
package com.obderia.my.mooddiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.found.FriendAdapter;
import com.obderia.found.FriendDetails;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 朋友圈
 */
public class FriendsCircle extends BaseActivity implements View.OnClickListener {

    private RoundImageView ivHead;
    private LinearLayout llBack, llNoDiary, llLv, llWrite;
    private ImageView ivSayBg;
    private TextView tvNickName;
    private PullToRefreshListView lv;
    private FriendAdapter adapter;
    private SharedPreferences sp;
    /**
     * Rows of the latest page parsed from the server. The handler reassigns this on every
     * successful news reply. After a refresh or load-more, the rows on screen live in
     * adapter.aList: case 2 copies into it and case 3 appends to it.
     */
    public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Both are read from the userInfo preferences in findViewById and are empty strings when not
     * stored. uid goes with every request; userId is sent only to GetUserDetail.
     */
    String uid = "", userId = "";
    int psgeSize = 0;
    int page = 0;
    private Context mContext = null;

    @Override
    protected void findViewById() {
        setContentView(R.layout.friends_circle);

        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        uid = sp.getString("UID", "");
        userId = sp.getString("OWN_USER_ID", "");
        mContext = FriendsCircle.this;

        llBack = (LinearLayout) findViewById(R.id.cf_ll_back);
        ivHead = (RoundImageView) findViewById(R.id.cf_iv_head);
        llNoDiary = (LinearLayout) findViewById(R.id.fc_ll_no_diray);
        llWrite = (LinearLayout) findViewById(R.id.fc_ll_publish);
        tvNickName = (TextView) findViewById(R.id.cf_tv_nickname);
        ivSayBg = (ImageView) findViewById(R.id.fc_iv_say_bg);
        llLv = (LinearLayout) findViewById(R.id.fc_ll_lv);

        llWrite.setOnClickListener(this);
        llBack.setOnClickListener(this);
        ivHead.setOnClickListener(this);

        lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        // The adapter starts over the list field and mListener. The handler's case 1 later
        // replaces it with a new instance built over the fetched rows.
        adapter = new FriendAdapter(mContext, list, mListener);
        // 初始化ListView
        initPullToRefreshListView(lv, adapter);

        lv.setAdapter(adapter);

        // 获取头像，名称等
        getUserInfo();
    }

    /**
     * Fetches the avatar and nickname from GetUserDetail off the main thread. A failed request is
     * swallowed and leaves returnStr empty, and message 0 is posted either way, so the handler
     * decides what to show.
     */
    private void getUserInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userid", userId);
                params.put("uid", uid);

                String url = BasicString.baseUrl2 + "GetUserDetail";
                String returnStr = "";
                try {
                    returnStr = HttpPostMethod.sendPost(url, params, mContext);
                } catch (Exception e) {
                }

                // obtainMessage ties the message to handler, so sendToTarget delivers it to
                // handleMessage on that handler's thread.
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();

    }

    // 获取默认数据
    private void getData() {
        // Requests the first page (skip 0, limit 20) and posts it as message 1, which chooses
        // between the list and the empty placeholder. It is called from onResume, so the feed
        // reloads whenever this screen comes back to the front.
        new Thread(new Runnable() {

            @Override
            public void run() {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("skip", 0 + "");
                params.put("limit", 20 + "");

                String url = BasicString.baseUrl2 + "getnews";
                String returnStr = "";
                try {
                    returnStr = HttpPostMethod.sendPost(url, params, mContext);
                } catch (Exception e) {
                }

                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    // 刷新数据
    private void refreshData() {
        // Sends the same request as getData but posts it as message 2. The handler then replaces
        // rows only when the reply is non-empty, and it ends the pull-down indicator.
        new Thread(new Runnable() {

            @Override
            public void run() {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("skip", 0 + "");
                params.put("limit", 20 + "");

                String url = BasicString.baseUrl2 + "getnews";
                String returnStr = "";
                try {
                    returnStr = HttpPostMethod.sendPost(url, params, mContext);
                } catch (Exception e) {
                }

                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    // 显示更多数据
    private void moreData() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The skip offset is the adapter's current row count, which includes every page
                // appended so far. With 40 rows, 40 % 20 == 0, so skip=40 asks for the next 20.
                // With 35 rows the last page came back short, so no request is made. With 0 rows a
                // request with skip 0 goes out.
                int count = adapter.aList.size();
                String returnStr = "";
                // 如果不是20的倍数，就没有更多数据
                if (count % 20 == 0) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uid", uid);
                    params.put("skip", count + "");
                    params.put("limit", 20 + "");

                    String url = BasicString.baseUrl2 + "getnews";

                    try {
                        returnStr = HttpPostMethod.sendPost(url, params, mContext);
                    } catch (Exception e) {
                    }
                }

                // Message 3 is posted even when no request was sent, so the handler always reaches
                // onRefreshComplete and the pull-up indicator stops.
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * The handler is created as a field while the activity is constructed on the main thread, so
     * it binds to that thread's looper, and handleMessage may touch views.
     */
    @SuppressWarnings("unchecked")
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            // status and error start empty. If the reply is empty or fails to parse, the catch
            // leaves status as "", and no branch takes the success path, which requires status
            // "1".
            HashMap<String, Object> dataMap = null;
            String status = "", error = "";
            try {
                dataMap = JsonTool.parseJson(msg.obj.toString());
                status = (String) dataMap.get("status");
                error = (String) dataMap.get("msg");

            } catch (Exception e) {
            }

            switch (msg.what) {
            case 0:
                try {
                    // The header changes only on status "1". A missing userinfo map throws inside
                    // this try and is printed, which leaves the header as it was.
                    if (status.equals("1")) {
                        if (dataMap != null) {
                            HashMap<String, Object> userData = (HashMap<String, Object>) dataMap.get("userinfo");
                            String picUrl = String.valueOf(userData.get("headpic"));
                            String nickName = String.valueOf(userData.get("nickname"));

                            // headpic is a path relative to BasicString.PicUrl.
                            OfenMethod.loadImage(mContext, BasicString.PicUrl + picUrl, ivHead);
                            tvNickName.setText(nickName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (status.equals("1")) {
                        // First page: an empty list hides the list container and shows the
                        // placeholder. Otherwise a fresh adapter over the new rows replaces the
                        // old one, which discards any pages loaded before.
                        list = (List<Map<String, Object>>) dataMap.get("data");
                        // 没有数据时显示空白提示
                        if (list.isEmpty() || list.size() <= 0) {
                            llLv.setVisibility(View.GONE);
                            llNoDiary.setVisibility(View.VISIBLE);
                        } else {
                            llNoDiary.setVisibility(View.GONE);
                            llLv.setVisibility(View.VISIBLE);
                            adapter = new FriendAdapter(mContext, list, mListener);
                            lv.setAdapter(adapter);
                        }
                    } else {
                        disPlay(error);
                    }
                } catch (Exception e) {
                }

                break;
            case 2:
                try {
                    if (status.equals("1")) {
                        list = (List<Map<String, Object>>) dataMap.get("data");
                        if (list != null && !list.isEmpty()) {
                            // Copies the rows into a new list owned by the adapter, so later
                            // appends in case 3 go to that copy. An empty or missing reply keeps
                            // the rows already shown.
                            adapter.aList = new ArrayList<Map<String, Object>>(list);
                            lv.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        disPlay(error);
                    }
                } catch (Exception e) {
                }
                // This runs after the try, so the pull-down indicator is dismissed even when
                // parsing or the status check fails.
                lv.onRefreshComplete();
                break;
            case 3:
                try {
                    if (status.equals("1")) {
                        list = (List<Map<String, Object>>) dataMap.get("data");
                        if (list != null && !list.isEmpty()) {
                            // Appends the next page after the rows already shown. moreData
                            // computed its skip from the size of this same list.
                            adapter.aList.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        disPlay(error);
                    }
                } catch (Exception e) {
                }
                lv.onRefreshComplete();
                break;
            }
        };
    };

    /**
     * 初始化 PullToRefreshListView 并设置一些属性
     */
    private void initPullToRefreshListView(PullToRefreshListView rtflv, FriendAdapter adapter) {
        // 设置模式为上下刷新
        rtflv.setMode(PullToRefreshBase.Mode.BOTH);
        // 设置 刷新中 的监听器
        rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
        rtflv.setAdapter(adapter);
    }

    /**
     * Routes the list's two pull gestures. Pull-down stamps the current time as the last-updated
     * label and reloads the first page. Pull-up stamps the time and loads the next page. Both end
     * in the handler through onRefreshComplete.
     */
    class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

        private PullToRefreshListView mPtflv;

        public MyOnRefreshListener2(PullToRefreshListView ptflv) {
            this.mPtflv = ptflv;
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            // The label shows the date and time in abbreviated form for the device locale.
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            // Update the LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            refreshData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            // Update the LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            moreData();
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes this screen, the publish area opens PublishedActivity and the avatar opens
        // MoodDiary.
        switch (v.getId()) {
        case R.id.cf_ll_back:
            backActivity();
            break;
        case R.id.fc_ll_publish:
            openActivity(PublishedActivity.class);
            break;
        case R.id.cf_iv_head:
            openActivity(MoodDiary.class);
            break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    /**
     * Handles clicks inside a feed row. It reads the row at position from the adapter's current
     * list, builds full image URLs and passes the post's fields to FriendDetails.
     */
    private FriendAdapter.MyClickListener mListener = new FriendAdapter.MyClickListener() {

        @Override
        public void myOnClick(int position, View v) {
            Map<String, Object> map = adapter.aList.get(position);
            String talkId = (String) map.get("TalkID");
            String nickName = (String) map.get("Nickname");
            String talkContent = (String) map.get("TalkContent");
            String headUrl = (String) map.get("Head_pic");
            String TalkTime = (String) map.get("TalkTime");
            String picStr = (String) map.get("SayFile");
            String[] sayPic = null;
            // An empty SayFile leaves sayPic null, and null goes into the bundle as is. Otherwise
            // each entry from convertStrToArray is prefixed with BasicString.SayUrl.
            if (picStr.length() > 0) {
                String[] strArray = OfenMethod.convertStrToArray(picStr);
                sayPic = new String[strArray.length];
                for (int i = 0; i < strArray.length; i++) {
                    String url = strArray[i];
                    url = BasicString.SayUrl + url;

                    sayPic[i] = url;
                }
            }
            // Only ifc_ll_comments is handled. Clicks on any other view id do nothing after the
            // URLs are built.
            switch (v.getId()) {
            case R.id.ifc_ll_comments:
                Bundle b = new Bundle();
                b.putString("TALKID", talkId);
                b.putString("NICKNAME", nickName);
                b.putString("HEADURL", headUrl);
                b.putString("TALKTIME", TalkTime);
                b.putString("TALKCONETNT", talkContent);
                b.putStringArray("SAYPIC", sayPic);

                openActivity(FriendDetails.class, b);
                break;

            }
        }

    };

}
