/*
 * Adapter that draws one row per bank card map, showing its type, number and an on/off switch, and
 * reports user actions to an ITimeRangeSwitchListen. Toggling the switch reports operType "0", and
 * a horizontal swipe over the row area reports "2". Each report carries the card's DUserBanksId
 * and row position. The callback must be set through setIListen before rows are touched, because
 * both listeners call it without checking.
 */
package com.obderia.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.needandskills.SkillSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BankAdapter extends BaseAdapter {

	// 定义Context
	private Context mContext;

	// 定义整型变量
	private int aboutType = 1;
	/**
	 * Touch X at press and at release, shared by all rows; a swipe compares them when the finger
	 * lifts.
	 */
	private float touchDownX = 0f, touchUpX = 0f;
	/**
	 * Row whose switch is shown checked; -1 marks none.
	 */
	private int selectedPosition = -1;

	// 定义LayoutInflater
	private LayoutInflater layoutInflater;

	/**
	 * Public and holding the list passed to the constructor, so callers may edit or replace it
	 * before calling notifyDataSetChanged.
	 */
	public List<HashMap<String, Object>> aList;

	public interface ITimeRangeSwitchListen {
		/**
		 * operType 0: 点击开关操作 1：上下移动操作 2：删除操作
		 */
		public void setListenSwitch(String DUserBanksId, String operType,
				int position);
	}

	private ITimeRangeSwitchListen iListen;

	public BankAdapter(Context context, ArrayList<HashMap<String, Object>> objects) {
		super();
		this.mContext = context;
		this.aList = objects;
		layoutInflater = LayoutInflater.from(mContext);

	}

	@Override
	public int getCount() {
		return aList.size();
	}

	@Override
	public Object getItem(int position) {
		return aList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change whenever rows are inserted or removed.
		return position;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BankAdapter.ViewHolder holder = null;
		HashMap<String, Object> map;
		// 每次都重新创建行视图，不复用convertView
		if (true) {
			holder = new ViewHolder();
			// Inflating with a null parent means the inflater does not apply the layout parameters
			// of the row's XML root.
			convertView = layoutInflater.inflate(R.layout.item_bank_list, null);
			holder.tvBankName = (TextView) convertView
					.findViewById(R.id.ibl_tv_bankname);
			holder.tvBankNo = (TextView) convertView
					.findViewById(R.id.ibl_tv_bankno);
			holder.swBank = (SkillSwitch) convertView.findViewById(R.id.ibl_switch);
			holder.rlRange = (RelativeLayout) convertView
					.findViewById(R.id.ibl_rl_range);
			convertView.setTag(holder);
		} else {
			holder = (BankAdapter.ViewHolder) convertView.getTag();
		}
		map = aList.get(position);

		// 取出当前行的银行卡信息
		final String DUserBanksId = (String)map.get("DUserBanksId");
		final String bankName = (String)map.get("BankType");

		final String bankNO = (String)map.get("BankNo");
		// Each field is cast to String, and IsOn must be present; the switch is checked for the
		// exact text "true".
		final String isOn = (String)map.get("IsOn");

		if (isOn.equals("true")) {
			holder.swBank.setChecked(true);
		} else {
			holder.swBank.setChecked(false);
		}

		if (selectedPosition == position) {
			holder.swBank.setChecked(true);
		} else {
			holder.swBank.setChecked(false);
		}

		holder.swBank
				.setOnCheckedChangeListener(new SkillSwitch.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(SkillSwitch view, boolean ischeck) {
						/**
						 * operType 0: 点击开关操作 1：上下移动操作 2：删除操作
						 */
						String str = "0";

						// Fires for any change of the switch and reports it as operType "0" with
						// this row's id and position.
						iListen.setListenSwitch(DUserBanksId, str, position);

					}
				});
		holder.tvBankName.setText(bankName);
		holder.tvBankNo.setText(bankNO);
		holder.rlRange.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					System.out.println("onInterceptTouchEvent ACTION_DOWN");
					touchDownX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					touchUpX = event.getX();
					// The threshold is 200 in the view's X units. For example, a press at 50 and a
					// release at 300 differ by 250 and report a delete (operType "2"), while 50 to
					// 200 reports nothing.
					if (Math.abs(touchUpX - touchDownX) > 200) {
						// 检测到左右移动
						/**
						 * operType 0: 点击开关操作 1：上下移动操作 2：删除操作
						 */
						String str = "2";

						iListen.setListenSwitch(DUserBanksId, str, position);

					}

					break;

				}
				// Returning true consumes every touch on the row area, so later events of the
				// gesture keep coming to this listener.
				return true;
			}
		});
		return convertView;
	}

	// 设置监听事件
	public void setIListen(BankAdapter.ITimeRangeSwitchListen iListen) {
		this.iListen = iListen;
	}

	/**
	 * Holds the row's views and is stored as the row's tag.
	 */
	public class ViewHolder {

		public RelativeLayout rlRange;

		public TextView tvBankName;

		public TextView tvBankNo;

		public SkillSwitch swBank;

	}
}
