/*
 * Lets the user pick a bank name and hands it back to the calling screen as the "result" extra
 * with result code 1. On creation it posts the user id to GetSysBanks on a background thread, and
 * the handler puts the returned banks into the adapter. The name comes from a tapped row's
 * BankName or from the text typed into the add field. A click on the back view returns an empty
 * name, and the activity then finishes.
 */
package com.obderia.my;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bank extends BaseActivity implements View.OnClickListener {
	private SharedPreferences sp;

	private EditText etAddBank;
	private Button btAdd;
	private ListView lv;

	private BankTypeAdapter adapter;
	String uid = "";
	/**
	 * name is the value returned to the caller; content is the typed text of the add field.
	 */
	String name = "", content = "";
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void findViewById() {
		setContentView(R.layout.bank);

		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		etAddBank = (EditText) findViewById(R.id.bank_et_other_bank);
		btAdd = (Button) findViewById(R.id.bank_bt_add_bank);
		btAdd.setOnClickListener(this);
		etAddBank.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);

		lv = (ListView) findViewById(R.id.bank_lv);

		adapter = new BankTypeAdapter(this, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view,
									int position, long id) {
				Map<String, Object> map = Bank.this.list.get(position);
				name = (String) map.get("BankName");
				adapter.selection(position);
				adapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("result", name);
				setResult(1, intent);
				finish();
			}
		});
		getBank();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnBankStr = msg.obj.toString();
				HashMap<String, Object> dataBankMap;
				try {
					dataBankMap = JsonTool.parseJson(returnBankStr);
					// status is cast directly to String. Any failure in parsing or casting is
					// caught with no action, so the list stays empty and no message is shown.
					String status = (String) dataBankMap.get("status");
					String r = (String) dataBankMap.get("msg");
					if (status.equals("1")) {
						// list is replaced by the server's array, and the adapter gets its own
						// copy. Item clicks read from list, whose order matches that copy.
						list = (List<Map<String, Object>>) dataBankMap.get("banks");
						if (!list.isEmpty()) {
							adapter.aList = new ArrayList<Map<String, Object>>(
									list);
							lv.setAdapter(adapter);
							OfenMethod.setListViewHeightBasedOnChildren(lv);
						}
					} else {
						disPlay(r);
					}
				} catch (Exception e) {

				}

				break;
			default:
				break;
			}
		}
	};

	// 银行类型
	private void getBank() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = BasicString.baseUrl2 + "GetSysBanks";
				String r = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				try {
					// If the request throws, an empty string is still posted with code 1.
					r = HttpPostMethod.sendPost(path, params,Bank.this);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = r;
				msg.sendToTarget();

			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.bank_ll_back:
			name = "";
			break;
		case R.id.bank_bt_add_bank:
			content = etAddBank.getText().toString();
			// An empty field shows a prompt and returns early, so the activity stays open.
			if (content.length() > 0) {
				name = content;
			} else {
				disPlay("请输入您要添加的银行");
				return;
			}
			break;

		default:
			break;
		}
		intent.putExtra("result", name);
		setResult(1, intent);
		finish();
	}

}
