/*
 * Sends the user's feedback text to the server's "SaveBugs" endpoint. The submit button rejects
 * empty text; otherwise submit shows a progress dialog and posts "Bugs" and "uid" on a worker
 * thread, after passing the params through EasyToolForMap.ConfigMap. The handler parses the reply,
 * clears the input on status "1" or shows the server's msg, and then dismisses the dialog.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 我的——意见反馈
 */
public class Help extends BaseActivity {
	private LinearLayout llBack;
	private Button btSubmit;
	private EditText etContent;
	private SharedPreferences sp;
	String uid, content;

	@Override
	protected void findViewById() {
		setContentView(R.layout.help);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.help_ll_back);
		etContent = (EditText) findViewById(R.id.help_et_content);
		btSubmit = (Button) findViewById(R.id.help_bt_submit);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				content = etContent.getText().toString();
				// Only the length is checked, so text made only of spaces is still submitted.
				if (content.length() > 0) {
					submit();
				} else {
					disPlay("反馈内容不能为空");
				}

			}
		});
	}

	/**
	 * 提交意见反馈
	 */
	protected void submit() {
		// The dialog is opened here on the UI thread and closed in the handler after the reply.
		showProgressDialog("正在提交...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Bugs", content);
				params.put("uid", uid);

				String url = BasicString.baseUrl + "SaveBugs";
				try {
					// If ConfigMap throws, params keeps the plain map and is still sent.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String returnStr = "";
				try {
					// On failure returnStr stays "", which makes the handler's parse fail. The
					// dialog is still dismissed.
					returnStr = HttpPostMethod.sendPost(url, params, Help.this);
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

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					String returnStr = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					// String.valueOf accepts a status of any type; a missing key becomes the text
					// "null", which is not "1".
					String status = String.valueOf(dataMap.get("status"));
					String error = String.valueOf(dataMap.get("msg"));
					if (status.equals("1")) {
						etContent.setText("");
						disPlay("提交成功");
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs after the try, so the dialog closes on success, on a server error and
				// on a parse failure.
				dissProgressDialog();
				break;
			}
		}

	};
}
