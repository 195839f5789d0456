/*
 * Shows the wallet screen: the top-up amount list, the balance and buttons for withdrawal, details
 * and the invite reward area. The user IDs are read from the "userInfo" preferences when the views
 * are built. A background thread fetches the balance on every resume. The thread posts the raw
 * response to the handler, which parses it on the UI thread and writes it into tvYb. Clicks either
 * open other screens, passing values through Bundle extras, or show a message, depending on
 * identityState.
 */
package com.obderia.my;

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

import java.util.HashMap;

public class MyWeallet extends BaseActivity implements View.OnClickListener {
	private LinearLayout llBack;
	private ListView lv;
	private LinearLayout llOther;
	private LinearLayout llMale;
	private LinearLayout llMember;//会员中心区域
	private LinearLayout llExchange;//邀请奖励收益区域
	private Button btLeft;
	private Button btRight;
	private TextView tvYb;
	private TextView tvGold;
	
	private AmountAdapter adapter;
	/**
	 * Fixed top-up amounts backing the list; the clicked row's index picks the string sent as
	 * yb_value, e.g. position 1 sends "500".
	 */
	public String[] RMB = { "100", "500", "1000"};
	private SharedPreferences sp;
	String uid = "";
	String userId="";
	String sex = "";
	String identityState = "";
	String nickName = "";
	@Override
	protected void findViewById() {
		setContentView(R.layout.my_wallet_female);
		// Both IDs fall back to an empty string when the preference keys are absent.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		userId = sp.getString("OWN_USER_ID", "");

		llBack = (LinearLayout) findViewById(R.id.mwf_ll_back);
		lv = (ListView) findViewById(R.id.mwf_lv);
		llOther = (LinearLayout) findViewById(R.id.mvf_ll_other);
		llMale = (LinearLayout) findViewById(R.id.mwf_ll_male);
		llMember = (LinearLayout) findViewById(R.id.mwf_ll_member);
		llExchange = (LinearLayout) findViewById(R.id.mwf_ll_invite);
		btLeft = (Button)findViewById(R.id.mwf_bt_left);
		btRight = (Button)findViewById(R.id.mwf_bt_right);
		tvYb = (TextView)findViewById(R.id.mwf_tv_yb_balance);
		tvGold = (TextView)findViewById(R.id.mwf_tv_gold_balance);
		
		btLeft.setOnClickListener(this);
		btRight.setOnClickListener(this);
		llBack.setOnClickListener(this);
		llExchange.setOnClickListener(this);

		adapter = new AmountAdapter(this, RMB);
		lv.setAdapter(adapter);
		OfenMethod.setListViewHeightBasedOnChildren(lv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Bundle b = new Bundle();
				// Marks the clicked row as selected and redraws the list before leaving for the
				// top-up screen.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				String yb = RMB[position];
				// Type "1" carries a preset amount in yb_value; the "other" area below sends type
				// "2" with no amount.
				b.putString("topup_type", "1");
				b.putString("yb_value", yb);
				openActivity(AccountTopUp.class, b);
			}});
		
		llOther.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("topup_type", "2");
				openActivity(AccountTopUp.class, b);
			}});
		
		btLeft.setText("提现");
		btRight.setText("明细");
		
		// With no extras, b is null and getString throws; the catch leaves nickName and
		// identityState as "", so the withdraw button then takes the else branch and opens
		// RealName.
		try {
			Bundle b = getIntent().getExtras();
			nickName = b.getString("NICK_NAME");
			identityState = b.getString("IdentityState");
		} catch (Exception e) {
		}
	}
	
	/*
	 * 获得热销充值信息
	 */
	private void getHotPay() 
	{
		// Posts GoodValue "1" and uid to GetHotPay and forwards the response to the handler as
		// what 1.
		new Thread(new Runnable() {
			String returnStr = "";
			
			public void run() 
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("GoodValue", "1");
				params.put("uid", uid);
				String url = BasicString.baseUrl + "GetHotPay";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,MyWeallet.this);
				} 
				catch (Exception e) {}
				
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/*
	 * 获得余额
	 */
	private void getBalance() 
	{
		// The request runs off the main thread; the handler, created with the activity, delivers
		// the result back to the UI thread.
		new Thread(new Runnable() {
			String returnStr = "";
			
			public void run() 
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userId);
				params.put("uid", uid);
				String url = BasicString.baseUrl2 + "GetMoneyGem";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,MyWeallet.this);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// returnStr stays "" when the request throws, so a message is still always sent.
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
				case 2:
					String returnStr2 = msg.obj.toString();
					try
					{
						HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr2);
						String status = String.valueOf(dataMap.get("status"));
						String error = String.valueOf(dataMap.get("msg"));
						
						// On status "1", money_gem is shown with a yuan suffix, e.g. 12.5 becomes
						// "12.5元"; any other status shows the server's msg text.
						if(status.equals("1") && dataMap != null) 
						{
							String gem = String.valueOf(dataMap.get("money_gem"));
							tvYb.setText(gem + "元");
						}
						else
						{
							disPlay(error);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mwf_ll_back:
				backActivity();
				break;
				
			case R.id.mwf_bt_left:
				// Review states: "0" and "1" both report that review is pending, "2" opens
				// withdrawal, "3" reports failed verification, and any other value opens RealName
				// with the nickname.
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
					Bundle b = new Bundle();
					b.putString("NICK_NAME", nickName);
					openActivity(RealName.class,b);
				}
				break;
			case R.id.mwf_bt_right:
				// commit() writes synchronously, so identityState is stored before the details
				// screen starts and can read it.
				sp.edit().putString("identityState", identityState).commit();
				openActivity(OrderDetailsTab.class);
				break;
			case R.id.mwf_ll_invite://邀请奖励
				openActivity(ExchangeInvite.class);
				break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetched on each resume so the balance is current after returning from top-up or
		// withdrawal.
		getBalance();
	}
}
