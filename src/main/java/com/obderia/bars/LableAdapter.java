/*
 * Grid adapter over a fixed array of label strings that highlights at most one label. The index
 * stored by setSelectedPosition gets the alternate background and green text, and all others get
 * the normal background and white text. Views are recycled through a ViewHolder kept in each row's
 * tag.
 */
package com.obderia.bars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class LableAdapter extends BaseAdapter {

	private Context context;
	public String[] aList;
	private LayoutInflater layoutInflater;
	/**
	 * -1 matches no position, so no label is highlighted until a caller sets an index.
	 */
	private int selectedPosition = -1;
	private boolean[] isChice;
	public ArrayList<String> chooseList = new ArrayList<String>();

	public LableAdapter(Context ct, String[] list) {
		context = ct;
		aList = list;
		layoutInflater = LayoutInflater.from(context);
		isChice = new boolean[aList.length];
		for (int i = 0; i < aList.length; i++) {
			isChice[i] = false;
		}
	}

	@Override
	public int getCount() {
		return aList.length;
	}

	@Override
	public Object getItem(int position) {
		return aList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only stores the index. Rows change when getView next runs for them.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// 初始化holder
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_gv, null);
			holder.tvLable = (TextView) convertView
					.findViewById(R.id.ig_tv_lable);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int green = context.getResources().getColor(R.color.green);
		int white = context.getResources().getColor(R.color.white);
		// Setting a listener makes the label clickable, so taps on the text are taken by this
		// empty handler.
		holder.tvLable.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// Both branches set every state, because a recycled view may still carry another row's
		// look.
		if (selectedPosition == position) {
			holder.tvLable.setSelected(true);
			holder.tvLable.setPressed(true);
			holder.tvLable
					.setBackgroundResource(R.drawable.corner_add_lable_bg2);
			holder.tvLable.setTextColor(green);
		} else {
			holder.tvLable.setSelected(false);
			holder.tvLable.setPressed(false);
			holder.tvLable
					.setBackgroundResource(R.drawable.corner_add_lable_bg);
			holder.tvLable.setTextColor(white);
		}
		holder.tvLable.setText(aList[position]);
		return convertView;
	}


	public class ViewHolder {
		// 显示文字
		public TextView tvLable;

	}
}
