/*
 * Shows the signed-in user's needs in a pull-to-refresh list and opens screens to publish a need,
 * view orders, or see one need's details. Three loaders post the same getneeds request from a
 * background thread with the stored uid and user id. Each tags its reply with a message code: 1
 * for the load run on every onResume, 2 for pull-down refresh and 3 for pull-up paging. The shared
 * handler parses the reply on the main thread, replaces the adapter's rows for codes 1 and 2,
 * appends them for code 3, toggles the empty-data panel and ends the pull animation. In this file
 * the adapter's mList, which the views read, is changed only inside the handler.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Need extends BaseActivity implements View.OnClickListener {

    private PullToRefreshListView lv;
    private LinearLayout llPublish, llNeedOrder, llNodata;

    /**
     * Holds rows from the last parsed reply and is reassigned by each handler message. The adapter
     * starts on this empty list and later receives copies, so reassigning it does not change what
     * is shown.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    private NeedAdapter adapter;
    private SharedPreferences sp;
    /**
     * Read once from preferences in findViewById and sent with every request as uid and userid;
     * either is an empty string if its key is missing.
     */
    String uid, userId;

    /**
     * With skip 0 and limit 20, getData and refreshData ask for rows 0 to 19; limit is also the
     * page size that moreData checks against.
     */
    int skip = 0;
    int limit = 20;

    @Override
    protected void findViewById() {
        setContentView(R.layout.need_manage);
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        uid = sp.getString("UID", "");
        userId = sp.getString("OWN_USER_ID", "");
        llPublish = (LinearLayout) findViewById(R.id.nm_ll_publish);
        llNeedOrder = (LinearLayout) findViewById(R.id.nm_ll_order);
        llNodata = (LinearLayout) findViewById(R.id.nm_ll_data);

        llPublish.setOnClickListener(this);
        llNeedOrder.setOnClickListener(this);

        lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        adapter = new NeedAdapter(this, list);
        initPullToRefreshListView(lv, adapter);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions on the pull-to-refresh list run one ahead of indices in adapter.mList,
                // so tapping position 1 opens row 0. That row's DUserNeedsId is passed to
                // NeedDetails as recordid.
                Map<String, Object> map = adapter.mList.get(position - 1);
                Bundle b = new Bundle();
                b.putString("recordid", (String) map.get("DUserNeedsId"));
                openActivity(NeedDetails.class, b);
            }
        });

    }


    /**
     * 初始化数据加载
     */
    private void getData() {
        // The network call runs off the main thread and the result returns through handler,
        // because views may only be touched on the main thread. Code 1 marks the first load, whose
        // failure also shows the server's msg text.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = BasicString.baseUrl2 + "getneeds";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("userid", userId);
                params.put("skip", skip + "");
                params.put("limit", limit + "");
                String returnStr = "";
                try {
                    // On an exception returnStr stays empty and is still posted, so the handler
                    // runs and the pull indicator is reset.
                    returnStr = HttpPostMethod.sendPost(url, params, Need.this);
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

    /**
     * Sends the same request as getData but tags the reply with code 2. That code ends the
     * pull-down animation and, on failure, shows only the empty-data panel without a message.
     */
    private void refreshData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = BasicString.baseUrl2 + "getneeds";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("userid", userId);
                params.put("skip", skip + "");
                params.put("limit", limit + "");
                String returnStr = "";
                try {
                    returnStr = HttpPostMethod.sendPost(url, params, Need.this);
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

    private void moreData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = BasicString.baseUrl2 + "getneeds";
                String returnStr = "";
                // The offset comes from the rows already loaded; with limit 20 and 40 rows
                // loaded this sends skip=40 and limit=20.
                int len = adapter.mList.size();

                // A full last page is taken as a sign that more rows may exist. With 40 rows
                // loaded, 40 % 20 == 0, so a request is sent; with 35 rows the remainder is 15, so
                // no request is sent and an empty reply is posted. With no rows loaded, 0 % 20 ==
                // 0 asks for the first page.
                if (len % limit == 0) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uid", uid);
                    params.put("userid", userId);
                    params.put("skip", len + "");
                    params.put("limit", limit + "");

                    try {
                        returnStr = HttpPostMethod.sendPost(url, params, Need.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Posted in both branches so the handler always receives a code 3 message and can
                // finish the pull-up.
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    // handler
    Handler handler = new Handler() {
        // Created with the no-argument constructor while the activity is built, so it is bound to
        // the main thread's looper and handleMessage can update views.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void handleMessage(final android.os.Message msg) {
            String status, error;
            try {
                // Any parse or cast failure, including a missing status, jumps to the catch and
                // skips the switch; the onRefreshComplete call at the end still runs.
                HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj.toString());
                // 取值
                status = (String) dataMap.get("status");
                error = (String) dataMap.get("msg");
                list = (List) dataMap.get("data");
                switch (msg.what) {
                    case 1:
                        if (status.equals("1")) {
                            llNodata.setVisibility(View.GONE);
                            if (!list.isEmpty()) {
                                // The adapter gets a copy, so later appends for code 3 change the
                                // adapter's own list and not the parsed reply.
                                adapter.mList = new ArrayList<>(list);
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty success still clears the rows, then shows the
                                // empty-data panel.
                                adapter.mList = new ArrayList<>(list);
                                adapter.notifyDataSetChanged();
                                llNodata.setVisibility(View.VISIBLE);
                            }
                        } else {
                            disPlay(error);
                            llNodata.setVisibility(View.VISIBLE);

                        }
                        break;
                    case 2:
                        if (status.equals("1")) {// 刷新
                            llNodata.setVisibility(View.GONE);
                            if (!list.isEmpty()) {
                                adapter.mList = new ArrayList<>(list);
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.mList = new ArrayList<>(list);
                                adapter.notifyDataSetChanged();
                                llNodata.setVisibility(View.VISIBLE);
                            }
                        } else {

                            llNodata.setVisibility(View.VISIBLE);

                        }
                        lv.onRefreshComplete();

                        break;
                    // Paging ignores status: a non-empty data list is appended to the existing
                    // rows, and an empty one leaves them unchanged.
                    case 3:// 加载更多
                        if (!list.isEmpty()) {
                            adapter.mList.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                        lv.onRefreshComplete();
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Runs after every message, including failed parses, so the pull gesture is ended even
            // when parsing fails.
            lv.onRefreshComplete();
        }

        ;
    };

    class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
        private PullToRefreshListView mPtflv;

        public MyOnRefreshListener2(PullToRefreshListView ptflv) {
            mPtflv = ptflv;
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // The label is the current date and time, shown as the moment the list was last
            // updated.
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

            // 加载更多数据。
            moreData();
        }
    }

    /**
     * Mode BOTH enables both gestures. Through MyOnRefreshListener2, pulling down calls
     * refreshData and pulling up calls moreData.
     */
    private void initPullToRefreshListView(PullToRefreshListView rtflv, NeedAdapter adapter) {
        // Set a listener to be invoked when the list should be refreshed.
        // 设置模式
        rtflv.setMode(PullToRefreshBase.Mode.BOTH);
        rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
        rtflv.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.nm_ll_publish:
                // Publishing passes IsModify set to no, while the order screen is opened with no
                // extras.
                b.putString("IsModify", "no");
                openActivity(PublishNeed.class, b);
                break;
            case R.id.nm_ll_order:
                openActivity(NeedOrder.class);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the first page each time the screen comes back to the front, such as on return
        // from publishing, so earlier paged rows are replaced.
        getData();
    }
}
