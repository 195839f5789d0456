/*
 * Lets the user pick one of four time options and then opens a chat, passing on partner details
 * received in the launching intent. Tapping a row records its duration in timeNum and repaints all
 * four rows so only that one has the red background. Picking the twenty-minute row also posts a
 * BuySpecials order on a worker thread. The reply comes back through handler on the main thread,
 * and a status of "1" opens the chat via GoInActivity with the returned record id and closes this
 * screen.
 */
package com.obderia.bars;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.GoInActivity;

import im.activity.BarChatActivity;

import java.util.HashMap;

public class BuyTime extends BaseActivity implements View.OnClickListener {
	/**
	 * Selected duration in minutes as text (20, 40, 60 or 1440 for the day row); empty means
	 * nothing is chosen yet, which the confirm button checks.
	 */
	String timeNum = "";
	private LinearLayout llBack;
	private Button btSure;
	private RelativeLayout rlTwenty;
	private RelativeLayout rlForty;
	private RelativeLayout rlOneHour;
	private RelativeLayout rlOneDay;
	private TextView tvBuy;
	String to;
	String picurl2;
	String sex;
	String userId = "";
	String Nickname = "";
	String userName = "";

	@Override
	protected void findViewById() {
		this.setContentView(R.layout.buy_time);
		llBack = (LinearLayout) findViewById(R.id.bt_ll_back2);
		btSure = (Button) findViewById(R.id.bt_bt_sure);
		rlTwenty = (RelativeLayout) findViewById(R.id.bt_rl_twenty);
		rlForty = (RelativeLayout) findViewById(R.id.bt_rl_forty);
		rlOneHour = (RelativeLayout) findViewById(R.id.bt_rl_one_hour);
		rlOneDay = (RelativeLayout) findViewById(R.id.bt_rl_one_day);
		tvBuy = (TextView) findViewById(R.id.bt_tv_buy);
		llBack.setOnClickListener(this);
		btSure.setOnClickListener(this);
		rlTwenty.setOnClickListener(this);
		rlForty.setOnClickListener(this);
		rlOneHour.setOnClickListener(this);
		rlOneDay.setOnClickListener(this);
		tvBuy.setOnClickListener(this);

		// The launching intent must carry extras: with none, b is null and the first getString
		// call throws.
		Bundle b = this.getIntent().getExtras();
		to = b.getString("to");
		picurl2 = b.getString("picurl2");
		sex = b.getString("sex");
		userId=b.getString("userId");
		Nickname=b.getString("Nickname");
		userName=b.getString("userName");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ll_back2:
			backActivity();
			break;
		case R.id.bt_bt_sure:
			// 未选择时间时给出提示，否则进入聊天界面
			if(timeNum.equals("")){
			disPlay("您还未选择要购买的时间");	
				return;
			}else{
				// Only to, picurl2 and sex are forwarded, and this screen finishes right after, so
				// back from the chat does not return here.
				Intent chat = new Intent(BuyTime.this, BarChatActivity.class);				
				chat.putExtra("to", to);
				chat.putExtra("picurl2", picurl2);
				chat.putExtra("sex", sex);
				startActivity(chat);
				finish();
			}

			break;
		case R.id.bt_rl_twenty:
			timeNum = "20";
			rlTwenty.setBackgroundResource(R.drawable.bm_red_bg);
			rlForty.setBackgroundResource(R.drawable.bm_gray_bg);
			rlOneHour.setBackgroundResource(R.drawable.bm_gray_bg);
			rlOneDay.setBackgroundResource(R.drawable.bm_gray_bg);
			// Sends goods id "41" with the current userId; the result arrives later in handler
			// case 1 and can open the chat without the confirm button being pressed.
			httpBuySpecials("41",userId);
			break;
		case R.id.bt_rl_forty:
			timeNum = "40";
			rlTwenty.setBackgroundResource(R.drawable.bm_gray_bg);
			rlForty.setBackgroundResource(R.drawable.bm_red_bg);
			rlOneHour.setBackgroundResource(R.drawable.bm_gray_bg);
			rlOneDay.setBackgroundResource(R.drawable.bm_gray_bg);

			break;
		case R.id.bt_rl_one_hour:
			timeNum = "60";
			rlTwenty.setBackgroundResource(R.drawable.bm_gray_bg);
			rlForty.setBackgroundResource(R.drawable.bm_gray_bg);
			rlOneHour.setBackgroundResource(R.drawable.bm_red_bg);
			rlOneDay.setBackgroundResource(R.drawable.bm_gray_bg);

			break;
		case R.id.bt_rl_one_day:
			timeNum = "1440";
			rlTwenty.setBackgroundResource(R.drawable.bm_gray_bg);
			rlForty.setBackgroundResource(R.drawable.bm_gray_bg);
			rlOneHour.setBackgroundResource(R.drawable.bm_gray_bg);
			rlOneDay.setBackgroundResource(R.drawable.bm_red_bg);
			break;
		}
	}
	/**
	 * Keeps the network call off the main thread and posts one message with what = 1, carrying the
	 * reply text, or "" if sending threw.
	 */
	private void httpBuySpecials(final String Goodsid, final String UserId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> maps = new HashMap<String, String>();
				maps.put("Goodsid", Goodsid);
				maps.put("goodsnum", "1");
				maps.put("UserId",UserId);
				try {
					// If ConfigMap throws, the assignment is skipped and the unprocessed map is
					// sent as is.
					maps = EasyToolForMap.ConfigMap(maps, true, "");
				} catch (Exception e) {
				}
				String url = BasicString.baseUrl2 + "BuySpecials";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, maps,
							BuyTime.this);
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
	 * Built with the no-argument constructor while the activity is created, so it binds to the
	 * main thread's looper and handleMessage may touch views and start activities.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// 购买时间
			case 1:
				String returnStr = msg.obj.toString();
				HashMap<String, Object> jsonMap = null;
				try {
					// If parsing fails or status is missing, the catch only prints the stack trace
					// and no toast is shown.
					jsonMap = JsonTool.parseJson(returnStr);
					String status = (String) jsonMap.get("status");
					// Only status "1" counts as success; any other value shows the failure toast
					// and keeps this screen open.
					if(status.equals("1")){
						String recordId=(String) jsonMap.get("recordid");
						GoInActivity.goinChat(BuyTime.this, userName, recordId, Nickname);
						finish();
					} else {
						Toast.makeText(BuyTime.this, "购买时间失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
	};
}
