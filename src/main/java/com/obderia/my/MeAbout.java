/*
 * Shows the user's meet orders in a pull-to-refresh list loaded from the MeetOrders endpoint. Each
 * request runs on a new background thread and posts its raw reply string to the shared handler
 * with a code: 1 first load, 2 pull-down refresh, 3 pull-up load, 4 meet confirmation. The handler
 * parses the JSON on the main thread and either replaces or extends the adapter's rows. A row
 * button, a finished comment dialog and a "signala.push.notic" broadcast can each reload the first
 * page. The receiver registered during setup is unregistered in onDestroy.
 */
package com.obderia.my;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.zalbetix.activity.YueOrderInformActivity;
import com.zalbetix.view.DialogComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeAbout extends BaseActivity {
 private PullToRefreshListView lv;
 private AboutApdater adapter;
 public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
 /**
  * limit is the page size; moreData uses it both to find the next skip offset and to decide
  * whether another page can exist.
  */
 private int pageSize = 0, limit = 20;
 /**
  * Message code for MeetSure replies; it must stay distinct from codes 1 to 3, which the handler
  * switches on alongside it.
  */
 private final int MEET_SURE = 4;
 private SharedPreferences sp;// 用户登录信息
 /**
  * Sent as "type" by every list request in this class, and never reassigned here.
  */
 private String FETCH_DATA_TYPE = "0";
 private String uid = "";
 private Context mContext = null;
 /**
  * Holds the last page the handler parsed; loads 1 and 2 give the adapter a clone of this list, so
  * later appends to adapter.aList do not change it.
  */
 private ArrayList<HashMap<String, Object>> orderList = new ArrayList<HashMap<String, Object>>();// 拉取的数据集合（上拉拉取和下拉刷新的）
 /**
  * Kept as a field so that onDestroy can unregister the same instance.
  */
 CommandReceiver cmdReceiver;

 @Override
 protected void findViewById() {
  setContentView(R.layout.pull_to_refresh);
  mContext = this;
  sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
  // An empty string is used if no UID was saved, and it is sent to the server as is.
  uid = sp.getString("UID", "");
  lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
  // After a successful load, the shown rows live in adapter.aList, which the handler replaces
  // outright; they are not kept in the list field.
  adapter = new AboutApdater(MeAbout.this, list, 1);
  initPullToRefreshListView(lv, adapter);
  lv.setAdapter(adapter);
  // Status 1 (confirm) and 3 (delete) both send MeetSure with the row's order id; status 4
  // (comment) may open the comment dialog; any other status does nothing.
  adapter.setListen(new AboutApdater.IAboutBtnListen() {// 确定，删除，点评
                   @Override
                   public void clickListen(int status, int remarkStatus, String orderId, String endTime) {
                    Bundle bundle = new Bundle();
                    switch (status) {
                    case 1:// 确定
                     meetSure(orderId);
                     break;
                    case 3:// 删除
                     meetSure(orderId);
                     break;
                    case 4:// 点评
                     // The dialog opens only when remarkStatus is 0 and
                     // OfenMethod.getNewTimeCz(endTime) returns zero or less; otherwise the tap is
                     // ignored.
                     if (0 == remarkStatus && 0 >= OfenMethod.getNewTimeCz(endTime) ) {
                      commentDialog(orderId);
                     }
                     break;

                    default:
                     break;
                    }
                   }

                   @Override
                   public void clickInfo(int status, int remarkStatus, String orderId, String endTime) {
                    // 跳转到详情页面,此时是邀约的显示标识
                    Bundle bundle = new Bundle();
                    bundle.putString("orderId", orderId);
                    // The detail screen receives the status as text, so status 2 becomes "2".
                    bundle.putString("orderStatus", status + "");
                    bundle.putString("type", "-1");
                    openActivity(YueOrderInformActivity.class, bundle);
                   }
                  });
  // The first page is requested before the broadcast receiver is registered.
  getData(FETCH_DATA_TYPE);
  getCommandReceiver();
 }

 // 获取数据
 private void getData(final String orderType) {
  // The request always asks for the first 20 rows (skip 0). If sendPost throws, returnStr stays
  // empty and message 1 is still posted, so the handler runs either way.
  Thread getDataThread = new Thread(new Runnable() {
   @Override
   public void run() {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("uid", uid);
    params.put("type", orderType);
    params.put("skip", "0");
    params.put("limit", "20");
    String url = BasicString.baseUrl2 + "MeetOrders";
    String returnStr = "";
    try {
     returnStr = HttpPostMethod.sendPost(url, params, MeAbout.this);
    } catch (Exception e) {
     e.printStackTrace();
    }
    // The handler was created on the activity's main thread, so the reply is parsed and the
    // adapter is touched there, not on this worker thread.
    Message msg = handler.obtainMessage();
    msg.what = 1;
    msg.obj = returnStr;
    msg.sendToTarget();
   }
  });
  getDataThread.start();
 }

 // 下拉刷新数据
 public void refreshData(final String orderType) {
  // This is the same request as getData, but with code 2, so the handler also ends the pull-down
  // spinner; exceptions are swallowed without a log.
  Thread refreshThread = new Thread(new Runnable() {
   @Override
   public void run() {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("uid", uid);
    params.put("type", orderType);
    params.put("skip", "0");
    params.put("limit", "20");
    String url = BasicString.baseUrl2 + "MeetOrders";
    String returnStr = "";
    try {
     returnStr = HttpPostMethod.sendPost(url, params, MeAbout.this);
    } catch (Exception e) {
    }

    Message msg = handler.obtainMessage();
    msg.what = 2;
    msg.obj = returnStr;
    msg.sendToTarget();

   }
  });
  refreshThread.start();
 }

 // 上拉拉取更多数据
 public void moreData(final String orderType) {
  Thread thread = new Thread(new Runnable() {
   @Override
   public void run() {
    String returnStr = "";

    // 防止出现重复
    int size = adapter.aList.size();
    // The next page index comes from the row count. With 40 rows, page is 2 and skip is "40"; with
    // 35 rows the remainder is 15, so no request is sent because the last page was already short.
    int page = ((size / limit));
    if (0 == (size % limit)) {
     HashMap<String, String> params = new HashMap<String, String>();
     params.put("uid", uid);
     params.put("type", orderType);
     params.put("skip", page * limit + "");
     params.put("limit", limit + "");
     String url = BasicString.baseUrl2 + "MeetOrders";
     try {
      returnStr = HttpPostMethod.sendPost(url, params, MeAbout.this);
     } catch (Exception e) {
      e.printStackTrace();
     }

    }

    // The message is posted even when no request was made, so case 3 still calls onRefreshComplete
    // and the pull-up spinner stops.
    Message msg = handler.obtainMessage();
    msg.what = 3;
    msg.obj = returnStr;
    msg.sendToTarget();
   }
  });
  thread.start();
 }

 /**
  * Created as a field initializer, so the handler binds to the main thread that builds the
  * activity; every background thread above posts here.
  */
 Handler handler = new Handler() {
  /**
   * 1：首次加载，2：下拉刷新，3：上拉加载，4：确定约会
   */
  @Override
  public void handleMessage(Message msg) {
   switch (msg.what) {
   case 1:
    try {
     String returnTime = msg.obj.toString();
     HashMap<String, Object> dataMap = JsonTool.parseJson(returnTime);
     // Status is compared as the string "1". A missing status key throws inside the try, so the
     // rows stay unchanged and no toast appears.
     boolean success = ((String) dataMap.get("status")).equals("1");
     if (success) {
      orderList = (ArrayList<HashMap<String, Object>>) dataMap.get("data");
      // The clone replaces everything, so any pages loaded earlier by pull-up are dropped.
      adapter.aList = (List<Map<String, Object>>) orderList.clone();
      adapter.notifyDataSetChanged();
     } else {
      String mg = (String) dataMap.get("msg");
      Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
     }
    } catch (Exception e) {
     e.printStackTrace();
    }

    break;

   case 2:
    try {
     String returnTime = msg.obj.toString();
     HashMap<String, Object> dataMap = JsonTool.parseJson(returnTime);
     boolean success = ((String) dataMap.get("status")).equals("1");
     if (success) {
      orderList = (ArrayList<HashMap<String, Object>>) dataMap.get("data");
      adapter.aList = (List<Map<String, Object>>) orderList.clone();
      adapter.notifyDataSetChanged();

     } else {
      String mg = (String) dataMap.get("msg");
      Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
     }

    } catch (Exception e) {
     e.printStackTrace();

    }

    // This is outside the try, so the refresh spinner stops even when the reply is empty or fails
    // to parse.
    lv.onRefreshComplete();
    break;

   case 3:
    try {
     String returnTime = msg.obj.toString();
     HashMap<String, Object> dataMap = JsonTool.parseJson(returnTime);
     boolean success = ((String) dataMap.get("status")).equals("1");
     if (success) {
      orderList = (ArrayList<HashMap<String, Object>>) dataMap.get("data");
      // 如果服务端中间数据有删除,则数据会不一致，故采取以下方法，但不排除返回数据有覆盖的问题
      adapter.aList.addAll(orderList);
      adapter.notifyDataSetChanged();
     } else {
      String mg = (String) dataMap.get("msg");
      Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
     }
    } catch (Exception e) {
     e.printStackTrace();
    }

    lv.onRefreshComplete();
    break;
   case MEET_SURE:
    try {
     String returnTime = msg.obj.toString();
     HashMap<String, Object> dataMap = JsonTool.parseJson(returnTime);
     boolean success = ((String) dataMap.get("status")).equals("1");
     if (success) {
      Toast.makeText(mContext, "操作完成！", Toast.LENGTH_LONG).show();
      // After a successful confirmation, only the first page is reloaded, which drops rows fetched
      // by pull-up.
      getData(FETCH_DATA_TYPE);
     } else {
      String mg = (String) dataMap.get("msg");
      Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
     }
    } catch (Exception e) {
     e.printStackTrace();
    }
    break;

   default:
    break;
   }
  };
 };

 private void initPullToRefreshListView(PullToRefreshListView rtflv, AboutApdater a) {
  // Mode.BOTH makes the list fire onPullDownToRefresh and onPullUpToRefresh, which map to
  // refreshData and moreData.
  rtflv.setMode(PullToRefreshBase.Mode.BOTH);
  rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
  rtflv.setAdapter(a);

 }

 class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
  private PullToRefreshListView mPtflv;

  public MyOnRefreshListener2(PullToRefreshListView ptflv) {
   mPtflv = ptflv;
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
   // The label is the current date and time in abbreviated form; it is set as the last-updated
   // text before the request starts.
   String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
     DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
   refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
   refreshData(FETCH_DATA_TYPE);// 刷新数据
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
   String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
     DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
   refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
   moreData(FETCH_DATA_TYPE);
  }

 }

 private void meetSure(final String orderId) {
  // 确定约会
  Thread thread = new Thread(new Runnable() {
   @Override
   public void run() {
    String url = BasicString.baseUrl2 + "MeetSure";
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("uid", uid);
    params.put("RecordId", orderId);
    String returnStr = "";
    try {
     // If ConfigMap throws, the exception is ignored and the map built above is sent unchanged.
     params = EasyToolForMap.ConfigMap(params, true, uid);
    } catch (Exception e) {
    }
    try {
     // A failed request posts an empty string with MEET_SURE, so the handler still runs.
     returnStr = HttpPostMethod.sendPost(url, params, mContext);
    } catch (Exception e) {
     e.printStackTrace();
    }
    Message msg = handler.obtainMessage();
    msg.what = MEET_SURE;
    msg.obj = returnStr;
    msg.sendToTarget();
   }
  });
  thread.start();
 }

 private void commentDialog(String recordId) {
  // 点评
  final Dialog dialog = new DialogComment(mContext, uid, recordId, R.style.MyDialog2);
  dialog.show();
  // The listener is attached after show(). On sureListen it dismisses the dialog and reloads the
  // first page; operStatus is not read.
  DialogComment.ICommentDialogListen commentListen = new DialogComment.ICommentDialogListen() {

   @Override
   public void sureListen(String operStatus) {
    dialog.dismiss();
    getData(FETCH_DATA_TYPE);

   }

  };
  ((DialogComment) dialog).setDoSListen(commentListen);
  
 
 }
 private void getCommandReceiver(){
	 // Registered once per findViewById call; the matching unregister is in onDestroy.
	 cmdReceiver=new CommandReceiver();
     IntentFilter intFilt=new IntentFilter();
     intFilt.addAction("signala.push.notic");
     registerReceiver(cmdReceiver, intFilt);
 }

 @Override
 protected void onDestroy() {
  // Unregisters the receiver stored in cmdReceiver.
  unregisterReceiver(cmdReceiver);
  super.onDestroy();
 }

 
 private class CommandReceiver extends BroadcastReceiver{
	   @Override
	   public void onReceive(Context context, Intent intent) {
	    // Any broadcast with this action reloads the first page on the receiver's thread, and the
	    // reply still goes through the handler.
	    if (intent.getAction().equals("signala.push.notic")) {
	     getData(FETCH_DATA_TYPE);
	    }
	   }
  }

}
