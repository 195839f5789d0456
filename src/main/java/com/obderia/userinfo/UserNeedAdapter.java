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
 * A user's needs on the profile pages (GetUserDetail's needs): project, online or offline and the
 * description of each need.
 */
public class UserNeedAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;

	public UserNeedAdapter(List<Map<String, Object>> list, Context context) {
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
		holder.tvName.setText((String) map.get("Needs"));
		holder.tvDetails.setText("需求描述：" + map.get("SelfNeeds"));
		// OrderWay 1 is offline, anything else online
		holder.tvWay.setText("1".equals(map.get("OrderWay")) ? "线下需求" : "线上需求");
		// a need carries no price of its own
		holder.tvPrice.setVisibility(View.GONE);
		return convertView;
	}

	private static class ViewHolder {
		private TextView tvName, tvPrice, tvWay, tvDetails;
	}
}
