/*
 * Runs the first step of password recovery: the user enters a phone number, asks the server to
 * text a code, then passes the phone and the code on to ResetPassword. Tapping the code label
 * checks the phone, starts a 90-second countdown that locks the label, and posts the phone to
 * SendPwdCode on a background thread. That thread hands the raw reply to handler on the main
 * thread, which parses it as JSON and shows the server's msg unless status is "1". The code itself
 * is never checked here; it only has to be non-empty before moving on.
 */
package com.obderia.bars;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;

import java.util.HashMap;

public class RetrievePassword extends BaseActivity implements View.OnClickListener{
	private LinearLayout llBack;
	private EditText etPhone ,etVerificationCode;
	private TextView tvVerificationCode;
	private Button btNext;
	/**
	 * phone is written by onClick and read later by the getCode thread, so the request carries
	 * whatever number was entered at the last tap.
	 */
	String phone,vCode;
	private TimeCount timeCount;
	@Override
	protected void findViewById() {
		setContentView(R.layout.retrieve_password);

		llBack=(LinearLayout) findViewById(R.id.rp_ll_back);
		etPhone=(EditText) findViewById(R.id.rp_et_phone);
		etVerificationCode=(EditText) findViewById(R.id.rp_et_verification_code);
		tvVerificationCode=(TextView) findViewById(R.id.rp_tv_verification_code);
		btNext=(Button) findViewById(R.id.rp_bt_next);

		llBack.setOnClickListener(this);
		tvVerificationCode.setOnClickListener(this);
		btNext.setOnClickListener(this);

		// The timer is built once and reused, so each start restarts the same 90000 ms countdown
		// with 1000 ms ticks.
		timeCount = new TimeCount(90000, 1000);// 构造CountDownTimer对象
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rp_ll_back:
			backActivity();
			break;
		case R.id.rp_tv_verification_code:
			phone = etPhone.getText().toString();
			if (phone.equals("")) {
				disPlay("手机号不能为空");
			} else if (!OfenMethod.isMobileNO(phone)) {
				disPlay("手机号输入格式错误");
			} else {
				// The countdown starts before the request, so the label stays locked for the full
				// period even if the request fails.
				timeCount.start();
				getCode();
			}
			break;
		case R.id.rp_bt_next:
			phone = etPhone.getText().toString();
			vCode=etVerificationCode.getText().toString();
			if (phone.equals("")) {
				disPlay("手机号不能为空");
			} else if (!OfenMethod.isMobileNO(phone)) {
				disPlay("手机号输入格式错误");
			} else if (vCode.equals("")) {
				disPlay("验证码不能为空");
			}else {
				Bundle b=new Bundle();
				b.putString("code", vCode);
				b.putString("phone", phone);
				openActivity(ResetPassword.class , b);
			}
			break;
		default:
			break;
		}
	}
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			tvVerificationCode.setText("点击重新发送");
			tvVerificationCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The label is locked again on every tick and unlocked only by onFinish.
			tvVerificationCode.setClickable(false);
			// Integer division drops the remainder, so a tick with 45500 ms left shows 45.
			tvVerificationCode.setText(millisUntilFinished / 1000 + "秒后重发");
		}
	}
	private void getCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String url = BasicString.baseUrl + "SendPwdCode";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("phone", phone);
				// If sendPost throws, the empty string is still posted; the parse failure is then
				// caught in handler.
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							RetrievePassword.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reply goes through handler so the views are touched only on the main thread.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();

	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, Object> dataMap = null;
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				try {
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					// The size check runs before status is used, so an empty parse result shows
					// the server-error text rather than reaching status.equals with a null status.
					if (dataMap.size() == 0) {
						disPlay("短信验证服务器异常，请稍后再试...");
					} else {
						// On success nothing is shown, because the running countdown already tells
						// the user a code was sent.
						if (status.equals("1")) {
						} else {
							disPlay(ms);
						}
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
}
