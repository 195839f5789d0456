/*
 * Shows a list of time ranges, one map per row, each with a start time, an end time and an on/off
 * switch. Toggling a switch reports state 1 or 0 through the ITimeRangeSwitchListen set by
 * setIListen; a horizontal swipe of more than 200 pixels on a row reports state 2 for that row's
 * record. The owner must call setIListen before any row is touched, because both paths call the
 * listener directly.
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

/**
 * 用来显示预约所有的时间段的列表的适配器
 * 
 * 
 */
public class TimeRangeShowAdapter extends BaseAdapter {

	private int aboutType = 1;

	private LayoutInflater layoutInflater;
	/**
	 * Public so that the owner can replace the list and then call notifyDataSetChanged.
	 */
	public List<HashMap<String, Object>> aList;
	private Context mContext; // 上下文
	/**
	 * These fields belong to the adapter, not to a row, so they hold the down and up X positions
	 * of whichever row was touched last.
	 */
	private float touchDownX = 0;
	private float touchUpX = 0;

	private ITimeRangeSwitchListen iListen;

	public TimeRangeShowAdapter(Context context,
			ArrayList<HashMap<String, Object>> timeRangeList) {

		mContext = context;
		aList = timeRangeList;
		layoutInflater = LayoutInflater.from(context);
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
		return position;
	}

	public class ViewHolder {
		public TextView tvStartTime;
		public TextView tvEndTime;
		public SkillSwitch swTime;
		public RelativeLayout rlRange;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// 每次都重新创建视图，不复用convertView
		if (true) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.item_time_range_show, null);

			holder.tvStartTime = (TextView) convertView
					.findViewById(R.id.time_range_start_time);
			holder.tvEndTime = (TextView) convertView
					.findViewById(R.id.time_range_end_time);
			holder.swTime = (SkillSwitch) convertView
					.findViewById(R.id.time_range_switch);
			holder.rlRange = (RelativeLayout) convertView
					.findViewById(R.id.item_range_rl_time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 获取每一个的数据
		final HashMap<String, Object> map = aList.get(position);
		// 取时间相关的值
		final String DUserTimeId = (String) map.get("DUserTimeId");

		final String startTime = (String) map.get("StartTime");

		final String EndTime = (String) map.get("EndTime");

		final String IsOn = (String) map.get("IsOn");
		
		// Throws if IsOn is missing; any value other than "true" counts as off.
		if (IsOn.equals("true")) {
			holder.swTime.setChecked(true);
		} else {
			holder.swTime.setChecked(false);
		}
		
		// The listener is attached after the initial state is set, so setting that state cannot
		// reach it.
		holder.swTime
				.setOnCheckedChangeListener(new SkillSwitch.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(SkillSwitch switchView,
							boolean isChecked) {

						String timeState = isChecked ? "1" : "0";
						// The captured id and times belong to the row as it was bound, so a toggle
						// reports that record.
						iListen.setListenSwitch(DUserTimeId, startTime,
								EndTime, timeState);
					}
				});

		// 设置各种需要的值
		holder.tvStartTime.setText(startTime);
		holder.tvEndTime.setText(EndTime);

		holder.rlRange.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					System.out.println("onInterceptTouchEvent ACTION_DOWN");
					touchDownX = event.getX();
					break;
				case MotionEvent.ACTION_UP: {
					touchUpX = event.getX();

					// 横向滑动超过200则删除该时间段
					if (Math.abs(touchUpX - touchDownX) > 200) {

						String operType = "2";

						iListen.setListenSwitch(DUserTimeId, startTime,
								EndTime, operType);
					}
					break;
				}
				}

				// Returning true consumes every touch on the row, so the row handles its own
				// gestures.
				return true;
			}
		});

		return convertView;
	}

	public interface ITimeRangeSwitchListen {
		/**
		 * 
		 * @param recordId
		 *            记录id
		 * @param StartTime
		 *            开始时间
		 * @param endTime
		 *            结束时间
		 * @param operType
		 *            0：未使用 1：使用中 2：删除
		 * 
		 * 
		 */
		void setListenSwitch(String recordId, String StartTime, String endTime,
				String operType);
	}

	/**
	 * Must be called before the first toggle or swipe, or the callbacks throw
	 * NullPointerException.
	 */
	public void setIListen(ITimeRangeSwitchListen iListen) {
		this.iListen = iListen;
	}
}
