/*
 * Shows the current user's followed contacts ("getcontact", type 11) in a pull-to-refresh list,
 * grouped by the first pinyin letter of each nickname, with a letter side bar for jumping. Each
 * network call runs on its own background thread and posts its response string to the main-thread
 * handler with a code: 1 for the first load, 2 for pull-down refresh, 3 for pull-up paging and 4
 * for deleting a contact. The handler hands codes 1 to 3 to Json, which either replaces or extends
 * SourceDateList, sorts it and rebinds a new adapter. SourceDateList, Userid and positions are
 * shared between the UI thread and these worker threads. onResume starts a fresh load, and a
 * successful delete starts another.
 */
package com.obderia.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AttentionAdapter;
import com.obderia.sort.CharacterParser;
import com.obderia.sort.PinyinComparator;
import com.obderia.sort.SideBar;
import com.obderia.sort.SortModel;
import com.obderia.userinfo.UserInformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderFriend extends BaseActivity {
	private PullToRefreshListView lv;
    private AttentionAdapter adapter;
    private CharacterParser characterParser;
    /**
     * Raw "data" rows from the last parsed response; Json replaces this reference each time it
     * runs.
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private PinyinComparator pinyinComparator;
    private SideBar sideBar;
    private TextView dialog;
    /**
     * page is only read by the first load and refresh requests; paging works out its own page
     * number from the number of rows already loaded.
     */
    int page = 0, limit = 20;
    private SharedPreferences sp;
    String uid;
    /**
     * Backing list for every adapter created here; Json clears it for modes "1" and "2" and
     * appends to it for mode "3".
     */
    private List<SortModel> SourceDateList = new ArrayList<SortModel>();
    private LinearLayout llNodata;
    private FrameLayout fl;
    /**
     * Holds the id of the last clicked user, which fouces sends. Json also assigns it for every
     * parsed row, so after a load it holds the id of the last row.
     */
    String Userid;
    /* 页面初始化 */
    @Override
    protected void findViewById() {
        setContentView(R.layout.public_pull_to_refresh);
        // If nothing was saved under "UID", uid is the empty string and is sent as the userid.
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        uid = sp.getString("UID", "");
        BasicString.isFriend="1";
        characterParser = CharacterParser.getInstance();// 实例化汉字转拼音类
        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar)findViewById(R.id.friend_sidrbar);
        dialog = (TextView)findViewById(R.id.friend_dialog);
        llNodata = (LinearLayout) findViewById(R.id.friend_ll_data);
        fl = (FrameLayout) findViewById(R.id.friend_fl);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
        {

            @Override
            public void onTouchingLetterChanged(String s)
            {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if(position != -1){
                    ListView listView = lv.getRefreshableView();
                    // The +1 skips the pull-to-refresh header. For example, if letter B first
                    // appears at data index 3, position 4 is selected.
                    listView.setSelection(position + 1);
                }
            }
        });
		// lv and adapter are assigned after the side bar listener is registered; the listener
		// reads them only when a letter is touched, and by then they are set.
		lv = (PullToRefreshListView) findViewById(R.id.friend_pull_to_refresh_listview);
        adapter = new AttentionAdapter(this, mListener, SourceDateList, OrderFriend.this);
        initPullToRefreshListView(lv, adapter);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Position 0 is the pull-to-refresh header row.
                Userid = SourceDateList.get(arg2 - 1).getUserId();
                Bundle bundle = new Bundle();
                bundle.putString("USER_ID", Userid);
                openActivity(UserInformation.class, bundle);
            }
        });
    }

    /**
     * 页面入口与接口数据准备
     */
    private void postgetcontact(){
        // The request runs off the UI thread. If sendPost throws, the empty string is still
        // posted, so the handler always receives a message.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String urlPath =  BasicString.baseUrl + "getcontact";
                String strResult = "";
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("userid", uid);
                paramsMap.put("type", "11");
                paramsMap.put("page", String.valueOf(page));
                paramsMap.put("limit", limit + "");
                try {
                    strResult = HttpPostMethod.sendPost(urlPath, paramsMap, OrderFriend.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is sent to the handler, which was created on the activity's main
                // thread, so the UI work in handleMessage runs there.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = strResult;
                msg.sendToTarget();
            }
        }).start();
    }
    /**
     * 刷新接收到的数据
     */
    private void refreshData(){
        // Sends the same request as postgetcontact; it only differs in posting code 2, which makes
        // the handler end the pull-down animation.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String urlPath = BasicString.baseUrl + "getcontact";
                String strResult = "";
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("userid", uid);
				paramsMap.put("type", "11");
                paramsMap.put("page", String.valueOf(page));
                paramsMap.put("limit", limit + "");
                try {
                    strResult = HttpPostMethod.sendPost(urlPath, paramsMap, OrderFriend.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = strResult;
                msg.sendToTarget();
            }
        }).start();
    }
    /**
    加载更多 */
    int positions;
    private void moreData(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                String urlPath = BasicString.baseUrl + "getcontact";
                String strResult = "";
                positions = SourceDateList.size();
                // Pages are counted from zero. With 40 rows and limit 20, page 2 is requested.
                // With 45 rows, 45 % 20 = 5, so nothing is sent and an empty string is posted.
                // With 0 rows, page 0 is requested.
                int pageCounts = positions / limit;
                // 只有已加载的条数是整页时才请求下一页
                if (positions % limit == 0) {
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("userid", uid);
					paramsMap.put("type", "11");
                    paramsMap.put("page", String.valueOf(pageCounts));
                    paramsMap.put("limit", limit + "");
                    try {
                        strResult = HttpPostMethod.sendPost(urlPath, paramsMap, OrderFriend.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.obj = strResult;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 取消关注接口
     */
    public void fouces(){
        // Posts the current Userid to "DelOrderFrend" after passing the parameters through
        // EasyToolForMap.ConfigMap. If ConfigMap throws, the map built here is sent as it is. The
        // result comes back as code 4.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = BasicString.baseUrl +"DelOrderFrend";
                // 携带参数
                HashMap<String , String> params = new HashMap<String, String>();
                params.put("Userid", Userid);
                try {
                    params = EasyToolForMap.ConfigMap(params, true, uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String strResult = "";
                try {
                    strResult = HttpPostMethod.sendPost(url, params, OrderFriend.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = 4;
                msg.obj = strResult;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * This handler is the single place where worker results touch the views. Cases 1 to 4 match
     * the codes set by postgetcontact, refreshData, moreData and fouces.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String strResult;
            switch (msg.what) {
                // 第一次获取数据
                case 1:
                    // msg.obj is always a String here, because every sender starts strResult as
                    // "".
                    strResult = msg.obj.toString();
                    Json(strResult, "1");
                    break;
                // 刷新数据
                case 2:
                    strResult = msg.obj.toString();
                    Json(strResult, "2");
                    // Parsing happens before onRefreshComplete, so the pull-down indicator stays
                    // visible until the list has been rebuilt.
                    lv.onRefreshComplete();
                    break;
                // 加载更多数据
                case 3:
                    strResult = msg.obj.toString();
                    // An empty result means that either no page was requested, because the last
                    // page was partial, or the send failed. Json is skipped and the loaded rows
                    // stay in place.
                    if (!strResult.equals("")) {
                        Json(strResult, "3");
                    }
                    lv.onRefreshComplete();
                    break;
                // 取消关注的结果
                case 4:
                    strResult = msg.obj.toString();
                    try {
                        HashMap<String, Object> hs = new HashMap<String, Object>();
                        hs = JsonTool.parseJson(strResult);

                        String state = String.valueOf(hs.get("status"));
                        String msgStr = (String) hs.get("msg");

                        // On success the whole list is reloaded through code 1, which clears the
                        // list and rebuilds it without the deleted contact; otherwise the server's
                        // msg is shown.
                        if (state.equals("1")) {
                            postgetcontact();
                        } else {
                            disPlay(msgStr);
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

    /**
     * num "1" and "2" rebuild the list from this response only, and "3" appends a page. Any
     * exception, including a parse failure on an empty response, is caught at the end and leaves
     * the views as they were.
     */
    public void Json(String strResult, String num) {
        try {
            HashMap<String, Object> hs = new HashMap<String, Object>();
            hs = JsonTool.parseJson(strResult);
            // Rows are cleared before the status is checked, so in modes "1" and "2" the list
            // afterwards contains only rows from this response.
            if (!num.equals("3")) {
                SourceDateList.clear();
                adapter.notifyDataSetChanged();
            }

            // String.valueOf accepts a numeric or string status; a missing status becomes "null"
            // and goes to the no-data branch.
            String state = String.valueOf(hs.get("status"));
            list = (List<Map<String, Object>>) hs.get("data");
            String msgStr = String.valueOf(hs.get("msg"));
            if (state.equals("1"))
            {
                if(list.size()>0)
                {
                    sideBar.setVisibility(View.VISIBLE);
                    llNodata.setVisibility(View.GONE);
                    fl.setVisibility(View.VISIBLE);
                    HashMap<String,Object> map=new HashMap<String, Object>();
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> mapList = new HashMap<String, Object>();
                        mapList = list.get(i);
                        Userid = (String) (mapList.get("Userid"));
                        String picurl = (String) (mapList.get("Head_pic"));
                        String signture = (String) (mapList.get("UserTalkContent"));
                        // String.valueOf turns a missing birthday into "null", whose length is 4,
                        // so that row takes the age "0" branch.
                        String birthday = String.valueOf(mapList.get("Birtyday"));
                        String sex = (String) (mapList.get("Sex"));
                        String age = "";
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");	// 日期格式化
                        if (birthday.length() > 5) {
                            // 当前系统时间（毫秒）
                            long nowTime = Calendar.getInstance().getTimeInMillis();
                            try {
                                // 年月日转换毫秒
                                long dtime = sdf.parse(birthday.subSequence(0, 10).toString()).getTime();
                                // (当前时间-出生时间)/1000秒/60分/60小时/24天/365天
                                age = (nowTime - dtime) / 1000 / 60 / 60 / 24 / 365 + "";
                                // A result of 0 or below, such as a date less than a year ago or
                                // in the future, gives an empty age; "0" is used only when there
                                // is no date.
                                if(Long.parseLong(age)>0){
                                    age = age;
                                }else{
                                    age = "";
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            age = "0";
                        }
                        String name = (String) (mapList.get("Nickname"));
                        // Gives one uppercase letter A to Z, or "#", which becomes the row's
                        // section letter.
                        String pinyin = getPy(name);
                        SortModel sortModel1 = new SortModel();
                        sortModel1.setUserId(Userid);
                        sortModel1.setSortLetters(pinyin);
                        sortModel1.setName(name);
                        sortModel1.setHead(picurl);
                        sortModel1.setSex(sex);
                        sortModel1.setAge(age);
                        sortModel1.setSignture(signture);
                        SourceDateList.add(sortModel1);
                    }
                    // Sorting runs after every load, including appended pages, so rows from a new
                    // page are merged into the existing letter order.
                    Collections.sort(SourceDateList, pinyinComparator);
                    // A new adapter is built on the same SourceDateList and set on the list, which
                    // shows it from the top again; this is why mode "3" then restores a position.
                    adapter=new AttentionAdapter(OrderFriend.this,mListener,SourceDateList, OrderFriend.this);
                    lv.setAdapter(adapter);
                    if(num.equals("3")){
                        ListView listView = lv.getRefreshableView();
                        // positions is the row count before the new page. Because the header takes
                        // position 0, selecting 20 after a 20-row page lands on the 20th data row.
                        // That is by count, not by identity, since sorting can place new rows
                        // between old ones.
                        listView.setSelection(positions);
                        int postion=listView.getSelectedItemPosition();
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    // 加载数据为空时
                    if(!num.equals("3")){
                        llNodata.setVisibility(View.VISIBLE);
                        fl.setVisibility(View.GONE);
                    }
                }
            }else if(!num.equals("3")){
                // 状态非1：listview消失，空数据页面出现
                sideBar.setVisibility(View.GONE);
                llNodata.setVisibility(View.VISIBLE);
                fl.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A nickname that is the text "null" or empty gives "#". Otherwise the first character of
     * characterParser's converted spelling is uppercased, and anything outside A to Z also gives
     * "#".
     */
    private String getPy(String nickname) {
        String pingYin;
        if (nickname.equals("null") || nickname.length() <= 0) {
            pingYin = "#";
        } else {
            // 汉字转换成拼音
            String sortString = characterParser.getSelling(nickname).substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                pingYin = sortString.toUpperCase();
            } else {
                pingYin = "#";
            }
        }
        return pingYin;
    }

    /**
     * Callbacks from the adapter's rows. Here position indexes SourceDateList directly, with no
     * header offset, unlike the list's item click.
     */
    private AttentionAdapter.MyClickListener mListener = new AttentionAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            // Userid is set before the switch, so the delete action sends this row's id when
            // fouces reads it on its worker thread.
            Userid = SourceDateList.get(position).getUserId();
            switch (v.getId()) {
                case R.id.firend_ll_content:
                    Bundle bundle = new Bundle();
                    bundle.putString("USER_ID", Userid);
                    // 进入用户界面
                    openActivity(UserInformation.class, bundle);
                    break;
                case R.id.iab_ll_delete:
                    fouces();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 配置下拉刷新ListView
     */
    private void initPullToRefreshListView(PullToRefreshListView rtflv, AttentionAdapter adapter) {
        // In BOTH mode, pulling down calls refreshData through onPullDownToRefresh, and pulling up
        // calls moreData through onPullUpToRefresh.
        rtflv.setMode(PullToRefreshBase.Mode.BOTH);	// 设置刷新Listview的模式，既可实现下拉刷新，也可实现上拉刷新
        rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
        rtflv.setAdapter(adapter); 					// 填充数据
    }
    /* 刷新接口的实现监听类 */
    class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
        private PullToRefreshListView mPtflv;
        public MyOnRefreshListener2(PullToRefreshListView ptflv) {
            this.mPtflv = ptflv;
        }
        /**
         * 下拉刷新时触发此方法 PullToRefreshBase refreshView 刷新视图
         */
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // 更新刷新时间
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);	// 设置更新时间

            refreshData();
        }
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // 更新刷新时间
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            moreData();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The first load happens here rather than in findViewById, so the list is fetched again
        // each time the activity returns to the foreground, for example after the UserInformation
        // screen.
        BasicString.isFriend="1";
        postgetcontact();
    }
}
