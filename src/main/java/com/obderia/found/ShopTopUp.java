/*
 * Shows the user's current balance and lets them pick one of three fixed top-up amounts, then
 * opens AccountTopUp with either the chosen amount or a request for a custom amount. Setup fills
 * the amount list and starts a balance request. A background thread posts to GetUserDetail and
 * hands the raw response to the handler on the main thread, which parses it and writes the "gem"
 * value into tvYB. A row click records the amount in goodsMoney, and the confirm button requires
 * it to be non-empty.
 */
package com.obderia.found;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.my.AccountTopUp;
import com.obderia.my.AmountAdapter;

import java.util.HashMap;

public class ShopTopUp extends BaseActivity implements View.OnClickListener {
	private SharedPreferences sp;
	private AmountAdapter adapter;
	private LinearLayout llBack, llOther;
	private Button btSure;
	private ListView lv;
	private TextView tvYB;
	/**
	 * Amounts shown as list rows, where row position indexes this array directly; for example,
	 * tapping row 2 sets goodsMoney to "1000".
	 */
	public String[] RMB = new String[] { "100", "500", "1000" };
	String userId, uid;
	String yb, type, goodsId;
	/**
	 * Stays empty until a row is tapped, and the confirm branch in onClick treats an empty value
	 * as "nothing chosen".
	 */
	String goodsMoney = "";// 支付金额

	@Override
	protected void findViewById() {
		setContentView(R.layout.shop_top_up);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// When no UID is saved, an empty string is sent as both userid and uid in the balance
		// request.
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.stu_ll_back);
		llOther = (LinearLayout) findViewById(R.id.stu_ll_other);
		tvYB = (TextView) findViewById(R.id.stu_tv_yb);
		btSure = (Button) findViewById(R.id.stu_bt_sure);
		lv = (ListView) findViewById(R.id.stu_lv);
		llBack.setOnClickListener(this);
		llOther.setOnClickListener(this);
		btSure.setOnClickListener(this);
		adapter = new AmountAdapter(ShopTopUp.this, RMB);
		lv.setAdapter(adapter);
		OfenMethod.setListViewHeightBasedOnChildren(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle b = new Bundle();
				// The position is stored in the adapter and the list is redrawn so it can mark the
				// chosen row, then the matching amount string is kept for the confirm button.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				goodsMoney = RMB[position];

			}
		});
		getBalance();
	}




	/*获得热卖商品*/
	private void getHotPay() {
		// The network call runs off the main thread, and failures are swallowed, so resultStr
		// stays "" and a message with what=1 is still sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("GoodValue", "1");
				map.put("uid", uid);
				String resultStr = "";
				String url = BasicString.baseUrl + "GetHotPay";
				try {
					resultStr = HttpPostMethod.sendPost(url, map, ShopTopUp.this);
				} catch (Exception e) {
				}
				// The message is obtained from the handler so that handleMessage runs on the main
				// thread, where views may be touched.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = resultStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/*获得个人详细信息接口*/
	private void getBalance() {
		// Runs each time the screen starts, and its result arrives in the handler as what=2.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userid", uid);
				map.put("uid", uid);
				String resultStr = "";
				String url = BasicString.baseUrl2 + "GetUserDetail";
				try {
					resultStr = HttpPostMethod.sendPost(url, map, ShopTopUp.this);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The message is sent even after an exception, carrying "", and the handler's
				// parse of it sits inside a try/catch.
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = resultStr;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.stu_ll_back:// 退出
			backActivity();
			break;
		case R.id.stu_ll_other:// 其他
			// topup_type "2" asks AccountTopUp for an open amount and carries no yb_value.
			b.putString("topup_type", "2");
			openActivity(AccountTopUp.class, b);
			break;
		case R.id.stu_bt_sure:// 确定
			if (goodsMoney.length() > 0) {
				// topup_type "1" passes the picked amount, for example "500", as yb_value.
				b.putString("topup_type", "1");
				b.putString("yb_value", goodsMoney);
				openActivity(AccountTopUp.class, b);
			} else {
				disPlay("请选择充值金额");
			}
			break;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String returnStr;
			switch (msg.what) {
			case 1:
				break;
			case 2:
				// msg.obj is never null here, because both senders start resultStr at "".
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool.parseJson(returnStr);
					// String.valueOf turns a missing key into "null", so a response without status
					// falls to the else branch and shows msg.
					String status = String.valueOf(map.get("status"));
					String msgStr = String.valueOf(map.get("msg"));
					if (status.equals("1")) {
						if (map != null) {
							// If "userinfo" is absent the map is null, and the following get
							// throws; the catch below absorbs that.
							HashMap<String, Object> userInfoMap = (HashMap<String, Object>) map.get("userinfo");
							String value = String.valueOf(userInfoMap.get("gem"));
							tvYB.setText(value);
						}
					} else {
						disPlay(msgStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Refreshes the balance whenever the screen becomes visible again, for example after returning
	 * from AccountTopUp.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getBalance();
	}
}
