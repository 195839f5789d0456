/*
 * Runs a withdrawal screen that turns the user's cash balance into a bank payout request. The
 * findViewById hook wires the views and the bank list adapter, then starts the balance fetch, and
 * onResume fetches the bank list. Each server call runs on its own thread and posts the raw reply
 * to the handler with a code from 1 to 4. The handler parses the JSON on the main thread and
 * updates the screen. The fields uid, number, yb and bankId are shared by the click listeners, the
 * adapter callback, the input popup and the handler. The exchange button sends a request only
 * after bankId, number and yb pass its checks.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click listener for the back, add-bank, all, input and exchange views. The
 * popup buttons use their own anonymous listeners.
 */
public class WithdrawalFemale extends BaseActivity implements OnClickListener {

	private Context mContext;
	private LinearLayout llBack, llAddBank;
	private RelativeLayout rlBankList;
	private ListView lv;
	private TextView tvName, tvYB, tvTip;
	private Button btAll, btInput, btSure, btWdSure;
	private ImageView ivCancel;
	private EditText etNumber;

	private SharedPreferences sp;
	/**
	 * An empty string means "not chosen yet", and onClick tests for that. number is the requested
	 * amount, yb is the balance text from the server, and bankId is the DUserBanksId of the picked
	 * bank.
	 */
	String uid = "", number = "", yb = "", bankId = "";
	private PopupWindow WDWindow = null, EDWindow = null;
	private BankAdapter adapter = null;
	private ArrayList<HashMap<String, Object>> bankList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void findViewById() {
		setContentView(R.layout.withdrawal_female);
		// The uid defaults to the empty string when none is stored, and every request sends it.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");

		mContext = this;
		llBack = (LinearLayout) findViewById(R.id.wf_ll_back);
		llBack.setOnClickListener(this);
		llAddBank = (LinearLayout) findViewById(R.id.wf_ll_selector_bank);
		llAddBank.setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.wf_tv_name);
		tvYB = (TextView) findViewById(R.id.wf_tv_point);
		btAll = (Button) findViewById(R.id.wf_bt_all);
		btAll.setOnClickListener(this);
		btInput = (Button) findViewById(R.id.wf_bt_input);
		btInput.setOnClickListener(this);
		btSure = (Button) findViewById(R.id.wf_bt_sure_exchange);
		btSure.setOnClickListener(this);

		rlBankList = (RelativeLayout) findViewById(R.id.wf_rl_bank_list);
		lv = (ListView) findViewById(R.id.wf_lv);
		adapter = new BankAdapter(WithdrawalFemale.this, bankList);
		lv.setAdapter(adapter);
		// The adapter calls this back with a record id, an operation type and a row position. The
		// bank id is read from the adapter's own list, not from bankList.
		adapter.setIListen(new BankAdapter.ITimeRangeSwitchListen() {
			@Override
			public void setListenSwitch(String recordId, String operType,
					int position) {
				Map<String, Object> map = adapter.aList.get(position);
				bankId = (String) map.get("DUserBanksId");
				// The highlight only moves when there is more than one bank. The operation is sent
				// to the server in every case.
				if (bankList.size() > 1) {
					adapter.setSelectedPosition(position);
					adapter.notifyDataSetChanged();
				}
				ConfigBank(recordId, operType);
			}
		});

