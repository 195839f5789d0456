/*
 * Lets the user choose the labels for their order settings. A worker thread fetches the label
 * list, and the handler splits it into hot and own labels; showLables then rebuilds both flow
 * layouts from those two lists. Taps flip each entry's IsUsed flag in place, and a new label joins
 * the own list already chosen. save joins every chosen name with commas, posts it, and closes the
 * screen on success. Network calls run off the main thread and report back through the handler, so
 * the lists are changed only on the main thread.
 */
package com.zalbetix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.zalbetix.view.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 接单标签设置（SellOneSelf 的“配置标签”）：从 GetHires 的 marks 读出热门标签和自己的标签，
 * 点选/取消，可新建标签，保存时把选中的标签名提交给 ConfigMarks。
 */
public class LableActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The what value of each reply message tells the handler which request it answers.
	 */
	private final int DOWNLOAD_LABLE = 1; // 下载标签
	private final int SAVE = 2; // 保存
	private Context mContext = null;
	private FlowLayout hotFlow, hisFlow;
	private EditText etCreate;
	private Button btCreate;
	private LinearLayout llSave;
	/**
	 * Read from the userInfo preferences; if no user is stored it stays empty and is sent as it
	 * is.
	 */
	private String UID = "";
	private SharedPreferences mySp = null;
	/** 热门标签、自己的标签，每项 {MarkName, IsUsed, IsHot, DUserMarksId} */
	private ArrayList<HashMap<String, Object>> hotList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Entries are the parsed reply maps themselves, so flipping IsUsed changes them in place; the
	 * flag is only ever compared with the string true.
	 */
	private ArrayList<HashMap<String, Object>> hisList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_yue_lable);
		mContext = this;
		mySp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		UID = mySp.getString("UID", "");

		hotFlow = (FlowLayout) findViewById(R.id.yue_lable_hot_lable);
		hisFlow = (FlowLayout) findViewById(R.id.yue_lable_his_lable);
		etCreate = (EditText) findViewById(R.id.yue_lable_et_create_lable);
		btCreate = (Button) findViewById(R.id.yue_lable_bt_create_lable);
		llSave = (LinearLayout) findViewById(R.id.yue_lable_ll_save);
		btCreate.setOnClickListener(this);
		llSave.setOnClickListener(this);

		// Loading starts as soon as the views exist; both lists stay empty until the reply
		// arrives.
		getHires();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yue_lable_bt_create_lable:// 新建标签，默认选中
			String name = etCreate.getText().toString().trim();
			// The text is trimmed first, so a name of only spaces counts as empty.
			if (name.length() <= 0) {
				disPlay("标签不能为空");
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("MarkName", name);
				map.put("IsUsed", "true");
				map.put("IsHot", "false");
				// A new label carries id 0 and is not sent on its own; only its name goes out with
				// the next save.
				map.put("DUserMarksId", "0");
				// Names are not compared, so typing an existing label adds a second entry, and
				// both go into the saved string.
				hisList.add(map);
				etCreate.setText("");
				showLables();
			}
			break;
		case R.id.yue_lable_ll_save:
			save();
			break;
		}
	}

	/**
	 * Rebuilds both layouts from scratch, so a change to the lists shows only after this runs.
	 */
	private void showLables() {
		hotFlow.removeAllViews();
		for (int i = 0; i < hotList.size(); i++) {
			addViewChild(i, hotList.get(i), hotFlow);
		}
		hisFlow.removeAllViews();
		for (int i = 0; i < hisList.size(); i++) {
			addViewChild(i, hisList.get(i), hisFlow);
		}
	}

	private void addViewChild(int position, final HashMap<String, Object> map,
			FlowLayout flowView) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.adapter_lable, null);
		TextView tvLableName = (TextView) view.findViewById(R.id.ig_tv_lable);
		final ImageView ivCh = (ImageView) view
				.findViewById(R.id.item_lable_iv_choose);
		tvLableName.setText((String) map.get("MarkName"));
		ivCh.setVisibility("true".equals(map.get("IsUsed")) ? View.VISIBLE
				: View.GONE);
		// The colour cycles by position within each list: 0 yellow, 1 blue, 2 red, then again; for
		// example, the fifth label (index 4) is blue.
		switch (position % 3) {
		case 0:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_yellow);
			break;
		case 1:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_blue);
			break;
		case 2:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_red);
			break;
		}
		// 点一下选中，再点取消
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the shared map, so save sees the new state without a rebuild.
				boolean used = "true".equals(map.get("IsUsed"));
				map.put("IsUsed", used ? "false" : "true");
				ivCh.setVisibility(used ? View.GONE : View.VISIBLE);
			}
		});
		flowView.addView(view);
	}

	// 获取接单配置信息里的标签
	private void getHires() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on the worker thread; post blocks here until the reply or a failure.
				String url = BasicString.baseUrl2 + "GetHires";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("UID", UID);
				post(url, params, DOWNLOAD_LABLE);
			}
		}).start();
	}

	// 保存选中的标签，标签名以逗号分隔
	private void save() {
		// With Music and Travel chosen, the loop builds "Music,Travel," and the trailing comma is
		// cut; with none chosen, marks stays empty and is still sent.
		String marks = "";
		// Hot labels come first and own labels after, so the saved order follows the screen.
		ArrayList<HashMap<String, Object>> all = new ArrayList<HashMap<String, Object>>(hotList);
		all.addAll(hisList);
		for (HashMap<String, Object> map : all) {
			if ("true".equals(map.get("IsUsed"))) {
				marks += map.get("MarkName") + ",";
			}
		}
		if (marks.length() > 0) {
			marks = marks.substring(0, marks.length() - 1);
		}
		final String marksStr = marks;
		showProgressDialog("正在保存...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "ConfigMarks";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);
				params.put("marks", marksStr);
				try {
					// ConfigMap's result replaces params; if it throws, the plain uid and marks
					// are posted instead.
					params = EasyToolForMap.ConfigMap(params, true, UID);
				} catch (Exception e) {
				}
				post(url, params, SAVE);
			}
		}).start();
	}

	// 在工作线程里提交，回答交给 handler
	private void post(String url, HashMap<String, String> params, int what) {
		// If the request fails, the reply stays the empty string, and the handler's parse of it
		// goes to its error branch.
		String returnStr = "";
		try {
			returnStr = HttpPostMethod.sendPost(url, params, mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// obtainMessage ties the message to handler, so handleMessage runs on the main thread,
		// where the handler was made.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = returnStr;
		msg.sendToTarget();
	}

	/**
	 * Receives both replies on the main thread, which is where the lists and views may be touched.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_LABLE:
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
							.toString());
					String status = (String) dataMap.get("status");
					if (status.equals("1")) {
						ArrayList<HashMap<String, Object>> marks = (ArrayList<HashMap<String, Object>>) dataMap
								.get("marks");
						// Both lists are cleared first, so a reply replaces rather than adds;
						// labels created before it arrived are dropped.
						hotList.clear();
						hisList.clear();
						for (HashMap<String, Object> map : marks) {
							// Only an IsHot of the string true goes to the hot list; anything
							// else, including a missing key, counts as an own label.
							if ("true".equals(map.get("IsHot"))) {
								hotList.add(map);
							} else {
								hisList.add(map);
							}
						}
						showLables();
					} else {
						// A status other than 1 shows the server's msg; a missing status throws
						// and is only logged in this branch.
						disPlay((String) dataMap.get("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SAVE:
				// The dialog is closed before parsing, so it goes away on every outcome.
				dissProgressDialog();
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
							.toString());
					String status = (String) dataMap.get("status");
					if (status.equals("1")) {
						disPlay("保存成功");
						// SellOneSelf 在 onResume 里重新读取标签
						finish();
					} else {
						disPlay((String) dataMap.get("msg"));
					}
				} catch (Exception e) {
					disPlay("服务器异常，请稍后再试...");
				}
				break;
			}
		}
	};
}
