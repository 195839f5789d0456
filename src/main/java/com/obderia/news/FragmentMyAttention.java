/*
 * Shows the current user's followed accounts as a list grouped by the first letter of each
 * nickname, with a letter side bar for jumping, pull-down refresh, pull-up paging and a per-row
 * unfollow action. Each network call runs on its own background thread and posts the raw reply
 * string to the handler with a code: 1 for a load, 2 for a refresh, 3 for load-more and 4 for an
 * unfollow. All parsing and view updates therefore happen in handleMessage on the handler's
 * thread. Json turns replies into SortModel rows in SourceDateList, sorts them and binds a fresh
 * adapter. Userid is shared state: row clicks set it before fouces reads it, and Json overwrites
 * it while parsing.
 */
package com.obderia.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AttentionAdapter;
import com.obderia.sort.CharacterParser;
import com.obderia.sort.PinyinComparator;
import com.obderia.sort.SideBar;
import com.obderia.sort.SortModel;
import com.obderia.userinfo.UserInformation;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 我的关注
 */
public class FragmentMyAttention extends Fragment {
    private View view;
    private AttentionAdapter adapter;
    // 下拉listview
    private PullToRefreshListView lv;
    private TextView dialog;
    private SideBar sideBar;
    private LinearLayout llNodata;
    private FrameLayout fl;
    /**
     * Backing rows for the adapter. Json clears, appends to and sorts this list, and click
     * handlers index it directly.
     */
    private List<SortModel> SourceDateList = new ArrayList<SortModel>();
    private SharedPreferences sp;
    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;
    /**
     * Target user id for navigation and unfollow. Row clicks set it just before use, and Json also
     * overwrites it with each parsed row's id, leaving the last one.
     */
    String Userid;
    /**
     * Row count that moreData captures before a page request; after an append, Json scrolls to
     * this index.
     */
    int positions;
    /**
     * 返回的全部资讯列表
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    // 条目页数
    int page = 0;
    // 条目数
    int limit = 20;
    /**
     * Current user's id, read from the "UID" preference and empty when absent; every request sends
     * it.
     */
    String uid;

