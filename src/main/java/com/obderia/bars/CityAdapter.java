/*
 * Adapts an array of city names to a list, one item_city row per entry showing the name, with the
 * array index doubling as item id.
 */
package com.obderia.bars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class CityAdapter extends BaseAdapter {
	public String[] aList ;
	private LayoutInflater layoutInflater;
	private Context context;
	public CityAdapter(Context context, String[] aList) {
		this.context = context;
		this.aList = aList;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		// Reads the array length on every call, so the array must not be null while the adapter is
		// attached.
		return aList.length;
	}
	@Override
	public Object getItem(int position) {// 显示第几个item
		return aList[position];
	}
	@Override
	public long getItemId(int arg0) {// 显示item的id
		// The position itself is the id, so ids match entries only while the array order stays
		// unchanged.
		return arg0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		// 每次都重新加载布局，不复用convertView
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_city, null);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.ic_tv_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvName.setText(aList[position]);
		return convertView;
	}
	public class ViewHolder {
		public TextView tvName;
	}
	
}
