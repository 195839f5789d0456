/*
 * Shows a list of SortModel contacts, with a letter header above the first entry of each group,
 * plus the contact's head image, sex badge, nickname, age and signature. The right-hand action
 * label is chosen from the global BasicString.isFriend mode, not from the entry. The action area
 * and the user info area share one MyClickListener and carry their row position as a tag, so the
 * listener turns any click into a position. updateListView swaps in a new list and refreshes.
 */
package com.obderia.my;

import android.app.Activity;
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
import com.obderia.method.RoundImageView;
import com.obderia.method.SwipeLayout;
import com.obderia.sort.SortModel;

import java.util.List;

public class AttentionAdapter extends BaseAdapter{
	private List<SortModel> list = null;
	private LayoutInflater layoutInflater;
	private Context context;
	private MyClickListener mListener;
	private Activity activity;
	
	public AttentionAdapter(Context context,MyClickListener mListener, List<SortModel> list,Activity activity) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.list = list;
		this.mListener = mListener;
		this.activity = activity;
	}
	
	/**
	 * Replaces the list reference rather than copying it, then tells the list view to redraw.
	 */
	public void updateListView(List<SortModel> list){
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_address_book, null);
			viewHolder.imgHead_pic = (RoundImageView) convertView.findViewById(R.id.iab_iv_head);
			viewHolder.ivSexBg = (ImageView) convertView.findViewById(R.id.iab_iv_sex);
			viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.iab_tv_catalog);
			viewHolder.tvNickname = (TextView) convertView.findViewById(R.id.iab_tv_nickname);
			viewHolder.tvAge = (TextView) convertView.findViewById(R.id.iab_tv_age);
			viewHolder.tvTalkContent = (TextView) convertView.findViewById(R.id.iab_tv_signture);
			viewHolder.tvRight = (TextView) convertView.findViewById(R.id.iab_tv_right);
			viewHolder.tvSex = (TextView) convertView.findViewById(R.id.iab_tv_sex);
			viewHolder.llSexBg = (LinearLayout) convertView.findViewById(R.id.iab_ll_sex_bg);
			viewHolder.llDelete = (LinearLayout) convertView.findViewById(R.id.iab_ll_delete);
			viewHolder.llContent = (LinearLayout) convertView.findViewById(R.id.iab_ll_content);
			viewHolder.llUserInform = (LinearLayout) convertView.findViewById(R.id.firend_ll_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		SortModel mContent = list.get(position);
		// The header shows only on the first row of a group. With sort letters A, A, B, row 1 has
		// section 'A', whose first row is 0, so its header is hidden; row 2 is the first 'B' and
		// shows "B".
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		//我关注的人
		if (BasicString.isFriend.equals("0")) {
			viewHolder.tvRight.setText("取消关注");
			//关注我的人
		}else if (BasicString.isFriend.equals("1")) {
			viewHolder.tvRight.setText("删除");
			//好友
		}else if (BasicString.isFriend.equals("2")) {
			viewHolder.tvRight.setText("添加好友");
		}
		
		// 为右侧按钮添加点击事件
		viewHolder.llDelete.setOnClickListener(mListener);
		viewHolder.llDelete.setTag(position);
		
		//根据性别改变显示（背景颜色）
		if (list.get(position).getSex().equals("0")) {
			viewHolder.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_female);
			viewHolder.llSexBg.setBackgroundResource(R.drawable.nearby_iv_red_bg);
		} else {
			viewHolder.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_male);
			viewHolder.llSexBg.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
		}
		// The image address is the shared PicUrl prefix followed by the entry's head value.
		OfenMethod.loadHeadImage(context, BasicString.PicUrl + list.get(position).getHead(), viewHolder.imgHead_pic);
		viewHolder.tvNickname.setText(list.get(position).getName());
		viewHolder.tvAge.setText(list.get(position).getAge());
		viewHolder.tvTalkContent.setText(list.get(position).getSignture());
		
		// 将点击事件的监听传递出去
		viewHolder.llUserInform.setOnClickListener(mListener);
		// 为每一个item设置对应的tag（否则tag都是一样的）
		viewHolder.llUserInform.setTag(position);
		return convertView;
	}
	// 条目点击回调，tag为对应位置
	public abstract static class MyClickListener implements View.OnClickListener {
		/**
		 * Casts the tag to Integer, so every view using this listener needs an Integer tag, as
		 * getView sets.
		 */
		public void onClick(View v) {
			myOnClick((Integer) v.getTag(), v);
		}
		public abstract void myOnClick(int position, View v);
	}
	public final class ViewHolder {
		public RoundImageView imgHead_pic;
		public LinearLayout llSexBg, llDelete, llContent, llUserInform;
		public TextView tvNickname, tvAge, tvSex;
		public TextView tvTalkContent;
		private ImageView ivSexBg;
		TextView tvLetter;
		public TextView tvRight;
		public SwipeLayout slConetnt;
	}
	public int getSectionForPosition(int position) {
		// Returns the char code of the first sort letter; for example, 'B' gives 66.
		return list.get(position).getSortLetters().charAt(0);
	}
	public int getPositionForSection(int section) {
		// Scans linearly for the first row whose upper-cased first sort letter equals the section,
		// and returns -1 when none matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	private String getAlpha(String str) {
		// Needs at least one non-space char. " bob" gives "B", while "1x" gives "#", since only A
		// to Z count as letters.
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}
	public Object[] getSections() {
		return null;
	}	
}
