/*
 * Lets the user buy Y币 and pay through WeChat or Alipay. The amount is either fixed by the intent
 * (topup_type "1") or typed in. A text watcher keeps the typed amount to two decimals, stops a
 * leading zero before other digits, and recomputes number and total (number × rate) on each edit.
 * Confirming posts Money, PayType and Gem to anypay on a background thread. The handler then
 * either fills and sends a WeChat PayReq, or runs Alipay's PayTask on another thread and shows its
 * result code as a toast.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.zfb.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.HashMap;

public class AccountTopUp extends BaseActivity implements View.OnClickListener {
	private LinearLayout llBack, llFixed, llOther, llAlipay, llWX;
	private TextView tvRMB, tvYB;
	private EditText etOtherNum;
	private ImageView ivAlipay, ivWx;
	private Button btSure;

	/**
	 * Starts empty and is set to "alipay" or "wxpay" only by tapping a payment row.
	 */
	String payType = "";
	String topup_type = "";
	String yb = "";
	/**
	 * number is the Y币 amount and total the money charged, with total = number × rate; while rate
	 * is 1.0 the two are equal.
	 */
	double number = 0.0;
	double total = 0.0;
	private SharedPreferences sp;
	String uid;
	double rate = 1.0;

	@Override
	protected void findViewById() {
		setContentView(R.layout.accout_top_up);
		// Registers with the WeChat API under the configured id; sendPayReq registers again with
		// the id from the server's response.
		msgApi.registerApp(BasicString.APP_ID);
		sp = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");

		llBack = (LinearLayout) findViewById(R.id.atu_ll_back);
		llFixed = (LinearLayout) findViewById(R.id.atu_ll_fixed_value);
		llOther = (LinearLayout) findViewById(R.id.atu_ll_other_value);
		llAlipay = (LinearLayout) findViewById(R.id.atu_ll_alipay);
		llWX = (LinearLayout) findViewById(R.id.atu_ll_wx);
		tvRMB = (TextView) findViewById(R.id.atu_tv_rmb);
		tvYB = (TextView) findViewById(R.id.atu_tv_yb);
		etOtherNum = (EditText) findViewById(R.id.atu_et_other_num);
		ivAlipay = (ImageView) findViewById(R.id.atu_iv_alipay_icon);
		ivWx = (ImageView) findViewById(R.id.atu_iv_wx_icon);
		btSure = (Button) findViewById(R.id.atu_bt_sure);

		llBack.setOnClickListener(this);
		llFixed.setOnClickListener(this);
		llOther.setOnClickListener(this);
		llAlipay.setOnClickListener(this);
		llWX.setOnClickListener(this);
		btSure.setOnClickListener(this);

		Bundle b = getIntent().getExtras();
		topup_type = b.getString("topup_type");
		if (topup_type.equals("1")) {
			// 固定的 Y币 数量
			yb = b.getString("yb_value");
			tvYB.setText("Y币" + "：" + yb);
			// For example, yb_value "30" gives number 30.0 and total 30.0, and the label shows
			// 30.00.
			number = Double.parseDouble(yb);
			total = number * rate;
			BigDecimal result = new BigDecimal(number).setScale(2,
					BigDecimal.ROUND_HALF_DOWN);// 设置精度
			tvRMB.setText("本次充值应支付 " + result + " 元");
			llFixed.setVisibility(View.VISIBLE);
			llOther.setVisibility(View.GONE);
		} else {
			// 自行输入数量
			llFixed.setVisibility(View.GONE);
			llOther.setVisibility(View.VISIBLE);
		}
		etOtherNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 限制 小数点后两位
				if (s.toString().contains(".")) {
					// Counts the digits after the point as length − 1 − index of the point.
					// "12.345" has 3, so it is cut to "12.34" and the cursor moves to the end;
					// setText runs this watcher again on the shorter text.
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 3);
						etOtherNum.setText(s);
						etOtherNum.setSelection(etOtherNum.getText().length());
					}
				}
				// 第一个数字为. 自动修复为 0
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					etOtherNum.setText(s);
					etOtherNum.setSelection(2);
				}
				// 首位为0 不能在输入 ， 除非是 0.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1
						&& !s.toString().substring(1, 2).equals(".")) {
					// "05" is cut back to "0", while "0.5" passes because its second character is
					// a point.
					etOtherNum.setText(s.subSequence(0, 1));
					etOtherNum.setSelection(1);
				}
				// 已输入 小数点不能再输入
				else if (s.toString().indexOf(".") >= 0) {
					// Finds a second point by searching after the first one; "1.2." drops its last
					// character and shows a toast. This branch runs only when the leading-zero fix
					// did not.
					if (s.toString().indexOf(".",
							s.toString().indexOf(".") + 1) > 0) {
						disPlay("已经输入\".\"不能重复输入");
						etOtherNum.setText(s.toString().substring(0,
								s.toString().length() - 1));
						etOtherNum.setSelection(etOtherNum.getText().length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The total is recalculated on every change. Clearing the field resets number and
				// total to zero.
				// 设置充值金额
				String numStr = etOtherNum.getText().toString();
				if (!numStr.equals("")) {
					// Parses the text after the fixes above, so "0." gives 0.0. For example,
					// "12.5" sets total to 12.5 and shows 12.50.
					number = Double.parseDouble(numStr);
					total = number * rate;
					BigDecimal result = new BigDecimal(total).setScale(2,
							BigDecimal.ROUND_HALF_DOWN);// 设置精度
					tvRMB.setText("本次充值应支付 " + result + " 元");
				} else {
					number = 0.0;
					total = 0.0;
					tvRMB.setText("本次充值应支付 " + "0.0" + " 元");
				}
			}
		});
		// Prefilled after the watcher is added, so the amount to pay is worked out from it.
		if (topup_type.equals("20")) {
			String zfyb = b.getString("yb_value");
			etOtherNum.setText(zfyb);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.atu_ll_back:
			backActivity();
			break;
		case R.id.atu_ll_alipay:
			payType = "alipay";
			ivAlipay.setBackgroundResource(R.drawable.pay_round_yes);
			ivWx.setBackgroundResource(R.drawable.pay_round_no);
			break;
		case R.id.atu_ll_wx:
			payType = "wxpay";
			ivAlipay.setBackgroundResource(R.drawable.pay_round_no);
			ivWx.setBackgroundResource(R.drawable.pay_round_yes);
			break;
		case R.id.atu_bt_sure:
			// 调用充值接口
			if (topup_type.equals("1")) {
				// Gem is the Y币 amount as text: the intent value for a fixed top-up, otherwise the
				// field's text as typed. Money comes from total.
				num = yb;
			} else {
				num = etOtherNum.getText().toString();
			}
			postTopUp();
			break;
		default:
			break;
		}
	}

	// 调用 充值 接口
	String num;

	private void postTopUp() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				// String.valueOf on the double, so 50 is sent as "50.0" and 12.34 as "12.34".
				params.put("Money", String.valueOf(total));
				params.put("PayType", payType);
				params.put("Gem", num);
				params.put("uid", uid);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				// The message code also picks the payment route: 3 for Alipay, and 1 for any other
				// payType value, including the empty one.
				int pay = 1;
				if (payType.equals("alipay"))
					pay = 3;
				String url = BasicString.baseUrl + "anypay";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							AccountTopUp.this);
				} catch (Exception e) {
				}
				// Posted even when the request failed, with an empty body.
				Message msg = handler.obtainMessage(); // 用来携带信息
				msg.what = pay;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		});
		thread.start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String error;
			switch (msg.what) {
			case 1:
				HashMap<String, Object> maps = JsonTool.parseJson(msg.obj
						.toString());
				// Case 1 expects a WxPay object. Its fields are copied into the shared PayReq
				// before sending, and OrderNum is saved to "userInfo" under the key "OrderNum".
				String status = String.valueOf(maps.get("status"));
				error = String.valueOf(maps.get("msg"));
				if (status.equals("1")) {
					try {
						HashMap<String, Object> pay = (HashMap<String, Object>) maps
								.get("WxPay");
						OrderNum = (String) maps.get("OrderNum");
						sp.edit().putString("OrderNum", OrderNum).commit();
						req.appId = (String) pay.get("appid");
						req.nonceStr = (String) pay.get("noncestr");
						req.packageValue = (String) pay.get("package");
						req.prepayId = (String) pay.get("prepayid");
						req.timeStamp = (String) pay.get("timestamp");
						req.sign = (String) pay.get("sign");
						req.partnerId = (String) pay.get("partnerid");
						sendPayReq();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					disPlay(error);
				}
				break;
			case 3:
				try {
					HashMap<String, Object> Map = JsonTool.parseJson(msg.obj
							.toString());
					// On the Alipay route, the server's AliPay string is the order info handed to
					// PayTask. A status that is not a String makes this cast throw, and the catch
					// only prints it.
					String rateStr = (String) Map.get("status");
					error = String.valueOf(Map.get("msg"));
					if (rateStr.equals("1")) {
						payInfo = (String) Map.get("AliPay");
						payinfo();

					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SDK_PAY_FLAG: {
				String StringResult = (String) msg.obj;
				PayResult payResult = new PayResult(StringResult);
				// 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(AccountTopUp.this, "支付成功",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(AccountTopUp.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AccountTopUp.this, "支付失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

			default:
				break;
			}
		};
	};

	// 微信支付
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	PayReq req = new PayReq();

	private void sendPayReq() {
		msgApi.registerApp(req.appId);
		msgApi.sendReq(req);
	}

	// payment
	public static final String PARTNER = "";
	public static final String SELLER = "";
	public static final String RSA_PRIVATE = "";
	public static final String RSA_PUBLIC = "";

	/**
	 * Code 5 stays clear of the anypay codes 1 and 3 used in the same handler.
	 */
	private static final int SDK_PAY_FLAG = 5;

	String payInfo;

	/**
	 * Runs the Alipay pay call on its own thread and posts its result string to the handler as
	 * SDK_PAY_FLAG. payInfo is set by the handler before this starts.
	 */
	private void payinfo() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(AccountTopUp.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg); // 发送一条消息
			}
		});
		t.start();// 开启线程
	}

	String OrderNum;

	private void PayComplete() {
		finish();
	}
}
