/*
 * Shows a list of fifteen sample rows and handles two taps: the back layout calls backActivity and
 * the other layout opens SDSuccess. The overridden findViewById sets the layout, binds the views
 * and fills the shared list through getData. Only after that does it hand the list to an
 * OrderAdapter.
 */
package com.obderia.SpeedDating;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单
 *
 */
public class Order extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack;
	private LinearLayout llNews;
	private Button btFind;
	private ListView lv;
	private OrderAdapter adapter;
	/**
	 * The adapter keeps this same list object, so the rows added here are the rows it shows.
	 */
	private List<Map<String, String>> list =new ArrayList<Map<String,String>>();

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		}
	};

	@Override
	protected void findViewById() {
		setContentView(R.layout.order);
		llBack = (LinearLayout) findViewById(R.id.order_ll_back);
		llNews = (LinearLayout) findViewById(R.id.order_ll_new);
		btFind = (Button) findViewById(R.id.order_bt_find);
		llBack.setOnClickListener(this);
		llNews.setOnClickListener(this);
		lv=(ListView) findViewById(R.id.order_lv);
		// Runs before the adapter is built, so the adapter's first count is 15.
		getData();
		adapter=new OrderAdapter(this, list);
		lv.setAdapter(adapter);
	}

	/**
	 * Appends maps with nicknames "monika0" through "monika14" and never clears the list, so a
	 * second call would give 30 rows.
	 */
	private void getData(){
		for (int i = 0; i <15; i++) {
			// a separate map per row, so each row keeps its own nickname
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("nickName", "monika"+i);
			list.add(params);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_ll_back:
			backActivity();
			break;
		case R.id.order_ll_new:
			openActivity(SDSuccess.class);
			break;

		default:
			break;
		}

	}
}
