/*
 * Shows the signed-in user's pictures in a pull-to-refresh grid and lets them select and delete
 * pictures or open the upload screen. Every network call runs on a new background thread that
 * posts to GetUserPic or DelUserPics and returns the raw reply to handler as a Message. The what
 * code picks the handling: 1 is delete, 2 is a full load, 3 is a pull-down refresh and 4 is a
 * pull-up page. Handler code replaces or appends adapter.mList on the UI thread. Manage, Cancel
 * and the select-all checkbox switch between normal and selection mode through flag,
 * adapter.setFlag and the two button rows.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.JSONParser;
import com.obderia.morepictures.ImgFileListActivity;
import com.obderia.variable.GftVariable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyPictrue extends BaseActivity implements View.OnClickListener
{
	/**
	 * llButton1 is the normal-mode row and llButton2 the selection-mode row; onClick and the
	 * checkbox listener show one and hide the other.
	 */
	private LinearLayout llButton1,llButton2;
	private Button btDelete, btCancel,
			btManage, btUpPictrue;
	private TextView tvTitle;
	
	/**
	 * uid comes from the userInfo preferences and is sent as both uid and userid; chooseStr holds
	 * the comma-joined ids that onClick builds and DeletePic's thread sends.
	 */
	String userid,uid, type = "", chooseStr = "";
	public PullToRefreshGridView gridView;
	private MyPicAdapter adapter;
	private CheckBox cb;
	public ArrayList<GftVariable> list = new ArrayList<GftVariable>();
	/**
	 * True until the checkbox first switches the adapter into selection mode, so setFlag(1) is
	 * called once per session; Cancel resets it.
	 */
	boolean flag = true;
	private String[] pic = new String[]{};
	/**
	 * pagesize must match the server's page length, because moreData derives the next page number
	 * from the item count.
	 */
	int page = 0,pagesize = 20;
	private LinearLayout llback;
	private SharedPreferences sp;
	
	@Override
	protected void findViewById()
	{
		setContentView(R.layout.my_pictrue);
	
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
        // Screen size goes into static BasicString fields so other code can read it.
        BasicString.swidth = wm.getDefaultDisplay().getWidth();  
		BasicString.sheight= wm.getDefaultDisplay().getHeight();
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Empty when no UID has been saved.
		uid = sp.getString("UID", "");
		llback = (LinearLayout) findViewById(R.id.my_pic_ll_back);
		llback.setOnClickListener(this);
		cb = (CheckBox) findViewById(R.id.mp_cb_all);
		
		llButton1 = (LinearLayout) findViewById(R.id.mp_ll_button1);
		llButton2 = (LinearLayout) findViewById(R.id.mp_ll_button2);
		
		btDelete = (Button) findViewById(R.id.mp_bt_delete);
		btCancel = (Button) findViewById(R.id.mp_bt_cancel);
		btManage = (Button) findViewById(R.id.mp_bt_manage);
		btUpPictrue = (Button) findViewById(R.id.mp_bt_uppictrue);
		tvTitle = (TextView) findViewById(R.id.my_pic_tv_title);
		
		btDelete.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		btManage.setOnClickListener(this);
		btUpPictrue.setOnClickListener(this);
		gridView = (PullToRefreshGridView) findViewById(R.id.my_pic_gridview);
		// 创建adapter对象
		adapter = new MyPicAdapter(this, list);
		// 初始化GridView
		initPullToRefreshGridView(gridView, adapter);
		
		// onStart calls getUserPic as well, so the list also reloads each time the activity
		// becomes visible.
		getUserPic();
		
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Any change, checking or unchecking, shows the selection buttons.
				llButton1.setVisibility(View.GONE);
				llButton2.setVisibility(View.VISIBLE);
				// Every checkbox change updates the items; flag records that selection mode was
				// entered until Cancel sets it back to true.
				for (int i = 0; i < adapter.mList.size(); i++) {
					adapter.mList.get(i).isChecked = isChecked;
				}
				if (flag) {
					flag = !flag;
					adapter.setFlag(1);
				}
				adapter.notifyDataSetChanged();
				
			}
		});
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.my_pic_ll_back:
			finish();
			break;
		case R.id.mp_bt_manage:
			llButton2.setVisibility(View.VISIBLE);
			llButton1.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);
			tvTitle.setText("管理相册");
			break;
		case R.id.mp_bt_uppictrue:
			openActivity(ImgFileListActivity.class);
			break;
		case R.id.mp_bt_delete:
			// With an empty list, Delete does nothing, not even the message.
			if (adapter != null && adapter.mList.size() > 0)
			{
				chooseStr = "";
				for (GftVariable gv : adapter.mList) 
				{
					if (gv.isChecked) {
						// Example: checked ids 5 and 9 build "5,9,", and the next step trims it to
						// "5,9".
						chooseStr += gv.imgId + ",";
					}
				}
				if (chooseStr.length() > 0) 
				{
					chooseStr = chooseStr.substring(0, chooseStr.length() - 1);
					// chooseStr is read later on the worker thread, so it must be complete before
					// this call.
					DeletePic();
				}
				else
				{
					disPlay("未选中任何图片");
				}
			}
			break;
		case R.id.mp_bt_cancel:
			llButton1.setVisibility(View.VISIBLE);
			llButton2.setVisibility(View.GONE);
			cb.setVisibility(View.GONE);
			tvTitle.setText("相册");
			flag = true;
			// Mode 0 leaves selection mode in the adapter; the isChecked values on the items are
			// reset here.
			for (GftVariable gv : adapter.mList) {
				gv.isChecked = false;
			}
			adapter.setFlag(0);
			break;
		default:
			break;
		}
	}
	
	private void DeletePic() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("PicIds", chooseStr);
				params.put("uid", uid);
				// If ConfigMap throws, the unmodified map is sent.
				try {
					params = EasyToolForMap.ConfigMap(params,true,uid);
				} catch (Exception e) {
				}
				String url = BasicString.baseUrl + "DelUserPics";
				
				String returnStr = "";
				// On failure returnStr stays "", so the handler's JSON parse fails, status stays
				// empty and case 1 takes its failure branch.
				try {
					
					returnStr = HttpPostMethod.sendPost(url, params,MyPictrue.this);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
		
	}
	
	/**
	 * Loads page 0 and replaces the whole list in handler case 2.
	 */
	private void getUserPic()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// 初始化参数
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("uid", uid);
				params.put("userid", uid);
				params.put("page", "0");

				String urlPath = BasicString.baseUrl + "GetUserPic";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,
							MyPictrue.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 将获得的结果发送到handler
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	
	/**
	 * 刷新数据，下拉刷新
	 */
	private void refreshData() {

		// Like getUserPic, but it replies with what 3, which also closes the pull-down indicator.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 初始化参数
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("userid", uid);
				String page = "0";
				params.put("page", page);
				
				String urlPath = BasicString.baseUrl + "GetUserPic";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,
							MyPictrue.this);
					} catch (Exception e) {
						e.printStackTrace();
				}
				// 将获得的结果发送到handler
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
            }

		}).start();
	}

	/**
	 * 加载更多
	 */

	private void moreData()
	{

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// 初始化参数
				HashMap<String, String> params = new HashMap<String, String>();
				String returnStr = "";
				// Example: 40 items with pagesize 20 give page 2, so pages 0 and 1 are already
				// loaded. 35 items leave a remainder, so no request is sent.
				int len = adapter.mList.size();
				int pageadd = 0;
				pageadd = len / pagesize;

				// 只有当前页已满时才请求下一页
				if (len % pagesize == 0)
				{
					params.put("userid", uid);
					params.put("uid", uid);
					params.put("page", String.valueOf(pageadd));

					String urlPath = BasicString.baseUrl + "GetUserPic";
					try
					{
						returnStr = HttpPostMethod.sendPost(urlPath, params,
								MyPictrue.this);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// The message is sent even when no request was made, so case 4 still closes the
				// pull-up indicator.
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	public void initPullToRefreshGridView(PullToRefreshGridView rtflv,
			MyPicAdapter adapter) {
		// BOTH turns on pull-down, which calls refreshData, and pull-up, which calls moreData.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	
	/**
	 * Sends each pull direction to its loader after setting the last-updated label to the current
	 * abbreviated date and time.
	 */
	class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<GridView> {
		private PullToRefreshGridView mPtflv;

		public MyOnRefreshListener2(PullToRefreshGridView ptflv) {
			mPtflv = ptflv;
		}

		/**
		 * 下拉刷新 pulldown
		 */
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<GridView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 刷新数据
			refreshData();
		}

        /*
		 * 加载更多 pullup
		 */
		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<GridView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// 加载更多数据
			moreData();
       }
	}


	@Override
	protected void onStart() {
		super.onStart();		
		// Also reloads after returning from ImgFileListActivity, so newly uploaded pictures
		// appear.
		getUserPic();
	}

	/**
	 * 获取数据的handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// status and msg are parsed once for every message; if parsing fails both stay "",
			// which any case that checks status treats as failure.
			String returnStr = msg.obj.toString();
			String status = "";
			String error = "";
			try {
				// 得到返回值内容集合
				JSONObject jsonObject = new JSONObject(returnStr.toString());

				// 状态：1 成功
				status = jsonObject.getString("status");
				// 成功或失败标示
				error = jsonObject.getString("msg");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			switch (msg.what) {
			case 1:
				if (status.equals("1")) 
				{
					disPlay("删除成功");
					// The list is cleared first, then getUserPic refills it through case 2.
					adapter.mList.clear();
					// 获取用户所有图片
					getUserPic();
				}
				else
				{
					disPlay(error);
				}
				dissProgressDialog();
				break;
			case 2:
				/* 加载中 */
				try {
					if (status.equals("1"))
					{
						new JSONObject(returnStr.toString());
						// On success a copy of the parsed list goes into the adapter, so list and
						// adapter.mList are separate objects.
						list = JSONParser.getMyPic(returnStr, 0);
						if (!list.isEmpty()) {
							adapter.mList = new ArrayList<GftVariable>(list);
							adapter.notifyDataSetChanged();
						}
						else
						{
							list.clear();
							adapter.mList = list;
							adapter.notifyDataSetChanged();
						}
					}
					else {
						if (!error.equals("null")) {
							disPlay(error);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dissProgressDialog();
				break;
			case 3:
				/* 下拉刷新数据 */
				if (msg.obj != null) {
					String returnStr2 = msg.obj.toString();
					list.clear();
					list = JSONParser.getMyPic(returnStr2, 0);
					if (!list.isEmpty()) {
						adapter.mList = new ArrayList<GftVariable>(
								list);
						adapter.notifyDataSetChanged();
					}
				}
				// 关闭底部
				gridView.onRefreshComplete();
				break;
			case 4:
				/* 加载更多 */
				if (!msg.obj.equals("")) {
					String returnStr3 = msg.obj.toString();
					list.clear();
					list = JSONParser.getMyPic(returnStr3, 0);
					if (!list.isEmpty()) {
						// New items are appended after the current ones, so the next moreData call
						// computes a higher page.
						adapter.mList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				}
				// 关闭底部
				gridView.onRefreshComplete();
				break;
			default:
				break;
			}

		}
	};

}
