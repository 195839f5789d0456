/*
 * Edits the user's phone number and posts it, together with the prize value received from the
 * starting intent, to ConfigPrize. The starting intent must carry extras, because "phone" and
 * "prize" are read from its Bundle during setup. Save first checks the number with
 * OfenMethod.isMobileNO, then sends the request on a background thread; the handler on the main
 * thread closes the screen on status "1" or shows a message. The switch only writes ISON to
 * preferences and is not sent with the save.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.obderia.needandskills.SkillSwitch;

import java.util.HashMap;

public class ModifyPhone extends BaseActivity implements View.OnClickListener{
	private SkillSwitch isPhone;
	private LinearLayout llBack, llSave;
	private EditText etPhone;
	private SharedPreferences sp;
	private Context mContext = null;
	String uid = "",phone="",prize;
	/**
	 * IsOn mirrors the switch as "1" or "0".
	 */
	String type = "0",IsOn="0";
	final int SAVE = 1;
	@Override
	protected void findViewById() {
		setContentView(R.layout.modify_phone);
		sp = getSharedPreferences("userInfo", Context.MODE_APPEND);
		uid = sp.getString("UID", "");
		mContext = this;
		llBack = (LinearLayout) findViewById(R.id.mp_ll_back);
		llBack.setOnClickListener(this);
		llSave = (LinearLayout) findViewById(R.id.mp_ll_svae);
		llSave.setOnClickListener(this);
		isPhone = (SkillSwitch) findViewById(R.id.mp_range_switch);
		etPhone=(EditText) findViewById(R.id.mp_et_phone);
		Bundle b= getIntent().getExtras();
		// Fills the field with the number passed in; prize is kept so that save can send it back.
		phone=b.getString("phone");
		prize=b.getString("prize");
		etPhone.setText(phone);
		isPhone.setOnCheckedChangeListener(new SkillSwitch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SkillSwitch toggleSwitch, boolean isChecked) {
				if (isChecked) {
					IsOn="1";
				} else {
					IsOn="0";
				}
				// Each toggle writes ISON at once through commit(), independent of the save
				// button.
				sp.edit().putString("ISON",IsOn).commit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mp_ll_back:
			this.backActivity();
			break;
			case R.id.mp_ll_svae:
				// The edited text replaces the phone field here, and the worker thread in save
				// reads that field.
				phone=etPhone.getText().toString();
				// An invalid number shows the format message and sends nothing.
				if (!OfenMethod.isMobileNO(phone)) {
					disPlay("手机号输入格式错误");
				} else {
					save();
				}
				break;
		default:
			break;
		}
	}

	/*
	 * 保存利益手续费（提成）
	 */
	private void save() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "ConfigPrize";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("prize", prize);
				params.put("phone", phone);
				try {
					// If ConfigMap throws, the map built above is sent unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				String returnStr = "";
				try {
					// A failed request leaves returnStr empty, and the message is still posted.
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = SAVE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		});
		thread.start();
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SAVE:
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool.parseJson(returnTime);
					String status = (String) dataMap.get("status");
					// The failure text comes from the "error" key, which may be null when the key
					// is missing.
					String error = (String) dataMap.get("error");
					if (status.equals("1")) {
						// The screen closes only when status is "1"; a failed request or parse
						// stays on screen and shows a message.
						finish();
					} else {
						disPlay(error);
					}

				} catch (Exception e) {
					// Any exception while reading the reply, including an empty reply from a
					// failed request, shows the network-failure message.
					disPlay("保存失败，请检查网络");
				}

				break;

			}
		};

	};
}
