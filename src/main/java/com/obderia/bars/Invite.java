/*
 * Phone-number invitation screen: the user enters a mobile number, taps the code label, and after
 * local checks the number is posted to the server on a worker thread. The reply comes back through
 * the handler, which opens a full-screen follow-up popup when the status is "1". The phone field
 * is written in onClick before the thread starts and is read by that thread. Other labels open the
 * register and login screens, and an icon shows a full-screen explanation popup.
 */
package com.obderia.bars;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;

import java.util.HashMap;

public class Invite extends BaseActivity implements OnClickListener {

	private EditText etPhone;
	private TextView tvInviteCode;
	private TextView tvRegister;
	private TextView tvLogin;
	private ImageView ivAboutInvite;
	private PopupWindow AboutWindow = null;
	private PopupWindow OtherWindow = null;
	/**
	 * Last validated number. It is set on the UI thread right before getInviteCode starts its
	 * worker, which reads it.
	 */
	String phone;
	private SharedPreferences sp;

	/**
	 * The handler is created with no looper argument, so messages run on the thread that built the
	 * activity, and the popup is built there rather than on the network thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String returnStr;
			switch (msg.what) {
			case 1:
				returnStr = msg.obj.toString();

				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String msgs = (String) dataMap.get("msg");

					// Only status "1" leads anywhere. Other statuses and parse exceptions cause no
					// visible change.
					if (status.equals("1")) {
						String code = (String) dataMap.get("code");
						otherWindow();
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

	};

	@SuppressWarnings("deprecation")
	@Override
	protected void findViewById() {
		setContentView(R.layout.invite);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		etPhone = (EditText) findViewById(R.id.invite_et_phone);
		tvInviteCode = (TextView) findViewById(R.id.invite_tv_code);
		tvRegister = (TextView) findViewById(R.id.invite_tv_register);
		tvLogin = (TextView) findViewById(R.id.invite_tv_login);
		ivAboutInvite = (ImageView) findViewById(R.id.invite_iv_about);

		tvInviteCode.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		ivAboutInvite.setOnClickListener(this);
		etPhone.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invite_tv_code:
			// Empty input is checked first, so the format check never sees an empty string. Only a
			// number passing isMobileNO triggers a request.
			phone = etPhone.getText().toString();
			if(phone.equals("")){
				disPlay("手机号不能为空");
			}else if(!OfenMethod.isMobileNO(phone)){
				disPlay("手机号输入格式错误");
			}else{
				getInviteCode();
			}
			break;
		case R.id.invite_iv_about:
			aboutWindow();
			break;
		case R.id.invite_tv_register:
			openActivity(Register.class);
			break;
		case R.id.invite_tv_login:
			openActivity(Login.class);
			break;

		default:
			break;
		}
	}

	private void getInviteCode() {
		new Thread(new Runnable() {
			public void run() {
				
				String url = BasicString.baseUrl2 + "GetInviteCode";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Key", phone);
				try {
					// If ConfigMap throws, params keeps its single Key entry and the request is
					// still sent.
					params = EasyToolForMap.ConfigMap(params, true, "");
				} catch (Exception e1) {

				}

				String returnStr = "";
				try {
					// On failure returnStr stays "" and is still delivered as message 1, so the
					// handler runs once for every request.
					returnStr = HttpPostMethod.sendPost(url, params, Invite.this);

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
	
	@SuppressWarnings("deprecation")
	protected void otherWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.invite_dialog, null);
		view.findViewById(R.id.id_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the field at click time, when it holds the window created in this
						// call.
						OtherWindow.dismiss();
					}
				});
		
		view.findViewById(R.id.id_bt_other).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						openActivity(Login.class);
					}
				});
		OtherWindow = new PopupWindow(view,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A background is set so the focusable window can react to back presses and outside
		// touches.
		OtherWindow.setBackgroundDrawable(new BitmapDrawable());
		OtherWindow.showAtLocation((View) findViewById(R.id.invite_page),
				Gravity.TOP, 0, 0);
	}
	
	@SuppressWarnings("deprecation")
	private void aboutWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.about_invite, null);
		view.findViewById(R.id.ai_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AboutWindow.dismiss();
					}
				});
		
		// A new window is created on every tap. The field keeps only the latest one, for its
		// cancel button.
		AboutWindow = new PopupWindow(view,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
		AboutWindow.setBackgroundDrawable(new BitmapDrawable());
		AboutWindow.showAtLocation((View) findViewById(R.id.invite_page),
				Gravity.BOTTOM, 0, 0);
	}

}
