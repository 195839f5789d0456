/*
 * Turns a list of string maps into ListView rows, one row per map. The count, item and id methods
 * read the list passed to the constructor, which is kept by reference. getView inflates a row only
 * when no recycled view is offered and caches the row's child views in a holder stored as the
 * view's tag. On every call it sets just the nickname text from the map at that position.
 */
package com.obderia.SpeedDating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.method.RoundImageView;

import java.util.List;
import java.util.Map;

/**
 * 订单
 *
 */
public class OrderAdapter extends BaseAdapter{

	private	Context context;
	public List<Map<String, String>> aList;
	private LayoutInflater layoutInflater;
	
	public OrderAdapter (Context c,List<Map<String, String>> list){
		context=c;
		layoutInflater=LayoutInflater.from(c);
		aList=list;
	}
	
	@Override
	public int getCount() {
		return aList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return aList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The id is the position itself, so row 3 has id 3.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder vHolder = null;
		// A recycled view always carries a holder in its tag, because a holder is set on every
		// inflated view below. That is why the else branch can cast it.
		if (convertView==null) {
			vHolder=new viewHolder();
		   convertView= layoutInflater.inflate(R.layout.item_order, null);
		   vHolder.ivHead=(RoundImageView) convertView.findViewById(R.id.io_iv_head);
		   vHolder.tvNickName=(TextView) convertView.findViewById(R.id.io_tv_nickname);
		   vHolder.tvAge=(TextView) convertView.findViewById(R.id.io_tv_age);
		   vHolder.tvPriase=(TextView) convertView.findViewById(R.id.io_tv_priase);
		   vHolder.tvWealth=(TextView) convertView.findViewById(R.id.io_tv_wealth);
		   vHolder.tvLeave=(TextView) convertView.findViewById(R.id.io_tv_leave);
		   vHolder.tvChat=(TextView) convertView.findViewById(R.id.io_tv_chat);
		   convertView.setTag(vHolder);
		}
		else {
			vHolder=(viewHolder) convertView.getTag();
		}
		Map<String, String> aMap=aList.get(position);
		// A map without a "nickName" key passes null here. The other holder views are not rebound,
		// so they keep what they showed before.
		vHolder.tvNickName.setText(aMap.get("nickName"));
		return convertView;
	}

	
	 /**
	  * Holds a row's child views so they are looked up once per inflated row rather than on every
	  * bind.
	  */
	 public class viewHolder{
		public RoundImageView ivHead; 
		public TextView tvNickName;
		public TextView tvAge;
		public TextView tvPriase;
		public TextView tvWealth;
		public TextView tvLeave;
		public TextView tvChat;
	}
}
