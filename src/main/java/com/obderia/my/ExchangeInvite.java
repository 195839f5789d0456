/*
 * Lets the user redeem an invite code. The exchange button is styled as active only while the text
 * field is non-empty. A click with a non-empty code posts uid and code to the HaveInviteCode
 * endpoint on a background thread. The reply comes back through handler, which parses it as JSON
 * and shows either a fixed success text or the server's msg field via disPlay.
 */
package com.obderia.my;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.HashMap;

/**
 * 兑换邀请码
 */
public class ExchangeInvite extends BaseActivity implements View.OnClickListener
{
	private LinearLayout llBack;
	private EditText etCode;
	private Button btExchange;
	/**
	 * uid comes from the userInfo preferences and code from the field at click time; the worker
	 * thread in exchange reads both.
	 */
	String uid = "",code="";
	private SharedPreferences sp;
	@Override
	protected void findViewById() 
	{
		setContentView(R.layout.exchange_invite);
		sp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack=(LinearLayout) findViewById(R.id.ei_ll_back);
		etCode=(EditText) findViewById(R.id.ei_et_code);
		btExchange=(Button) findViewById(R.id.ei_bt_exchange);
		llBack.setOnClickListener(this);
		btExchange.setOnClickListener(this);
		etCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only restyles the button and changes its focusability; clicks still reach
				// onClick, which repeats the empty check.
				if (s.length()>0)
				{
					btExchange.setBackgroundResource(R.drawable.ei_bt_pre);
					btExchange.setFocusable(true);
				}
				else
				{
					btExchange.setBackgroundResource(R.drawable.ei_bt);
					btExchange.setFocusable(false);
				}
			}
		});
	}
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.ei_ll_back:
			backActivity();
			break;
		case R.id.ei_bt_exchange:
			code=etCode.getText().toString();
			if (code.length()>0)
			{
				exchange();
			}
			break;
		default:
			break;
		}
	}
	final int EXCHANGE=1;
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case EXCHANGE:
				// Any exception from parsing or from a missing status is caught here, and nothing
				// is shown to the user.
				try
				{
					String str=msg.obj.toString();
					HashMap<String, Object> dataMap=JsonTool.parseJson(str);
					String statusTv = (String) dataMap.get("status");
					if (statusTv.equals("1")) 
					{
						disPlay("兑换成功");
					}else 
					{
						String messageTv = (String) dataMap.get("msg");
						disPlay(messageTv);
					}
				} catch (Exception e) 
				{
				}
				break;
			default:
				break;
			}
		}
	};
	private void exchange()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "HaveInviteCode";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("invitecode", code);
				try 
				{
					// ConfigMap also receives the uid; if it throws, the plain uid and invitecode
					// map is sent unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} 
				catch (Exception e) 
				{
				}
				String returnStr = "";
				try 
				{
					// On failure returnStr stays empty, and that empty string is still posted, so
					// the handler always gets a message.
					returnStr = HttpPostMethod.sendPost(url, params,ExchangeInvite.this);
				} 
				catch (Exception e) 
				{
				}

				Message msg = handler.obtainMessage();
				msg.what = EXCHANGE;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

}