    /**
     * Built when the fragment is constructed, so it runs on that thread's looper, normally the
     * main thread, and this is where replies from the worker threads reach the views. The msg.what
     * value identifies the caller.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String returnStr = msg.obj.toString();
                    Json(returnStr, "1");
                    break;
                case 2:
                    String returnStr1 = msg.obj.toString();
                    Json(returnStr1, "2");
                    // Refresh and load-more must end the pull animation even when parsing fails,
                    // so onRefreshComplete runs after Json in every case.
                    lv.onRefreshComplete();
                    break;
                case 3:
                    String returnStr2 = msg.obj.toString();
                    // moreData posts an empty string when it skipped the request or the request
                    // threw, so nothing is parsed and the existing rows stay.
                    if (!returnStr2.equals("")) {
                        Json(returnStr2, "3");
                    }
                    lv.onRefreshComplete();
                    break;
                case 4:
                    String returnStr4 = msg.obj.toString();
                    try {
                        HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr4);
                        String status = String.valueOf(dataMap.get("status"));
                        String msgd = (String) dataMap.get("msg");
                        // Only status "1" counts as success, and it reloads the list from scratch
                        // so the removed user disappears. Any other status, or a parse error,
                        // produces no feedback.
                        if (status.equals("1")) {
                            Toast.makeText(getActivity(), "取消成功",
                                    Toast.LENGTH_SHORT).show();
                            postgetcontact();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.public_pull_to_refresh, null);
        sp = getActivity().getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        // An empty uid is still sent as-is in every later request.
        uid = sp.getString("UID", "");
        BasicString.isFriend = "0";

        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar) view.findViewById(R.id.friend_sidrbar);
        dialog = (TextView) view.findViewById(R.id.friend_dialog);
        llNodata = (LinearLayout) view.findViewById(R.id.friend_ll_data);
        fl = (FrameLayout) view.findViewById(R.id.friend_fl);
        sideBar.setTextView(dialog);

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // getPositionForSection returns -1 when no row starts with that letter. Otherwise
                // one is added because position 0 of the refreshable list is the pull-to-refresh
                // header.
                if (position != -1) {
                    ListView listView = lv.getRefreshableView();
                    listView.setSelection(position + 1);
                }

            }
        });
        lv = (PullToRefreshListView) view
                .findViewById(R.id.friend_pull_to_refresh_listview);
        // Json replaces this adapter on every successful non-empty reply. Both adapters share
        // mListener, so per-row callbacks keep working across replacements.
        adapter = new AttentionAdapter(getActivity(), mListener,
                SourceDateList, getActivity());
        initPullToRefreshListView(lv, adapter);

        lv.setAdapter(adapter);
        // 条目监听
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Position 0 is the pull-to-refresh header row.
                Userid = SourceDateList.get(arg2 - 1).getUserId();
                // Passes the id through a Bundle under "USER_ID", the same key mListener uses with
                // putExtra.
                Bundle b = new Bundle();
                Intent intent = new Intent();
                b.putString("USER_ID", Userid);
                intent.putExtras(b);
                intent.setClass(getActivity(), UserInformation.class);
                startActivity(intent);
            }
        });
        // Initial load. Its reply arrives as message 1, and when it parses, it replaces the list.
        postgetcontact();
        return view;
    }

    /**
     * 关注类别
     */
    private void postgetcontact() {
        // Posts to the getcontact endpoint with type "0" and the page and limit fields, then hands
        // the reply to the handler as message 1. A request that throws still posts, carrying an
        // empty string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = BasicString.baseUrl + "getcontact";
                String returnStr = "";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userid", uid);
                params.put("type", "0");
                params.put("page", String.valueOf(page));
                params.put("limit", limit + "");
                try {
                    returnStr = HttpPostMethod
                            .sendPost(path, params, getActivity());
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


    // 刷新数据
    private void refreshData() {
        // Sends the same request as postgetcontact but posts it as message 2, so the handler also
        // ends the pull-down animation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = BasicString.baseUrl + "getcontact";
                String returnStr = "";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userid", uid);
                params.put("type", "0");
                params.put("page", String.valueOf(page));
                params.put("limit", limit + "");
                try {
                    returnStr = HttpPostMethod
                            .sendPost(path, params, getActivity());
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

    // 加载更多数据
    private void moreData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = BasicString.baseUrl + "getcontact";
                positions = SourceDateList
                        .size();
                // Derives the next page from the rows already held. For example, 40 rows with
                // limit 20 gives page 2. A count not divisible by limit, such as 35, means the
                // last page came back short, so no request is sent and an empty string is posted.
                // With 0 rows it asks for page 0.
                int pagead = positions / limit;
                String returnStr = "";
                if (positions % limit == 0) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("userid", uid);
                    params.put("type", "0");
                    params.put("page", String.valueOf(pagead));
                    params.put("limit", limit + "");
                    try {
                        returnStr = HttpPostMethod.sendPost(path, params,
                                getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 取消关注
     */
    public void fouces() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = BasicString.baseUrl + "attention";
                HashMap<String, String> params = new HashMap<String, String>();
                // Userid must already hold the target; mListener sets it immediately before
                // calling this method.
                params.put("touid", Userid);
                params.put("IsBlack", "1");
                params.put("uid", uid);
                try {
                    // If ConfigMap throws, the map built above is sent unchanged.
                    params = EasyToolForMap.ConfigMap(params, true, uid);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                String returnStr = "";
                try {
                    returnStr = HttpPostMethod
                            .sendPost(path, params, getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                // Message 4 makes the handler check the status and, on success, reload the whole
                // list.
                msg.what = 4;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();

    }

    /**
     * 解析数据
     */
    @SuppressWarnings("unchecked")
    public void Json(String returnStr, String num) {
        try {
            // Parsing happens before anything is cleared, so a reply that fails to parse leaves
            // the current rows in place.
            HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
            // Only a load-more ("3") keeps the existing rows and appends; every other response
            // replaces the whole list once it parses, so a failed reply keeps the rows.
            if (!num.equals("3")) {
                SourceDateList.clear();
                adapter.notifyDataSetChanged();
            }
            String status = String.valueOf(dataMap.get("status"));
            // A missing or non-list "interests" value makes list.size() throw below. The outer
            // catch swallows it after the clear above has already run for loads and refreshes.
            list = (List<Map<String, Object>>) dataMap.get("interests");
            String msg = String.valueOf(dataMap.get("msg"));
            if (status.equals("1")) {

                if (list.size() > 0) {
                    sideBar.setVisibility(View.VISIBLE);
                    Map<String, Object> mapList = new HashMap<String, Object>();
                    for (int i = 0; i < list.size(); i++) {
                        mapList = list.get(i);
                        // Overwrites the shared Userid field with each row's id in turn.
                        Userid = (String) mapList.get("Userid");
                        String picurl = (String) mapList.get("Head_pic");
                        String signture = (String) mapList.get("UserTalkContent");
                        // String.valueOf turns a missing birthday into "null", which is four
                        // characters long and so takes the age "0" branch below.
                        String birthday = String.valueOf(mapList.get("Birtyday"));
                        String sex = (String) mapList.get("Sex");
                        String age = "";
                        SimpleDateFormat format = new SimpleDateFormat(
                                "yyyy-MM-dd");
                        if (birthday.length() > 5) {
                            Calendar cal = Calendar.getInstance(); // 获取当前日期
                            long l = cal.getTimeInMillis(); // 获取当前日期的毫秒时间
                            Date date = null;
                            try {
                                // Only the first ten characters, the yyyy-MM-dd part, are parsed,
                                // so any trailing time text is ignored.
                                date = format.parse((String) birthday
                                        .subSequence(0, 10)); // 出生日期
                                // Integer division by 365-day years ignores leap days; for
                                // example, a gap of 10,000 days gives 27. A zero or negative
                                // result, such as a future birthday, leaves age empty.
                                long c = (l - date.getTime()) / 1000 / 60 / 60 / 24 / 365; // 两个毫秒时间相差换算成年数
                                if (c > 0) {
                                    age = String.valueOf(c);
                                } else {
                                    age = "";
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            age = "0";
                        }
                        String nickName = (String) mapList.get("Nickname");
                        // The sort letter comes from getPy, so rows with unusable nicknames group
                        // under "#".
                        String pyLetter = getPy(nickName);
                        SortModel sortModel = new SortModel();
                        sortModel.setUserId(Userid);
                        sortModel.setSortLetters(pyLetter);
                        sortModel.setName(nickName);
                        sortModel.setHead(picurl);
                        sortModel.setSex(sex);
                        sortModel.setAge(age);
                        sortModel.setSignture(signture);
                        SourceDateList.add(sortModel);
                    }

                    // 根据a-z进行排序源数据
                    Collections.sort(SourceDateList, pinyinComparator);
                    // The sort covers the whole list, so appended rows are merged among the
                    // earlier ones rather than left at the end. A new adapter is then bound, and
                    // the side bar uses it because its listener reads the adapter field at touch
                    // time.
                    adapter = new AttentionAdapter(getActivity(),
                            mListener, SourceDateList,
                            getActivity());
                    lv.setAdapter(adapter);
                    if (num.equals("3")) {
                        ListView listView = lv.getRefreshableView();
                        // Scrolls to the index equal to the row count before the load. Because of
                        // the sort, this need not be the first new row.
                        listView.setSelection(positions);
                        int lastVisiblePosition = listView
                                .getSelectedItemPosition();
                        adapter.notifyDataSetChanged();
                    }

                } else {// 数据为空
                    // An empty load-more page changes nothing. Only an empty first load or refresh
                    // switches to the no-data view and hides the side bar.
                    if (!num.equals("3")) {
                        llNodata.setVisibility(View.VISIBLE);
                        fl.setVisibility(View.GONE);
                        sideBar.setVisibility(View.GONE);
                    }
                }
            } else if (!num.equals("3")) {
                // A status other than "1" on a load or refresh shows the no-data view but leaves
                // the side bar as it was.
                llNodata.setVisibility(View.VISIBLE);
                fl.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the list's two pull directions to the two fetches: pulling down reloads through
     * refreshData, and pulling up pages through moreData. Each direction first stamps the header
     * with the current date and time.
     */
    class MyOnRefreshListener2 implements
            PullToRefreshBase.OnRefreshListener2<ListView> {
        private PullToRefreshListView mPtflv;

        public MyOnRefreshListener2(PullToRefreshListView ptflv) {
            this.mPtflv = ptflv;
        }

        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(getActivity()
                            .getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            // 显示最后更新的时间
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            refreshData();
        }

        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(getActivity()
                            .getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            // 显示最后更新的时间
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            moreData();
        }
    }

    // 监听条目内的点击事件
    private AttentionAdapter.MyClickListener mListener = new AttentionAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            // The position indexes SourceDateList directly, without the header offset used in
            // onItemClick. Userid is set before the switch so that fouces sends this row's id.
            Userid = SourceDateList.get(position)
                    .getUserId();
            int vid = v.getId();
            switch (vid) {
                case R.id.firend_ll_content:
                    Intent intent = new Intent();
                    intent.putExtra("USER_ID", Userid);
                    intent.setClass(getActivity(),
                            UserInformation.class);
                    startActivity(intent);
                    break;
                // Unfollow starts a request immediately, with no confirmation step; the handler
                // reloads the list once the server reports success.
                case R.id.iab_ll_delete:// 取消关注
                    fouces();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Returns the uppercased first letter of the nickname's pinyin from characterParser when that
     * letter is A to Z, otherwise "#". For example, pinyin "zhang" gives "Z", and pinyin starting
     * with a digit gives "#". The literal string "null" and the empty string also give "#" without
     * calling the parser.
     */
    private String getPy(String nickName) {
        String py;
        if (!nickName.equals("null") && nickName.length() > 0) {
            String pinyin = characterParser.getSelling(nickName);
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                py = sortString.toUpperCase();
            } else {
                py = "#";
            }
        } else {
            py = "#";
        }
        return py;
    }

    /**
     * 给PullToRefreshListView设置属性
     */
    private void initPullToRefreshListView(
            PullToRefreshListView rtflv, AttentionAdapter adapter) {
        // 刷新模式为两端拉时都可刷新
        rtflv.setMode(PullToRefreshBase.Mode.BOTH);
        // 设置刷新时的监听器为MyOnRefreshListener2
        rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
        // Mode.BOTH, set above, is what routes pull-up to moreData. The adapter is set here and
        // again by the caller immediately after this call.
        rtflv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session timing needs onResume and onPause paired for each visible period, so both
        // calls sit in the matching fragment callbacks.
        MobclickAgent.onResume(getActivity()); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity()); // 统计时长
    }


}