		// The balance is loaded once here. The bank list is loaded in onResume, so it also reloads
		// when the user returns from AddBank.
		getYB();

	}

	// 获取银行列表
	private void getBankInfo() {
		// If sendPost throws, returnStr stays empty and the empty string is still posted, so the
		// handler always gets a message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetBanks";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {

				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// 银行配置
	private void ConfigBank(final String recordId, final String operType) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "OperBanks";
				String returnStr = "";

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("RecordId", recordId);
				params.put("operType", operType);
				try {
					// If ConfigMap throws, the params built above are sent unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {

				}

				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {

				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();

	}

	// 元宝兑换
	private void pointsExchange() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "CashsExchange";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("BankId", bankId);
				// Gem carries number as a string: the full balance text or whatever was typed in
				// the popup.
				params.put("Gem", number);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {

				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// 获取元宝
	private void getYB() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetCashs";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.obj = returnStr;
				msg.what = 4;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wf_ll_back:
			finish();
			break;
		case R.id.wf_ll_selector_bank:
			openActivity(AddBank.class);
			break;
		case R.id.wf_bt_all:
			// Copies the whole balance as the amount. For example, yb "1200" makes number "1200".
			number = yb;
			btAll.setBackgroundResource(R.drawable.withdrawal_bt_red_bg);
			btInput.setBackgroundResource(R.drawable.withdrawal_bt_bg);
			break;
		case R.id.wf_bt_input:
			btAll.setBackgroundResource(R.drawable.withdrawal_bt_bg);
			btInput.setBackgroundResource(R.drawable.withdrawal_bt_red_bg);
			showInput();
			break;
		case R.id.wf_bt_sure_exchange:
			// 此处进行第一步、添加银行(未添加提示)，第二步、确定提现金额
			if (bankId.length() <= 0) {
				disPlay("请添加你需要提现的银行");
			} else {
				if (number.length() <= 0) {
					disPlay("兑换金额还未选择");
				} else {
					if (yb.length() <= 0 || Double.parseDouble(number) > Double.parseDouble(yb)) {
						disPlay("输入金额大于你当前可兑换金额");
					} else {
						if (Double.parseDouble(number) < 500) {
							disPlay("每次兑现不得低于500");
						} else {
							pointsExchange();
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * The handler is created while the activity is built on the main thread, so handleMessage runs
	 * there and can touch views. Every reply is expected to carry status "1" on success and msg as
	 * the error text.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// 获取银行信息展示银行列表
				String returnStr = msg.obj.toString();
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					// The list is hidden first and shown again only when the server returns at
					// least one bank.
					rlBankList.setVisibility(View.GONE);
					if (status.equals("1")) {
						// The bankList field is replaced by the server's list. The adapter gets a
						// shallow clone, so the rows it shows are a separate list object.
						bankList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						if (!bankList.isEmpty()) {
							rlBankList.setVisibility(View.VISIBLE);
							// 取首位银行户主姓名，作为默认的银行账户名称
							@SuppressWarnings("unchecked")
							HashMap<String, Object> map = new HashMap<String, Object>();
							// The first bank's IdentityName is shown as the account holder name.
							map = bankList.get(0);
							String name = (String) map.get("IdentityName");
							tvName.setText(name);
							adapter.aList = (List<HashMap<String, Object>>) bankList
									.clone();
							adapter.notifyDataSetChanged();
							OfenMethod.setListViewHeightBasedOnChildren(lv);
						} else {
							rlBankList.setVisibility(View.GONE);
						}
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// 银行配置结果，失败时提示
				String returnStr2 = msg.obj.toString();
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr2);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					// A successful bank operation gives no message; only failures are shown.
					if (!status.equals("1")) {
						disPlay(error);
					}
				} catch (Exception e) {

				}
				break;
			case 3:
				String returnStr3 = msg.obj.toString();
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr3);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (status.equals("1")) {
						// After a successful exchange, the balance is fetched again and the
						// success popup shows the amount that was sent.
						getYB();
						showSuccess();
					} else {
						disPlay(error);
					}
				} catch (Exception e) {

				}
				break;
			case 4:
				String returnStr4 = msg.obj.toString();
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr4);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (status.equals("1")) {
						yb = (String) dataMap.get("cash");
						// A missing value, a literal "null" or an empty string becomes "0", so
						// later parseDouble calls on yb get a number.
						if (yb == null || yb.equals("null") || yb.length() <= 0) {
							yb = "0";
							tvYB.setText(yb);
						} else {
							tvYB.setText(yb);
						}
					} else {
						disPlay(error);
					}
				} catch (Exception e) {

				}
				break;
			}
		};
	};

	// 展示自己写金额对话框
	private void showInput() {
		// A new popup and new views are built on each call. etNumber and btWdSure are reassigned
		// to the newest ones.
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.withdrawal_dialog, null);
		etNumber = (EditText) view.findViewById(R.id.wd_et_number);
		ivCancel = (ImageView) view.findViewById(R.id.wd_iv_cancel);
		btWdSure = (Button) view.findViewById(R.id.wd_bt_sure);

		ivCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WDWindow.dismiss();
			}
		});
		etNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 接收的小数不能大于两位的规范注意事项
				if (s.toString().contains(".")) {
					// Cuts the text to two decimals. For "12.345", the dot is at 2 and 6-1-2 = 3 >
					// 2, so the text is cut to 5 chars, giving "12.34". setText runs this watcher
					// again with the shorter text.
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString()
								.subSequence(0,
										s.toString().indexOf(".") + 3);
						etNumber.setText(s);
						etNumber.setSelection(etNumber.getText().length());
					}
				}
				// A lone "." becomes "0." and the cursor moves after it.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					etNumber.setText(s);
					etNumber.setSelection(2);
				}
				// A leading zero may only be followed by a dot. For example, "05" is cut back to
				// "0".
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1
						&& !s.toString().substring(1, 2).equals(".")) {
					etNumber.setText(s.subSequence(0, 1));
					etNumber.setSelection(1);
				} else {
					// 已经输小数点‘.’，不能重复输入
					if (s.toString().indexOf(".") >= 0) {
						// A second dot is searched for after the first. For "1.2.", it is found at
						// 3, and the last char is dropped, giving "1.2".
						if ((s.toString().indexOf(".", (s.toString()
								.indexOf(".") + 1))) > 0) {
							disPlay("已经输入\".\"不能重复输入");
							etNumber.setText(s.toString().substring(0,
									s.toString().length() - 1));
							etNumber.setSelection(etNumber.getText().length());
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is copied into number only when it has 1 to 10 chars. Clearing the
				// field leaves number at its previous value.
				if (s.length() > 0 && s.length() <= 10) {

					number = etNumber.getText().toString();
				}

			}
		});
		btWdSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Rereads the box, so number matches what is shown. The popup closes only when the
				// amount is within the balance. The 500 minimum is checked later by the exchange
				// button.
				number = etNumber.getText().toString();
				if (number.length() > 0) {
					if (yb.length() > 0 && Double.parseDouble(number) <= Double.parseDouble(yb)) {
						WDWindow.dismiss();
					} else {
						disPlay("输入金额大于你当前可兑换金额");
					}
				} else {
					disPlay("请输入您要提取的金额");
				}

			}
		});

		// Sizes of -1 are MATCH_PARENT, so the popup covers the screen. The true flag makes it
		// focusable so the EditText can take input. It is centered over wf_page.
		WDWindow = new PopupWindow(view, -1, -1, true);
		WDWindow.setBackgroundDrawable(new BitmapDrawable());
		WDWindow.showAtLocation((View) findViewById(R.id.wf_page), Gravity.CENTER, 0,
				0);
	}

	// 展示请求提现成功对话框
	private void showSuccess() {
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.exchage_dailog, null);
		tvTip = (TextView) view.findViewById(R.id.ed_tv_tip);
		btWdSure = (Button) view.findViewById(R.id.ed_bt_sure);

		// number is the amount that was checked and sent in pointsExchange.
		tvTip.setText("       您确认提现金额" + number
				+ "元，系统已接收处理您的要求，您的提现将在三个工作日内到账，请您耐心等待！");
		btWdSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EDWindow.dismiss();

			}
		});
		EDWindow = new PopupWindow(view, -1, -1, true);
		EDWindow.setBackgroundDrawable(new BitmapDrawable());
		EDWindow.showAtLocation((View) findViewById(R.id.wf_page), Gravity.CENTER, 0,
				0);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the bank list each time the screen comes to the front, on first start and on
		// return from AddBank alike.
		getBankInfo();
	};
}
