/*
 * Base adapter for the profile lists of maps. It counts and returns the entries of mList, inflates
 * item_user_skill_need rows, caches their four TextViews in a ViewHolder and leaves the filling to
 * show. Subclasses only decide which map keys go into which view.
 */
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
 * Base of the lists of a user's skills and needs on the profile pages (item_user_skill_need rows);
 * the subclass fills each row.
 */
public abstract class UserSkillNeedAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The list is public and used directly; it must not be null, since getCount calls size on it.
	 */
	public List<Map<String, Object>> mList;

	public UserSkillNeedAdapter(List<Map<String, Object>> list, Context context) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	/** Shows one skill or need in its row. */
	protected abstract void show(ViewHolder holder, Map<String, Object> map);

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
		// Inflation and lookups happen only for a fresh row; a recycled row carries its holder in
		// the tag.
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
		// show runs on every bind, so it must set every view it uses, or a recycled row keeps the
		// previous entry's text.
		show(holder, mList.get(position));
		return convertView;
	}

	/**
	 * Protected so that subclasses' show can reach the row's views.
	 */
	protected static class ViewHolder {
		protected TextView tvName, tvPrice, tvWay, tvDetails;
	}
}
