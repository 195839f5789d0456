package com.obderia.userinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderia.bars.R;

import java.util.List;
import java.util.Map;

/**
 * A user's skills on the profile pages (GetUserDetail's skills): name, price, online or offline
 * and the description of each skill.
 */
public class UserSkillAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;

	public UserSkillAdapter(List<Map<String, Object>> list, Context context) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_user_skill_need, parent, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.iusn_tv_name);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.iusn_tv_price);
			holder.tvWay = (TextView) convertView.findViewById(R.id.iusn_tv_way);
			holder.tvDetails = (TextView) convertView.findViewById(R.id.iusn_tv_details);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = mList.get(position);
		String payMoney = (String) map.get("PayMoney");
		String payType = (String) map.get("PayType");
		holder.tvName.setText((String) map.get("Skills"));
		holder.tvDetails.setText("技能描述：" + map.get("SelfDesc"));
		// OrderWay 1 is offline, anything else online
		holder.tvWay.setText("1".equals(map.get("OrderWay")) ? "线下交易" : "线上交易");
		// PayType 0 to 3: per order, hour, half day, day
		if ("0".equals(payType)) {
			holder.tvPrice.setText(payMoney + "元/单");
		} else if ("1".equals(payType)) {
			holder.tvPrice.setText(payMoney + "元/小时");
		} else if ("2".equals(payType)) {
			holder.tvPrice.setText(payMoney + "元/半天");
		} else if ("3".equals(payType)) {
			holder.tvPrice.setText(payMoney + "元/天");
		} else {
			holder.tvPrice.setText("");
		}
		return convertView;
	}

	private static class ViewHolder {
		private TextView tvName, tvPrice, tvWay, tvDetails;
	}
}
