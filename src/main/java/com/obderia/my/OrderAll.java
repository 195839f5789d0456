/*
 * Shows a signed-in user's balance figures and a paged list of account records fetched from the
 * server, with pull-down refresh and pull-up loading. Each request runs on a new thread and posts
 * its raw reply to one handler, where a message code picks the parsing branch and all view updates
 * happen. The uid read from shared preferences goes with every request. Balances are fetched
 * first, and the record list is requested only after that reply reports status 1. Later gestures
 * either replace the adapter or append to its list, and each reply reassigns the list field.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的订单页
 */
public class OrderAll extends BaseActivity
{
	/**
	 * Rows from the latest server reply; each handler branch reassigns this field to the parsed
	 * rows.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private TextView tvYB1,tvYB2,tvYesterDay;
    private Button btWD;
    private LinearLayout llNodata;
    private PullToRefreshListView lv;
    private OrderDetailsAdapter adapter;
    private SharedPreferences sp;
    private Context mContext = null;
    
    /**
     * Sent as skip by getData and refreshData; nothing here changes it from 0, so both fetch the
     * first rows, while moreData uses the adapter's row count instead.
     */
    int page = 0;
    /**
     * Number of rows asked for per request, sent as limit.
     */
    int pagesize = 20;
    
    String uid = "";
    String identityState;
    /**
     * Sent as cashtype with every record request and fixed at "-1" here.
     */
    String cashType = "-1";
    /**
     * Raw gem and cash strings from the last balance reply, filled in case 4.
     */
    String yb1 = "";
    String yb2 = "";

