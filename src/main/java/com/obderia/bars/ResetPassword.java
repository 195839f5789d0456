/*
 * The last step of password recovery: the phone number and verification code arrive as intent
 * extras, and the user types a new password. ResetPw posts the code, phone and new password to
 * FindPwd on a worker thread and hands the reply to the handler. On status "1" the handler shows a
 * success message and opens Login; otherwise it shows the server's msg.
 */
package com.obderia.bars;

import android.os.Bundle;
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
import com.obderia.method.EasyToolForMap;

import java.util.HashMap;

public class ResetPassword extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout llBack;
	private TextView tvAccount;
	private EditText etPassword;
	private Button btSure;
	
	/**
	 * phone and code are set in findViewById from the extras; pw is set in onClick just before
	 * ResetPw runs, so the worker thread sees the typed value.
	 */
	String phone , code , pw;
	
	
	@Override
	protected void findViewById() {
		setContentView(R.layout.reset_password);
		// The starting intent must carry extras with "phone" and "code", because getExtras is used
		// without a null check.
		Bundle b = this.getIntent().getExtras();  
	    phone = b.getString("phone");
	    code = b.getString("code");
		
		
		llBack = (LinearLayout)findViewById(R.id.reset_ll_back);
		tvAccount = (TextView)findViewById(R.id.reset_tv_account);
		etPassword = (EditText)findViewById(R.id.reset_et_password);
		btSure = (Button)findViewById(R.id.reset_bt_sure);
		
		llBack.setOnClickListener(this);
		btSure.setOnClickListener(this);
		tvAccount.setText("您的账号为" + phone);
		
	}
	
	// 修改密码
		private void ResetPw() {
			new Thread(new Runnable() {
				public void run() {
					String url = BasicString.baseUrl + "FindPwd";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("Code",code);
					params.put("phone",phone);
					params.put("NewPwd", pw);
					try {
						// Configured with an empty uid; if ConfigMap throws, the plain params are
						// posted.
						params = EasyToolForMap.ConfigMap(params, true, "");
					} catch (Exception e) {
					}
					
					String returnStr ="";
					
					try {

						// On an exception returnStr stays empty and is still passed to the
						// handler.
						returnStr = HttpPostMethod.sendPost(url, params,
								ResetPassword.this);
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
		
		
		// 修改密码的
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what 1 is sent, by ResetPw; the reply is JSON text that JsonTool reads into
				// a map with "status" and "msg".
				switch (msg.what) {

				// 修改密码结果
				case 1:
					String returnStr = msg.obj.toString();
					HashMap<String, Object> dataMap;
					try {
						dataMap = JsonTool.parseJson(returnStr);
						String status = (String) dataMap.get("status");
						String ms = (String) dataMap.get("msg");
						// Status "1" is success; any other status shows the server's msg and the
						// user stays on this screen.
						if (status.equals("1")) {
							disPlay("成功修改密码");
							openActivity(Login.class);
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
			}
		};
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_ll_back:
			backActivity();
			break;
		case R.id.reset_bt_sure:
			pw = etPassword.getText().toString();
			// Only an empty field is rejected here, so a password made of spaces is still sent.
			if(pw.equals("")){
				disPlay("密码不能为空");
			}else{
				ResetPw();
			}
			break;

		default:
			break;
		}
	}

}
