/*
 * Pays for a meeting order with the user's Y-coin balance. Setup reads the user ids from the
 * userInfo preferences and the times, price and record id from the intent, then fetches the
 * current balance. onResume fetches it again. Pressing pay compares the fetched balance with the
 * price and either opens the top-up screen with the shortfall or posts the order on a worker
 * thread. Replies go through the shared handler on the UI thread, which updates the balance or, on
 * success, finishes the screen with result code 1.
 */
package com.zalbetix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.TouchedAnimation;
import com.obderia.my.AccountTopUp;

import java.util.HashMap;

/**
* @Description 约玩订单支付页
*/
public class yuePlayActivity extends BaseActivity{
	private String cipherVal, phoneVal, desVal, toUserId, address, countPrice, 
									userId, UID, orderId, startTime, endTime;
	private LinearLayout llBack;
	private TextView tvOwnYB, tvPayYB, tvInstructions;
	private Button btPay;
	private Context mContext = null;
	/**
	 * Message codes read by handler. fetchYb also replies under APP_ORDER, so its result is
	 * handled like an order submission.
	 */
	private final int APP_ORDER = 1, FETCH_YB = 2;
	
	private SharedPreferences ybSp = null;
	HashMap<String, String> params23;

	/**
	 * payYb is the price to pay. ownYb stays 0 until the balance reply arrives, so pressing pay
	 * before then routes to top-up.
	 */
	private double payYb = 0.0;
	double ownYb;
	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_yue_pay);
		mContext = this;
		//获取上一页面传过来的值
		Bundle bundle = getIntent().getExtras();
		ybSp = this.getSharedPreferences("userInfo", MODE_APPEND);
		
		//获取上页面传过来的数据
		userId = ybSp.getString("OWN_USER_ID", "");
		UID = ybSp.getString("UID", "");
		startTime = bundle.getString("StartTime");
		endTime = bundle.getString("EndTime");
		countPrice = bundle.getString("goodsPrice");
		orderId = bundle.getString("Recordid");
		// Float.parseFloat throws on a missing or non-numeric goodsPrice. The float result is
		// widened into the double field.
		payYb = Float.parseFloat(countPrice);
		
		llBack = (LinearLayout) findViewById(R.id.top_ll_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvOwnYB = (TextView) findViewById(R.id.yue_pay_tv_own_yb);
		tvPayYB = (TextView) findViewById(R.id.yue_pay_tv_pay_yb);
		//获取上一页传过来的value
		tvPayYB.setText(countPrice);
		
		//点击支付按钮事件处理
		btPay = (Button) findViewById(R.id.yue_pay_order_bt_pay);
		btPay.setOnTouchListener(TouchedAnimation.buttonOnTouchListener);
		btPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断YB是否能够支付此商品
				if(ownYb < payYb){
					Toast.makeText(mContext, "当前Y币不足，先进入充值界面充值", Toast.LENGTH_SHORT).show();
					Bundle b = new Bundle();
					b.putString("topup_type", "1");
					b.putString("yb_value", payYb - ownYb + "");
					openActivity(AccountTopUp.class, b);
				}else{
					downOrder();
				}
			}
		});
		
		tvInstructions = (TextView) findViewById(R.id.ayp_tv_instructions);
		String value = "付费预约代表您的诚意：您支付的费用担保在夜蒲达人平台，如果本次预约失败，预约金将全额退还到您的钱包。";
		// Only the leading prefix is colored green. indexOf gives its start (0 here), and fend
		// adds the prefix length.
		int fstart = value.indexOf("付费预约代表您的诚意：");
		int fend = fstart + "付费预约代表您的诚意：".length();
		SpannableStringBuilder style = new SpannableStringBuilder(value);
		style.setSpan(new ForegroundColorSpan(Color.GREEN), fstart, fend,
		Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tvInstructions.setText(style);
		
		getUserInfo();
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, Object> dataMap = null;
			switch (msg.what) {
			//下单
			case APP_ORDER:
				// The progress dialog shown by downOrder is dismissed first, whatever the reply.
				dissProgressDialog();
				try {
					dataMap = JsonTool.parseJson(msg.obj.toString());
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (status.equals("1")) {
						disPlay("发起订单成功");
						Intent mIntent = getIntent();
						setResult(1, mIntent);
						finish();
					} else {
						// Only the exact server message "YB不足" opens top-up, using the locally
						// computed shortfall. Other errors are shown to the user. Parse exceptions
						// are swallowed without a log.
						if(error.equals("YB不足")){
							//如果当前Y币不足以购买此商品，进入充值界
							Bundle b = new Bundle();
							b.putString("topup_type", "1");
							b.putString("yb_value", payYb - ownYb + "");
							openActivity(AccountTopUp.class, b);
						}else{
							disPlay(error);
						}
					}
				} catch (Exception e) {
				}
				break;
				
			//拉取Y币
			case FETCH_YB:
				String returnStr = msg.obj.toString();
				try {
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					// The balance comes from userinfo.gem. It is shown as text and parsed into
					// ownYb for the pay check. Without userinfo, the server's msg is shown.
					if (dataMap.containsKey("userinfo")) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> map = (HashMap<String, Object>) dataMap
								.get("userinfo");
						String gem = (String) map.get("gem");
						String mySends = (String) map.get("MySends");
						tvOwnYB.setText(gem);
						ownYb = Double.parseDouble(gem);
					} else {
						disPlay(ms);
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
	
	/** @Description: 下单
	*/
	private void downOrder() {
		showProgressDialog("正在提交订单...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Submits the order to CbSkills with the passed times, the record id and a fixed
				// Content. The reply goes to handler as APP_ORDER, and it is empty if the post
				// threw.
				String url = BasicString.baseUrl2 + "CbSkills";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);
				params.put("StartTime", startTime);
				params.put("EndTime", endTime);
				params.put("Recordid", orderId);
				params.put("Content", "hello");

				try{
					params = EasyToolForMap.ConfigMap(params, true, UID);
				}catch(Exception e){}
				
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							yuePlayActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = APP_ORDER;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/** @Description: 提交约见请求
	 * 
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param address 地址
	 * @param phone 电话
	 * @param need 特殊需求
	 * @param cipher 暗号
	*/
	private void fetchYb(final String startTime, final String endTime, 
																final String address, final String phone, 
																final String need, final String cipher) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Builds the Meet request in the shared params23 field from the arguments plus
				// toUserId. If ConfigMap throws, the unmodified map is sent.
				UID = ybSp.getString("UID", "");
				String url = BasicString.baseUrl2 + "Meet";
				params23 = new HashMap<String, String>();
				params23.put("uid", UID);
				params23.put("UserId", toUserId);
				params23.put("MAddress", address);
				params23.put("MPhone", phone);
				params23.put("StartTime", startTime);
				params23.put("EndTime", endTime);
				params23.put("MNeeds", need);
				params23.put("MCipher", cipher);
				String returnStr = "";
				
				try{
					params23 = EasyToolForMap.ConfigMap(params23, true, UID);
				}catch(Exception e){}
				
				try {
					returnStr = HttpPostMethod.sendPost(url, params23, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = handler.obtainMessage();
				msg.what = APP_ORDER;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/** @Description: 用户详情页
	*/
	private void getUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetches the details of OWN_USER_ID without ConfigMap processing. The reply goes
				// to handler as FETCH_YB.
				String urlPath = BasicString.baseUrl2 + "GetUserDetail";
				String returnStr = "";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uid", UID);
				map.put("userid", userId);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, map,
							yuePlayActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = FETCH_YB;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();

	}
	
	@Override
	protected void onResume() {
		// Fetching again here means a balance topped up in AccountTopUp is shown and used once
		// this screen is back in front.
		super.onResume();
		//刷新一下用户信息
		getUserInfo();
	}
	
}
