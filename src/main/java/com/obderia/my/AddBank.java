/*
 * Lets the signed-in user register a bank card. On setup it fetches the server's bank list on a
 * worker thread and shows it in a selectable ListView. Tapping a row records that bank's name.
 * When the add button is pressed, text typed in the other-bank field overrides that choice. After
 * all four values pass non-empty checks, addBank posts them on another worker thread, and the
 * Handler receives both server replies on the main thread to show messages or close the screen.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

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

public class AddBank extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Rows of the bank list. It starts empty and is replaced by the server's "banks" array when a
	 * what-2 reply has status "1".
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	String uid = "";
	
	/**
	 * Set by tapping a list row or from the other-bank field on submit, and validation rejects an
	 * empty value.
	 */
	String bankName = "";
	
	String personalName = "";
	
	/**
	 * Overwritten from the card-number field on every tap of the add button, before any check or
	 * request reads it.
	 */
	String bankNO =  "6200000000000000000";
	
	String openAddress = "";
	
	private LinearLayout llBack;
	
	private EditText etBankName, etPersonalName, etBankNO, etOpneAddress;
	
	private Button btAdd;
	
	private ListView lv;
	
	private BankTypeAdapter adapter;
	
	private SharedPreferences sp;
	
	private Context mcontext = null;
	
	/**
	 * Created on the main thread, so replies posted from addBank (what 1) and getBank (what 2) are
	 * handled there and may touch views. A status other than "1" shows the server's msg text, and
	 * parse failures are dropped without a message.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String returnStr;
			switch(msg.what) {
			case 1:
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap;
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if(status.equals("1")) {
						disPlay("添加成功");
						// The screen closes only after a successful add, so on failure the user
						// stays to correct the input.
						finish();
					}
					else {
						disPlay(error);
					}
					
				} catch (Exception e) {
				}
				break;
				
			case 2:
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap;
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if(status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("banks");
						if(!list.isEmpty()) {
							// The adapter gets its own copy of the rows, and setting the adapter
							// again makes the list redraw. An empty banks array leaves the list
							// unchanged.
							adapter.aList = new ArrayList<Map<String, Object>>(
									list);
							lv.setAdapter(adapter);
							OfenMethod.setListViewHeightBasedOnChildren(lv);
						}
					}
					else {
						disPlay(error);
					}
					
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void findViewById() {
		setContentView(R.layout.bank_type);
		// The uid is empty if no UID was stored, and both requests send it.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		mcontext = this;
		llBack = (LinearLayout) this
				.findViewById(R.id.bt_ll_back);
		etBankName = (EditText) this
				.findViewById(R.id.bt_et_other_bank);
		etPersonalName = (EditText) this
				.findViewById(R.id.bt_et_name);
		etBankNO = (EditText) this
				.findViewById(R.id.bt_et_bank_no);
		etOpneAddress = (EditText) this
				.findViewById(R.id.bt_et_open_address);
		btAdd = (Button) this.findViewById(R.id.bt_bt_sure);
		llBack.setOnClickListener(this);
		btAdd.setOnClickListener(this);
		lv = (ListView) this.findViewById(R.id.bt_lvs);
		adapter = new BankTypeAdapter(mcontext, list);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marks the tapped row in the adapter and redraws, so the highlight follows the
				// current choice.
				adapter.selection(position);
				adapter.notifyDataSetChanged();
				bankName = (String) adapter.aList.get(position).get("BankName");
			}
			
		});
		// Started last because its reply writes into adapter and lv, which must already exist.
		getBank();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bt_ll_back:
			backActivity();
			break;
		case R.id.bt_bt_sure :
			// A non-empty other-bank entry replaces the list selection. For example, a picked row
			// with an empty field keeps the row's name, while a filled field uses the typed name.
			String bank = etBankName.getText().toString();
			if(bank.length()>0){
				bankName = bank;
			}
			personalName = etPersonalName.getText().toString();
			bankNO = etBankNO.getText().toString();
			openAddress = etOpneAddress.getText().toString();
			// Checks run in the order bank, holder, card number, address. The first empty value
			// shows its message and stops without sending.
			if(bankName.length() <= 0) {
				disPlay("银行还未添加");
				break;
			}
			if(personalName.length()<=0) {
				disPlay("持卡人还未填写");
				break;
			}
			if(bankNO.length()<=0) {
				disPlay("银行卡号未填写");
				break;
			}
			if(openAddress.length()<=0) {
				disPlay("开户地址还未填写");
				break;
			}
			addBank();
			break;
		default:
			break;
		}
	}
	
	private void addBank() {
		
		// The post runs off the main thread. Its reply, or an empty string if sending throws,
		// returns to the handler as what 1.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "AddBanks";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("BankName", bankName);
				params.put("BankArea", openAddress);
				params.put("BankNo", bankNO);
				params.put("IdentityName", personalName);
				try {
				// params is replaced only if ConfigMap returns normally. On an exception the
				// unaltered map is sent.
				params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e2) {
				}
				
				
				String returnStr="";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mcontext);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	private void getBank() {
		
		// Fetches the bank list with only the uid and returns the reply as what 2.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetSysBanks";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				String returnStr="";
				try {
					returnStr = HttpPostMethod
							.sendPost(url, params, mcontext);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
}
