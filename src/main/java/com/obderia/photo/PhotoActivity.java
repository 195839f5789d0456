/*
 * Shows one user's photos in a pull-to-refresh grid backed by ImageAdapter, loaded from the
 * GetUserPic endpoint. The setup hook stores the screen size in BasicString, where ImageAdapter
 * reads it to size cells. It then reads the intent extras and, when type is "0", starts the first
 * load. Each load posts its request on a new thread and sends the raw reply to handler, tagged 1
 * for the first load, 2 for a pull-down reload of page 0 and 3 for pull-up paging. The handler
 * parses the reply and replaces or extends adapter.mList before notifying the grid.
 */
package com.obderia.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.method.BaseActivity;
import com.obderia.method.JSONParser;
import com.obderia.variable.GftVariable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PhotoActivity extends BaseActivity implements View.OnClickListener {
	String userid;
	String a1;
	String type = "";
	String barId;
	String sex;

	private LinearLayout llback;
	private TextView tvTitle;
	public PullToRefreshGridView gridView;

	ProgressDialog progressDialog = null;

	private ImageAdapter adapter;
	/**
	 * Holds the last parsed page. The adapter starts out sharing this same ArrayList but is later
	 * given copies.
	 */
	public ArrayList<GftVariable> list = new ArrayList<GftVariable>();
	int page = 0;
	int pagesize = 10;

	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_contacts_photo);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Set before the adapter is built, because ImageAdapter.getView sizes cells from swidth.
		BasicString.swidth = wm.getDefaultDisplay().getWidth();
		BasicString.sheight = wm.getDefaultDisplay().getHeight();

		Intent intent = this.getIntent();
		// The extras must contain type; type "0" also needs user_sex, and "2" reads barId. Only
		// type "0" loads anything here.
		Bundle bundle = intent.getExtras();
		userid = bundle.getString("userid");
		type = bundle.getString("type");

		sex = bundle.getString("user_sex");

		if (type.equals("2")) {
			barId = bundle.getString("barId");
		}

		llback = (LinearLayout) findViewById(R.id.contacts_ll_back);
		llback.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.acp_tv_title);

		gridView = (PullToRefreshGridView) findViewById(R.id.my_pic_gridview);
		adapter = new ImageAdapter(PhotoActivity.this, list);
		initPullToRefreshGridView(gridView, adapter);


		// user
		if (type.equals("0")) {
			// A sex value of "0" picks the "her album" title; any other value picks "his album".
			if (sex.equals("0"))
				tvTitle.setText("她的相册");
			else
				tvTitle.setText("他的相册");
			getUserPic();
		} 
	}

	/**
	 * Shows the progress dialog and fetches page 0 on a new thread; message 1 closes the dialog. A
	 * failed request leaves returnStr empty, so the handler finds no status and disPlay shows its
	 * server-or-network text.
	 */
	private void getUserPic() {
		showProgressDialog("正在努力加载数据");
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> paramsList = new HashMap<String, String>();
				paramsList.put("userid", userid);
				paramsList.put("page", "0");
				String urlPath = BasicString.baseUrl + "GetUserPic";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, paramsList,
							PhotoActivity.this);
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
	 * Same request as getUserPic but without the dialog, reported as message 2 for the pull-down.
	 */
	private void refreshUserPic() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> paramsList = new HashMap<String, String>();
				paramsList.put("userid", userid);
				paramsList.put("page", "0");
				String urlPath = BasicString.baseUrl + "GetUserPic";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, paramsList,
							PhotoActivity.this);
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

	

	/**
	 * Requests the next page only when the loaded count is a whole number of pages. With 20 items
	 * and pagesize 10 it asks for page 2. With 15 items it sends no request and posts an empty
	 * reply, so the handler only ends the refresh.
	 */
	private void moreUserPic() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				int len = adapter.mList.size();
				int pageadd = len / pagesize;
				String returnStr = "";
				if (len % pagesize == 0) {
					HashMap<String, String> paramsList = new HashMap<String, String>();
					paramsList.put("userid", userid);
					paramsList.put("page", String.valueOf(pageadd));
					String urlPath = BasicString.baseUrl + "GetUserPic";					
					try {
						returnStr = HttpPostMethod.sendPost(urlPath,
								paramsList, PhotoActivity.this);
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

	public void initPullToRefreshGridView(PullToRefreshGridView rtflv,
			ImageAdapter adapter) {
		// BOTH enables pull-down (reload) and pull-up (next page), both routed to
		// MyOnRefreshListener2.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}

	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<GridView> {
		private PullToRefreshGridView mPtflv;

		public MyOnRefreshListener2(PullToRefreshGridView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			// Stamps the loading header with the current date and time before starting the reload.
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			refreshUserPic();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreUserPic();
		}
	}

	/**
	 * Bound to the thread that constructs the activity, so the worker threads' replies are handled
	 * there, where the adapter and views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// status and msg are read up front for every case; an empty or unparsable reply leaves
			// both as empty strings.
			String returnStr = msg.obj.toString();
			String status = "";
			String error = "";
			try {
				JSONObject jsonObject = new JSONObject(returnStr.toString());
				status = jsonObject.getString("status");
				error = jsonObject.getString("msg");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			switch (msg.what) {
			// getUserPic
			case 1:
				try {
					// Only status "1" is accepted. If the parsed page is empty, msg "null" shows
					// the no-data text and any other msg is shown as is. Any other status shows
					// msg through disPlay.
					if (status.equals("1")) {
						JSONObject jsonObject = new JSONObject(
								returnStr.toString());
						list = JSONParser.getMyPic(returnStr, 0);
						if (!list.isEmpty()) {
							// The adapter gets a copy, so after this runs, the list.clear() calls
							// in cases 2 and 3 no longer touch what the grid shows.
							adapter.mList = new ArrayList<GftVariable>(list);
							adapter.notifyDataSetChanged();
						} else {
							if (error.equals("null"))
								disPlay("抱歉，没有找到数据");
							else {
								disPlay(error);
							}
						}

					} else {

						disPlay(error);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closed whether or not the reply succeeded.
				dissProgressDialog();
				break;
			// Pull-down replaces the grid with page 0 without checking status; an empty parse
			// keeps the current items.
			case 2:
				if (msg.obj != null) {
					String returnStr1 = msg.obj.toString();
					list.clear();
					list = JSONParser.getMyPic(returnStr1, 0);
					if (!list.isEmpty()) {
						adapter.mList = new ArrayList<GftVariable>(list);
						adapter.notifyDataSetChanged();
					}
				}
				gridView.onRefreshComplete();
				break;
			// Pull-up skips the empty reply that moreUserPic sends when no page is due; otherwise
			// it appends the parsed page to adapter.mList. onRefreshComplete runs in both cases so
			// the indicator stops.
			case 3:
				if (!msg.obj.equals("")) {
					String returnStr3 = msg.obj.toString();
					list.clear();
					list = JSONParser.getMyPic(returnStr3, 0);
					if (!list.isEmpty()) {
						adapter.mList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				}
				gridView.onRefreshComplete();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_ll_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Cancels any dialog still showing before creating a new one, so repeated loads don't stack
	 * dialogs.
	 */
	@Override
	public void showProgressDialog(String str) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = new ProgressDialog(this);
		Drawable drawable = this.getResources().getDrawable(
				R.drawable.loading_animation);
		progressDialog.setIndeterminateDrawable(drawable);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(str);
		progressDialog.show();
	}

	@Override
	public void dissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	@Override
	protected void disPlay(String content) {
		// The literal "null" and the empty string both mean there is no usable message, so a
		// generic server-or-network error is shown instead.
		if (content.equals("null") || content.equals("")) {
			Toast.makeText(this, "服务器或网络异常", 50).show();
		} else {
			Toast.makeText(this, content, 50).show();
		}
	}
}
