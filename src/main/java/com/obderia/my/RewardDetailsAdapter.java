/*
 * Binds reward records to item_reward_details rows, one map per row, each showing a shortened
 * time, a trimmed remark and the reward amount. aList is kept by reference, so a caller's changes
 * to that list appear once the list view redraws.
 */
package com.obderia.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;

import java.util.List;
import java.util.Map;

public class RewardDetailsAdapter extends BaseAdapter {
	/**
	 * Each map needs String values under HappenTime, Remarks and MoneyPayOrConsume, because
	 * getView casts all three without checking for null.
	 */
	public List<Map<String, Object>> aList;

	private LayoutInflater mInflater;

	private Context mContext;

	public class ViewHolder {
		public TextView tvDate;
		public TextView tvContent;
		public TextView tvMoney;
		public LinearLayout llAll;
	}

	public RewardDetailsAdapter(Context context, List<Map<String, Object>> list) {
		aList = list;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return aList.size();
	}

	public Object getItem(int position) {
		return aList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// 每次都重新创建视图，不复用convertView
		if (true) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_reward_details, null);
			holder.llAll = (LinearLayout) convertView
					.findViewById(R.id.ird_ll_all);
			holder.tvDate = (TextView) convertView.findViewById(R.id.ird_tv_date);
			holder.tvContent = (TextView) convertView.findViewById(R.id.ird_tv_content);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.ird_tv_money);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = aList.get(position);
		// The time value must have at least 10 characters or the substring below throws; a
		// 19-character value shows only its first 10.
		String date = (String) map.get("HappenTime");
		String content = (String) map.get("Remarks");
		String money = (String) map.get("MoneyPayOrConsume");
		// 时间:取出前10位
		holder.tvDate.setText(date.substring(0, 10));
		// 内容:长度超过6时去掉末尾6个字符
		if (content.length() > 6) {
			// For example, a 9-character remark shows its first 3 characters.
			holder.tvContent.setText(content.substring(0, content.length() - 6));
		} else {
			holder.tvContent.setText(content);
		}

		// The amount string is shown between a fixed prefix and suffix, unchanged.
		holder.tvMoney.setText("奖励" + money + "元");
		return convertView;
	}

}
