/*
 * Lists a fixed array of amount strings as rows, each prefixed with a yuan sign, and highlights at
 * most one row. The caller picks the row through setSelectedPosition, and getView restyles every
 * row against it, so recycled views never keep an old highlight.
 */
package com.obderia.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;

/**
 * 金额选择adapter
 */
@SuppressLint({ "ViewHolder", "UseValueOf" })
public class AmountAdapter extends BaseAdapter {
	// -1 means no row is highlighted, since list positions start at 0.
	private int selectedPosition = -1;// 选中的位置
	private LayoutInflater layoutInflater;// 视图容器
	private Context context;
	public String[] aList;// 金额列表
	

	public AmountAdapter(Context context,String[] aList) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		this.aList = aList;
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
	// 改变高亮
	public void setSelectedPosition(int position) {
		// Only stores the index; nothing is redrawn until the caller refreshes the list, for
		// example with notifyDataSetChanged.
		selectedPosition = position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ItemView itemView;
		if (convertView == null) {
			itemView = new ItemView();
			convertView = layoutInflater.inflate(R.layout.item_recharge_amount, null);
			itemView.tvYB = (TextView) convertView.findViewById(R.id.ira_tv_rmb);
			itemView.tvGold = (TextView) convertView.findViewById(R.id.ira_tv_gold);
			itemView.llContent = (LinearLayout) convertView.findViewById(R.id.ira_ll_content);
			itemView.ivCicrle = (ImageView) convertView.findViewById(R.id.ira_iv_cicrle);
			
			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}
		
       int red = context.getResources().getColor(R.color.red);
       int white = context.getResources().getColor(R.color.white);
		// 设置选中效果
       if (selectedPosition == position) {
    	   itemView.llContent.setSelected(true);
    	   itemView.llContent.setPressed(true);
    	   itemView.ivCicrle.setBackgroundResource(R.drawable.wallet_iv_cicrleed);
    	   itemView.tvYB.setTextColor(red);
		} else {
			itemView.llContent.setSelected(false);
			itemView.llContent.setPressed(false);
			itemView.ivCicrle.setBackgroundResource(R.drawable.wallet_iv_cicrle);
			itemView.tvYB.setTextColor(white);
		}
		// An amount of "50" is shown as "¥  50", with two spaces after the sign.
		itemView.tvYB.setText("¥  "+ aList[position]);
		return convertView;
	}
	
	//方便查找内容
	public class ItemView {
		public TextView tvYB, tvGold;
		public LinearLayout llContent;
		public ImageView ivCicrle;
	}
	
}
