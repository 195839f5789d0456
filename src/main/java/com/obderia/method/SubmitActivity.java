/*
 * Base for pages that send one form to the server and close when it succeeds. A subclass starts a
 * worker thread and may turn picked images into FormFile parts with jpegFiles. It then calls
 * submit, which posts the form and passes the reply through answer to the handler. The handler
 * runs on the main thread and turns that reply into a toast, and into closing the page on success.
 */
package com.obderia.method;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.obderia.db.HttpFormUtil;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 提交一次后关闭的页面（发表心情、上传相册图片、举报）：在工作线程里提交，
 * 服务器答 status 1 时提示成功并关闭，否则提示服务器的 msg。
 */
public abstract class SubmitActivity extends BaseActivity {
	/** 成功时的提示 */
	private String done;

	/** 读出各图片的字节，原样作为上传的文件；读不出的略过 */
	protected FormFile[] jpegFiles(List<Uri> uris) {
		// Names join the current time with the index in uris, so files from one call never share a
		// name. An unreadable Uri leaves a gap, so the names can run <millis>_0 then <millis>_2.
		ArrayList<FormFile> files = new ArrayList<FormFile>();
		for (int i = 0; i < uris.size(); i++) {
			byte[] jpeg = readBytes(uris.get(i));
			if (jpeg != null) {
				String name = System.currentTimeMillis() + "_" + i;
				files.add(new FormFile(name + ".jpg", jpeg, name, "image/jpeg"));
			}
		}
		return files.toArray(new FormFile[files.size()]);
	}

	/** 读出文件的全部字节；读不出返回 null */
	private byte[] readBytes(Uri uri) {
		try {
			return HttpPostMethod.readBytes(getContentResolver().openInputStream(uri));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 在工作线程里调用：补上 uid 后提交，files 为 null 时是普通表单，否则带文件；
	 * 回答交给主线程，成功时提示 done
	 */
	protected void submit(String url, HashMap<String, String> params, String uid,
			FormFile[] files, String done) {
		// If ConfigMap throws, the exception is only logged and the original params are sent
		// unchanged.
		try {
			params = EasyToolForMap.ConfigMap(params, true, uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When the request throws, this empty string is the reply that answer passes on to the
		// handler.
		String returnStr = "";
		try {
			if (files == null) {
				returnStr = HttpPostMethod.sendPost(url, params, this);
			} else {
				returnStr = HttpFormUtil.post(url, params, files);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		answer(returnStr, done);
	}

	/** 在工作线程里调用：把服务器的回答交给主线程 */
	protected void answer(String returnStr, String done) {
		// The handler reads done from this field when the message arrives on the main thread.
		this.done = done;
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.obj = returnStr;
		msg.sendToTarget();
	}

	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the activity,
	 * normally the main thread. That lets handleMessage touch views and call finish.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				dissProgressDialog();
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
							.toString());
					// String.valueOf turns a missing key into "null", so only a status of 1, sent
					// as a number or a string, counts as success.
					String status = String.valueOf(dataMap.get("status"));
					String error = String.valueOf(dataMap.get("msg"));
					if (status.equals("1")) {
						disPlay(done);
						finish();
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					disPlay("服务器异常，请稍后再试...");
				}
				break;
			}
		}
	};
}
