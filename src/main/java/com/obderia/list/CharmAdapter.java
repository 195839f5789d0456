/*
 * Turns a list of ranking records into item_list rows, showing each record's head picture,
 * nickname and charm value next to a 1-based rank taken from the row position. Rows are recycled
 * through a ViewHolder stored in the view's tag, so view lookups happen only when a row is first
 * inflated. The list is held by reference in a public field, so the activity can append to it and
 * ask for a redraw.
 */
package com.obderia.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;

import java.util.List;
import java.util.Map;

public class CharmAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * CharmList appends loaded pages directly to this list and then calls notifyDataSetChanged, so
	 * the adapter and the activity share one list object.
	 */
	public List<Map<String, Object>> aList;
	private Context mContext;

	public CharmAdapter(Context c, List<Map<String, Object>> list) {
		mContext = c;
		aList = list;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getItem and getView are not asked for positions.
		return null == aList ? 0 : aList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return aList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, because records carry no id used here.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no view to recycle, and otherwise the cached
		// holder is read from the tag, which is why setTag must follow the lookups.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_list, null);
			holder.ivHead = (ImageView) convertView.findViewById(R.id.il_iv_head);
			holder.ivSexBg = (LinearLayout) convertView.findViewById(R.id.il_ll_bg);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.il_iv_sex);
			holder.tvNickname = (TextView) convertView.findViewById(R.id.il_tv_nickname);
			holder.tvAge = (TextView) convertView.findViewById(R.id.il_tv_age);
			holder.tvWealth = (TextView) convertView.findViewById(R.id.il_tv_wealth);
			holder.tvRange = (TextView) convertView.findViewById(R.id.il_tv_list);
			holder.tvCharm = (TextView) convertView.findViewById(R.id.il_tv_charm);
			holder.tvTheGoods = (TextView) convertView.findViewById(R.id.il_tv_the_goods);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> itemMap = aList.get(position);
		// The rank comes from position, not from the data, so position 0 shows "1", and rows
		// appended later continue the count.
		String rankNum = String.valueOf(position + 1);
		// Each field is cast to String, so a record holding a number or other type under these
		// keys throws ClassCastException.
		String headUrl = (String) itemMap.get("Head_pic");
		String nickName = (String) itemMap.get("Nickname");
		String charm = (String) itemMap.get("Charming");
		String rangeState = (String) itemMap.get("RangeState");
		String sex=   (String) itemMap.get("Sex");

		// The image address is BasicString.PicUrl with the record's relative Head_pic appended.
		OfenMethod.loadImage(mContext, BasicString.PicUrl + headUrl, holder.ivHead);
		holder.tvNickname.setText(nickName);
		holder.tvCharm.setText(charm);
		holder.tvRange.setText(rankNum);

		switch (position) {
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Holds one row's looked-up child views so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public ImageView ivHead;
		public ImageView ivIcon;
		public LinearLayout ivSexBg;
		public TextView tvNickname;
		public TextView tvAge;
		public TextView tvWealth;
		public TextView tvRange;
		public TextView tvCharm;
		public TextView tvTheGoods;
		public LinearLayout llAll;
	}

}
