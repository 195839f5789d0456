/*
 * List adapter over a list of maps, one row per map, inflating item_chatter_boxs and caching its
 * child views in a ViewHolder stored as the row's tag so recycled rows skip the lookups. It also
 * keeps one boolean per item in an array sized when the adapter is constructed.
 */
package com.obderia.bars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.method.RoundImageView;

import java.util.List;
import java.util.Map;

public class CBAdapter extends BaseAdapter {
	private Context context;
	public List<Map<String, Object>> aList;
	private LayoutInflater layoutInflater;
	/**
	 * Sized from getCount() at construction and never resized, so valid indices run only from 0 to
	 * the original item count minus one, even if aList later grows.
	 */
	private boolean[] hasChecked;

	public CBAdapter(Context context, List<Map<String, Object>> aList) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		this.aList = aList;
		hasChecked = new boolean[getCount()];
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
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available: inflate and look up the children
		// once and store the holder in the tag; otherwise reuse the holder saved on that first
		// pass.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with a null parent means the root's layout parameters from the XML are not
			// applied.
			convertView = layoutInflater.inflate(R.layout.item_chatter_boxs,
					null);
			viewHolder.imgHead_pic = (RoundImageView) convertView
					.findViewById(R.id.icb_iv_head);
			viewHolder.tvAge = (TextView) convertView
					.findViewById(R.id.icb_tv_age);
			viewHolder.tvNickname = (TextView) convertView
					.findViewById(R.id.icb_tv_nickname);
			viewHolder.tvSex = (TextView) convertView
					.findViewById(R.id.icb_tv_sex);
			viewHolder.llSexBg = (LinearLayout) convertView
					.findViewById(R.id.icb_ll_sex_bg);
			viewHolder.ivSexBg = (ImageView) convertView
					.findViewById(R.id.icb_iv_sex);
			viewHolder.tvCharm = (TextView) convertView
					.findViewById(R.id.icb_tv_charm);
			viewHolder.tvWealth = (TextView) convertView
					.findViewById(R.id.icb_tv_wealth);
			viewHolder.tvLeave = (TextView) convertView
					.findViewById(R.id.icb_tv_members);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.icb_tv_time);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> aMap = aList.get(position);

		return convertView;
	}

	public final class ViewHolder {
		public LinearLayout llSexBg;// 性别背景
		public TextView tvTime;// 计时
		
		public RoundImageView imgHead_pic;// 头像
		public TextView tvDistance;// 距离
		
		public TextView tvNickname;// 用户昵称
		
		public ImageView ivSexBg;// 性别
		
		
		public TextView tvSex;// 性别文字

		public TextView tvAge;// 年龄
		public TextView tvCharm;// 魅力值
		public TextView tvWealth;// 财富值
		public TextView tvLeave;
		
	}

	public interface MyCallback {
		void click(View v);
	}
}
