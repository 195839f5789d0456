/*
 * Collects free text and submits it to the server's "MeetOper" operation together with the user
 * and record ids given to the constructor, then reports the outcome through IDoSDialogListen.
 * Confirm calls sureAccept, which posts the request on a new thread and sends the raw response to
 * handler as a DOS_OPER message. This means parsing, toasts and the callback run on the thread
 * that created the dialog. Cancel only sends "0" to the listener and leaves closing the dialog to
 * it.
 */
package com.zalbetix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;

import java.util.HashMap;

public class DoSDialog extends Dialog {

	private Context mContext = null;

	private String title = "";

	// controller
	private Button btnSure = null;
	private Button btCancel = null;

	private EditText etDoS = null;

	private final int DOS_OPER = 1;
	private ListView lv;

	private IDoSDialogListen IListen = null;

	private String UID;
	private String RecordId;

	public DoSDialog(Context context) {
		super(context);
		mContext = context;
	}

	public DoSDialog(Context context, int theme, String title) {
		super(context, theme);
		this.title = title;
		mContext = context;
	}

	/**
	 * UID and RecordId are set only here; with the other constructors they stay null when the
	 * request is sent.
	 */
	public DoSDialog(Context context, String UID, String RecordId, int theme) {
		super(context, theme);
		mContext = context;
		this.UID = UID;
		this.RecordId = RecordId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_dos);

		// get controller id
		btnSure = (Button) this
				.findViewById(R.id.dialog_continue_time_btn_sure);
		btCancel = (Button) this
				.findViewById(R.id.dialog_continue_time_btn_cancel);
		etDoS = (EditText) this.findViewById(R.id.dialog_dos_content);

		// 监听控件
		listenerClick();
	}

	/**
	 * 按钮监听
	 */
	private void listenerClick() {
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String DoSContent = etDoS.getText().toString();
				sureAccept(DoSContent);
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A listener must be registered through setDoSListen before either button is
				// pressed.
				IListen.sureListen("0");
			}
		});
	}

	/**
	 * 设置操作结果监听
	 */
	public void setDoSListen(IDoSDialogListen listen) {
		IListen = listen;
	}

	// -----------------------------------------------------------------------------
	// common listen
	public interface IDoSDialogListen {
		/**
		 * 操作结果回调，"1" 为提交成功，"0" 为取消
		 */
		public void sureListen(String flag);
	}

	/**
	 * Runs the network call off the calling thread; ciphe is the entered text, sent as "Desc" with
	 * OperType "1".
	 */
	private void sureAccept(final String ciphe) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "MeetOper";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);
				params.put("RecordId", RecordId);
				params.put("Desc", ciphe);
				params.put("OperType", "1");

				String returnStr = "";

				try {
					// If ConfigMap throws, the error is ignored and the request goes out with the
					// map as built above.
					params = EasyToolForMap.ConfigMap(params, true, UID);
				} catch (Exception e) {
				}
				try {
					// If sending fails, returnStr stays an empty string and is still delivered to
					// the handler.
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The message is always sent, whether or not the post succeeded.
				Message msg = handler.obtainMessage();
				msg.what = DOS_OPER;
				msg.obj = returnStr;
				msg.sendToTarget();

			}

		}).start();
	}

	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case DOS_OPER: {
				String returnTime = msg.obj.toString();
				HashMap<String, Object> dataMap = JsonTool
						.parseJson(returnTime);
				// Only a "status" of "1" reports success to the listener; any other status shows
				// the server's "msg" text and does not call the listener.
				if (((String) dataMap.get("status")).equals("1")) {
					Toast.makeText(mContext, "操作完成", Toast.LENGTH_SHORT).show();
					IListen.sureListen("1");
				} else {
					// 错误

					String mg = (String) dataMap.get("msg");
					Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
				}
				break;
			}

			default:
				break;

			}
		}
	};
}