    /**
     * BaseActivity hook that sets the layout, reads the account, wires the list and then starts
     * only the balance request; records are loaded later from the balance reply.
     */
    @Override
    protected void findViewById()
    {
        setContentView(R.layout.order_details_page);

        // 账号信息
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Both values default to "" when absent; an empty identityState falls through to the
        // button's final else.
        uid = sp.getString("UID", "");
        identityState = sp.getString("identityState", "");
        
        mContext = this;
        
        tvYB1 = (TextView) this.findViewById(R.id.odp_tv_yb1);
        tvYB2 = (TextView) this.findViewById(R.id.odp_tv_yb2);
        tvYesterDay = (TextView) this.findViewById(R.id.odp_tv_yesterday);
        btWD = (Button) this.findViewById(R.id.odp_bt_withdrawal);
        llNodata = (LinearLayout) this.findViewById(R.id.odp_ll_data);
        lv = (PullToRefreshListView) this.findViewById(R.id.odp_pull_to_refresh_listview);
        
        // The adapter starts over the same list object; initPullToRefreshListView sets it on the
        // view, and the next line sets it again.
        adapter = new OrderDetailsAdapter(mContext,list);
        initPullToRefreshListView(lv, adapter);
        lv.setAdapter(adapter);
        
        // 获取元宝
        getYB();
        
        // Routes by identityState: "0" and "1" show the same under-review message, "2" opens the
        // withdrawal screen, "3" reports the rejection, and any other value, including "", opens
        // real-name verification.
        btWD.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// 提现
				if(identityState.equals("0"))
				{
					disPlay("正在审核中，审核通过才可以提现");
				}
				else if(identityState.equals("1"))
				{
					disPlay("正在审核中，审核通过才可以提现");
				}
				else if(identityState.equals("2"))
				{
					openActivity(WithdrawalFemale.class);
				}
				else if(identityState.equals("3"))
				{
					disPlay("认证未通过");
				}
				else
				{
					openActivity(RealName.class);
				}
				
			}
		});
    }
    
    // 获取元宝
    private void getYB()
    {
		// The network call runs on a new thread, off the main thread; an exception leaves the
		// reply as "", and the reply is always handed to the handler with code 4.
		new Thread(new Runnable()
				{
					public void run()
					{
						String returnStr = "";
						// 开始请求数据
						String requestUrl = BasicString.baseUrl2
								+ "GetCashs";
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("uid", uid);
						try
						{
							returnStr = HttpPostMethod.sendPost(requestUrl,
									params, mContext);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						Message msg = handler.obtainMessage();
						msg.obj = returnStr;
						msg.what = 4;
						msg.sendToTarget();
					}
				}).start();
	}

    /**
     * Built without a Looper argument, it binds to the thread that creates the activity, so every
     * branch may update views. Codes: 1 first load, 2 pull-down refresh, 3 pull-up append, 4
     * balances.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Only status "1" shows records: a non-empty list gets a fresh adapter, an empty
                // one hides the list and shows the no-data layout, and any other status shows the
                // server's msg. Parse errors are printed and leave the screen unchanged.
                case 1:
                {
                    String returnStr = msg.obj.toString();
                    try
                    {
                        HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
                        String status = String.valueOf(dataMap.get("status"));
                        list = (List<Map<String, Object>>) dataMap.get("records");
                        String error = String.valueOf(dataMap.get("msg"));
                        if (status.equals("1"))
                        {
                            if (list.size() > 0)
                            {
                                adapter = new OrderDetailsAdapter(mContext,list);
                                lv.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                llNodata.setVisibility(View.VISIBLE);
                                lv.setVisibility(View.GONE);
                            }
                        }
                        else
                            disPlay(error);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                    break;
                // Unlike case 1, status is not checked: null or empty records show the no-data
                // layout, otherwise a new adapter replaces the old rows.
                case 2:
                {
                	String returnStr = msg.obj.toString();
					try
					{
						@SuppressWarnings("unchecked")
						HashMap<String, Object> dataMap = JsonTool
								.parseJson(returnStr);
						String status = String.valueOf(dataMap.get("status"));
						list = (List<Map<String, Object>>) dataMap.get("records");
						String error = String.valueOf(dataMap.get("msg"));
                        if (list == null || list.isEmpty())
                        {
                            llNodata.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);
                        }
                        else
                        {
                            adapter = new OrderDetailsAdapter(mContext, list);
                            lv.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// Placed after the try, so the pull indicator stops even when the reply cannot
					// be parsed.
					lv.onRefreshComplete();
                }
                    break;
                // Takes the new rows from the reply's data key and appends them; an empty or
                // missing batch changes nothing.
                case 3:
                {
                    String returnStr = msg.obj.toString();
                    try
                    {
                        HashMap<String, Object> dataMap = JsonTool
                                .parseJson(returnStr);
                        @SuppressWarnings("unused")
                        String status = String.valueOf(dataMap.get("records"));
                        list = (List<Map<String, Object>>) dataMap.get("data");
                        @SuppressWarnings("unused")
                        String error = String.valueOf(dataMap.get("msg"));
                        if (list != null && !list.isEmpty())
                        {
                            // Appending to the adapter's own list keeps every page together; with
                            // 20 rows shown and 20 returned, the adapter then holds 40.
                            adapter.mList.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    lv.onRefreshComplete();
                }
                    break;
                case 4:
                {
                	String returnStr = msg.obj.toString();
					try
					{
						@SuppressWarnings("unchecked")
						HashMap<String, Object> dataMap = JsonTool
								.parseJson(returnStr);
						// The casts expect status, msg, gem, cash and last to be strings; a
						// non-string value or a missing status ends in the empty catch, which
						// skips both the display and the record load.
						String status = (String) dataMap.get("status");
						String error = (String) dataMap.get("msg");
						// Records are requested only inside this branch, after a successful
						// balance reply, so a failed balance call leaves the list unloaded.
						if (status.equals("1"))
						{
							yb1 = (String) dataMap.get("gem");
							yb2 = (String) dataMap.get("cash");
							String yesdayPrice = (String) dataMap.get("last");
							// A gem value of the text "null" or an empty string is shown as "0".
							if(!yb1.equals("null")&&yb1.length()>0)
								tvYB1.setText(yb1);
							else
								tvYB1.setText("0");
							
							// A "null" or empty cash or last value is shown as 0. parseDouble throws on
							// any other non-numeric value; the empty catch then skips getData.
							if(yb2 == null || yb2.equals("null") || yb2.length()<=0)
							{
								tvYB2.setText("¥ " + "0");
							}
							else if(Double.parseDouble(yb2)<0.00)
							{
								// Both branches show the cash text unchanged, so "-3.5" appears as
								// "¥ -3.5"; the comparison only decides which branch runs.
								tvYB2.setText("¥ " + yb2);
							}
							else
							{
								tvYB2.setText("¥ " + yb2);
							}
							
							// The null and empty checks come before parseDouble, so only real text
							// reaches the parse; a negative value such as "-1" is shown as "0".
							if(yesdayPrice == null || yesdayPrice.equals("null") || yesdayPrice.length()<=0 || Double.parseDouble(yesdayPrice)<0.00)
							{
								tvYesterDay.setText("0");
							}
							else
							{
								tvYesterDay.setText(yesdayPrice);
							}
							
							// 获取订单
							getData();
						}
						else
						{
							disPlay(error);
						}
					}
					catch (Exception e)
					{
						
					}
                }
    			break;
            }
        }
    };

    /**
     * First load: posts uid, cashtype, skip and limit to GetPayConsume on a worker thread and
     * reports with code 1, sending "" if the call throws.
     */
    private void getData()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("cashtype", cashType);
                params.put("skip", String.valueOf(page));
                params.put("limit", String.valueOf(pagesize));
                String requestUrl = BasicString.baseUrl2 + "GetPayConsume";
                String returnStr = "";
                try
                {
                    returnStr = HttpPostMethod.sendPost(requestUrl, params, mContext);
                }
                catch (Exception e)
                {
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
     * Same request as getData but reported with code 2, so the handler skips the status check and
     * stops the pull-down indicator.
     */
    private void refreshData()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("cashtype", cashType);
                params.put("skip", String.valueOf(page));
                params.put("limit", String.valueOf(pagesize));
                String requestUrl = BasicString.baseUrl2 + "GetPayConsume";
                String returnStr = "";
                try
                {
                    returnStr = HttpPostMethod.sendPost(requestUrl, params, mContext);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * skip is the number of rows the adapter already holds, so after 20 rows the request asks for
     * the next 20 starting at offset 20; the reply goes out with code 3.
     */
    private void moreData()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                int pageadd = adapter.mList.size();
                String returnStr = "";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("cashtype", cashType);
                params.put("skip", String.valueOf(pageadd));
                params.put("limit", String.valueOf(pagesize));
                String requestUrl = BasicString.baseUrl2 + "GetPayConsume";
                try
                {
                    returnStr = HttpPostMethod.sendPost(requestUrl, params, mContext);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.obj = returnStr;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * BOTH mode enables both gestures, which the listener maps to refreshData and moreData.
     */
    private void initPullToRefreshListView(PullToRefreshListView rtflv, OrderDetailsAdapter ad)
    {
        rtflv.setMode(PullToRefreshBase.Mode.BOTH); // 刷新模式_同时支持下拉刷新和 上拉加载
        rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv)); // 刷新监听
        rtflv.setAdapter(ad);
    }

    /**
     * Keeps the view it was built for, but its callbacks use the refreshView argument; each
     * callback sets the current date and time as the last-updated label before starting its
     * request.
     */
    class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> // 定义刷新监听内部类
    {

        private PullToRefreshListView mPtflv;

        public MyOnRefreshListener2(PullToRefreshListView ptflv)
        {
            this.mPtflv = ptflv;
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
        {

            // 描述文字是从上次更新至今的时间
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            // 更新LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            refreshData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
        {
            // 描述文字是从上次更新至今的时间
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            // 更新LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            moreData();
        }

    }
}
