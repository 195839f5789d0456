/*
 * Lets the user set up their order-taking profile: a price, a phone number, a set of used labels
 * and a list of time ranges that can be switched on, off or deleted. Each network request runs on
 * a new thread, posts to an endpoint under BasicString.baseUrl2 and sends the raw reply to the
 * handler, where the message's what code picks the branch that parses it on the main thread.
 * onResume and every successful time change call getHires, whose reply refreshes the price, phone,
 * labels and time list together. Time changes come from the TimeRangeShowAdapter callback and from
 * the range dialog, and both go through ConfigTime.
 */
package com.obderia.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.zalbetix.activity.LableActivity;
import com.zalbetix.view.DateTimeRangeDialog;
import com.zalbetix.view.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SellOneSelf extends BaseActivity implements View.OnClickListener {

	private Context mContext = null;

	private EditText etPrize;
	private LinearLayout llBack, llTimeRange, llSave, llTime;
	private RelativeLayout rlInformation, rlPhone, rlTime, rlLable;
	private TextView tvInform, tvPhone;
	/**
	 * The three message codes tell the handler which parsing branch a reply needs; each request
	 * thread sets one of them on its message.
	 */
	private final int DOWNLOAD_LABLE = 1; // 下载标签
	private final int CONFIG_TIME = 2; // 配置时间
	private final int SAVE = 3; // 保存
	/**
	 * Read once from the userInfo preferences and sent with every request; if no UID is stored it
	 * is an empty string.
	 */
	private String UID = "";// 用户编号
	/**
	 * Filled from the latest GetHires reply and overwritten from the price field just before save,
	 * so the price that is saved is what the user typed.
	 */
	private String prize = "";// 接单价格
	private String phone = "";// 手机号
	private String isPhone = "";
	private SharedPreferences mySp = null;
	// 标签--------------------------------------------------
	private FlowLayout hotFlow = null;
	// 标签-------------------------------------------------
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Replaced wholesale by each successful GetHires reply and read by flowAddChild.
	 */
	private ArrayList<HashMap<String, Object>> lableList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Replaced by each reply; the adapter receives a clone instead, so the adapter and this field
	 * hold separate lists.
	 */
	private ArrayList<HashMap<String, Object>> timeRangeList = new ArrayList<HashMap<String, Object>>();

	private ListView lvTimeRange;
	private TimeRangeShowAdapter timeRangeAdapter = null;

	@Override
	protected void findViewById() {
		setContentView(R.layout.sell_oneself);

		mContext = this;
		mySp = getSharedPreferences("userInfo", Context.MODE_APPEND);
		// Later requests send whatever UID holds at this point; a UID stored after this activity
		// starts is not picked up.
		UID = mySp.getString("UID", "");

		initView();
	}

	private void initView() {
		tvInform = (TextView) findViewById(R.id.sellself_tv_inform);
		tvPhone = (TextView) findViewById(R.id.sellself_tv_phone);
		etPrize = (EditText) findViewById(R.id.sellself_et_prize);
		rlLable = (RelativeLayout) findViewById(R.id.sell_time_rl_lable);
		rlLable.setOnClickListener(this);
		// 标签-------------------------------------------------------------
		hotFlow = (FlowLayout) findViewById(R.id.yue_lable_hot_lable);

		llBack = (LinearLayout) findViewById(R.id.so_ll_back);
		llBack.setOnClickListener(this);
		llTimeRange = (LinearLayout) findViewById(R.id.so_ll_time);
		llTimeRange.setOnClickListener(this);
		rlInformation = (RelativeLayout) findViewById(R.id.so_rl_infomr);
		rlInformation.setOnClickListener(this);
		rlPhone = (RelativeLayout) findViewById(R.id.so_rl_phone);
		rlPhone.setOnClickListener(this);
		llSave = (LinearLayout) findViewById(R.id.so_ll_svae);
		llSave.setOnClickListener(this);
		rlTime = (RelativeLayout) findViewById(R.id.sell_time_rl_time);
		rlTime.setOnClickListener(this);
		llTime = (LinearLayout) findViewById(R.id.sell_ll_time);
		llTime.setVisibility(View.GONE);

		lvTimeRange = (ListView) findViewById(R.id.so_lv_time);
		// The adapter starts with the empty list and is given a new list on every GetHires reply
		// in the handler.
		timeRangeAdapter = new TimeRangeShowAdapter(mContext, timeRangeList);
		lvTimeRange.setAdapter(timeRangeAdapter);
		// Switch toggles and swipes on a row both arrive here with that row's record id, and
		// ConfigTime sends them on to the server.
		timeRangeAdapter
				.setIListen(new TimeRangeShowAdapter.ITimeRangeSwitchListen() {

					@Override
					public void setListenSwitch(String recordId,
							String StartTime, String endTime, String operType) {
						ConfigTime(StartTime, endTime, recordId, operType);
					}
				});

	}

	@Override
	public void onClick(View arg0) {
		// Only the phone case fills this bundle; it passes the current prize and phone to
		// ModifyPhone.
		Bundle b = new Bundle();
		switch (arg0.getId()) {
		case R.id.so_ll_back:
			finish();
			break;
		case R.id.so_ll_svae:
			// The price is read from the field at the moment of the click, because save reads the
			// prize field from its worker thread.
			prize = etPrize.getText().toString();
			save();
			break;
		case R.id.so_rl_infomr:
			openActivity(PersonalInformation.class);
			break;
		case R.id.so_rl_phone:
			b.putString("prize", prize);
			b.putString("phone", phone);
			openActivity(ModifyPhone.class, b);
			break;
		case R.id.sell_time_rl_time: // 配置时间段
			dialogTimeChoose();
			break;
		case R.id.sell_time_rl_lable:// 配置标签
			// Returning from the label screen triggers onResume, which reloads labels through
			// getHires.
			openActivity(LableActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * 业务逻辑实现类
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Runs on the main thread, because the Handler is created with the activity there, so it
		// can touch views. Every branch catches all exceptions: a null status, an empty or
		// unparsable reply, or a failed cast ends the branch with no UI change, except in SAVE,
		// which shows a failure message.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) { 
			case DOWNLOAD_LABLE:// 下载标签
				try {
					String returnTime = msg.obj.toString();

					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);

					// {"status":"1", "marks":标签列表, "prize":价格,
					// "phone":电话,"times":时间段}
					String status = (String) dataMap.get("status");

					// The equals call throws NullPointerException if the reply has no status; the
					// catch below handles it.
					if (status.equals("1")) {

						phone = (String) dataMap.get("phone");
						prize = (String) dataMap.get("prize");
						etPrize.setText(prize);
						tvPhone.setText(phone + "(同意后方可查看您的手机号)");
						// These casts assume the parser returns ArrayLists of HashMaps for marks
						// and times.
						lableList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("marks");
						flowAddChild();
						timeRangeList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("times");
						// The adapter gets a shallow copy, so replacing timeRangeList on the next
						// reply does not change the list the adapter is showing until this line
						// runs again.
						timeRangeAdapter.aList = (List<HashMap<String, Object>>) timeRangeList
								.clone();
						timeRangeAdapter.notifyDataSetChanged();
						// The time section stays hidden while there are no ranges.
						if (timeRangeList.isEmpty()) {
							llTime.setVisibility(View.GONE);
						} else {
							llTime.setVisibility(View.VISIBLE);
						}
						// The list height is recalculated after the data changes so that every row
						// shows inside the enclosing layout.
						OfenMethod.setListViewHeightBasedOnChildren(lvTimeRange);

					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(SellOneSelf.this.mContext, mg,
								Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CONFIG_TIME:// 配置时间
				try {
					String returnTime = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnTime);
					// [{“status”:"1",“msg”:"返回提示中文"}]
					String status = (String) dataMap.get("status");
					if (status.equals("1")) {
						// A successful change is followed by a full reload, so the list always
						// shows the server's state and not a local guess.
						getHires();
					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(SellOneSelf.this.mContext, mg,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SAVE:
				try {
					String returnStr = msg.obj.toString();

					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);

					String status = (String) dataMap.get("status");

					if (status.equals("1")) {

						disPlay("保存成功");

					} else {
						String mg = (String) dataMap.get("msg");
						Toast.makeText(SellOneSelf.this.mContext, mg,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// The reply is parsed inside this try, so an empty reply from a failed request
					// can reach this message.
					disPlay("保存失败，请检查网络");
				}
				break;
			}
		}
	};

	// 手机下载标签Lable
	@SuppressWarnings("unused")
	private void downLoadLable() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The reply is sent under DOWNLOAD_LABLE, the same branch GetHires replies use.
				String url = BasicString.baseUrl2 + "GetMasks";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);

				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							SellOneSelf.this.mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when the request failed, carrying an empty string, so
				// the handler always runs once for each request.
				Message msg = handler.obtainMessage();
				msg.what = DOWNLOAD_LABLE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// 获取接单配置信息（价格、电话、标签、时间段）
	private void getHires() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// This endpoint returns the price, phone, labels and times in one reply, which the
				// DOWNLOAD_LABLE branch parses.
				String url = BasicString.baseUrl2 + "GetHires";
				HashMap<String, String> params = new HashMap<String, String>();
				// This request sends the key as UID, while the other endpoints here send uid.
				params.put("UID", UID);

				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							SellOneSelf.this.mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				// Sent under DOWNLOAD_LABLE because that branch parses this reply's fields.
				msg.what = DOWNLOAD_LABLE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// ConfigPrize
	private void save() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "ConfigPrize";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);
				params.put("prize", prize);
				// phone is the value from the last GetHires reply; this screen never edits it
				// directly.
				params.put("phone", phone);
				try {
					// If ConfigMap throws, params keeps the plain map built above and that map is
					// sent.
					params = EasyToolForMap.ConfigMap(params, true, UID);
				} catch (Exception e) {

				}

				// Request failures are swallowed, so an empty string reaches the SAVE branch.
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							SellOneSelf.this.mContext);
				} catch (Exception e) {

				}
				Message msg = handler.obtainMessage();
				msg.what = SAVE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// 参数为 开始时间，结束时间，记录编号，时间状态
	private void ConfigTime(final String startTime, final String endTime,
			final String recordId, final String timeSate) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "ConfigTime";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", UID);
				params.put("RecordId", recordId);
				params.put("startTime", startTime);
				params.put("endTime", endTime);
				// timeName is always sent empty from this screen.
				params.put("timeName", "");
				// * 0：未使用 1：使用中 2：删除
				params.put("timeState", timeSate);
				try {
					// As in save, a ConfigMap failure leaves the unchanged map in params.
					params = EasyToolForMap.ConfigMap(params, true, UID);
				} catch (Exception e) {

				}

				String returnStr = "";

				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							SellOneSelf.this.mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = CONFIG_TIME;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// ---------------------------------标签----------------------
	/*
	 * 已使用的标签
	 */
	private void flowAddChild() {
		// Clearing first keeps repeated replies from stacking duplicate labels in the flow.
		hotFlow.removeAllViews();
		// Counts only the labels actually added, so colours cycle over the shown labels: used
		// labels at list positions 0, 2 and 3 get positions 0, 1 and 2, which are yellow, blue and
		// red.
		int hotPosition = 0;
		for (final HashMap<String, Object> map : lableList) {
			String IsUsed = (String) map.get("IsUsed");
			String s = (String) map.get("IsHot");
			// A label without IsUsed throws here; because this runs inside the handler's try, the
			// rest of that reply's processing is skipped.
			if (IsUsed.equals("true")) {
				String s1 = (String) map.get("DUserMarksId");
				addViewChild(hotPosition, map, hotFlow);
				hotPosition++;
			}
		}
	}

	/**
	 * Inflates one label chip without its choose icon, sets its name from MarkName and picks a
	 * background from position modulo 3; a position of 4 gives 1, which is blue.
	 */
	private void addViewChild(int position, HashMap<String, Object> map,
			FlowLayout flowView) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.adapter_lable, null);
		TextView tvLableName = (TextView) view.findViewById(R.id.ig_tv_lable);

		ImageView ivCh = (ImageView) view
				.findViewById(R.id.item_lable_iv_choose);
		ivCh.setVisibility(View.GONE);

		String maskName = (String) map.get("MarkName");
		tvLableName.setText(maskName);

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
		// Positions are never negative here, so this case is not reached.
		default:
			break;
		}

		flowView.addView(view);

	}

	/**
	 * Opens the range dialog; a confirmed range becomes a new record on the server.
	 */
	private void dialogTimeChoose() {
		final com.zalbetix.view.DateTimeRangeDialog dialog = new com.zalbetix.view.DateTimeRangeDialog(
				mContext, R.style.MyDialog2);
		dialog.show();
		DateTimeRangeDialog.IDateTimeRangeListen listen = new DateTimeRangeDialog.IDateTimeRangeListen() {
			@Override
			public void setListenTime(String dateStr, String startTime,
					String endTime) {
				// Record id 0 together with the in-use state adds a new, active range; the date
				// string from the dialog is not sent.
				ConfigTime(startTime, endTime, "0",
						TimeSateVal.useTimeSate);
				dialog.dismiss();
			}
		};
		// The listener is attached after show, so the dialog must not report a choice before this
		// line runs.
		dialog.steListen(listen);
	}

	/**
	 * String codes that match the time state values sent as timeState in ConfigTime.
	 */
	public class TimeSateVal {
		static final String unUseTimeSate = "0";
		static final String useTimeSate = "1";
		static final String deleteTimeState = "2";
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the screen after returning from the phone, label or
		// profile screens.
		getHires();
	}

}
