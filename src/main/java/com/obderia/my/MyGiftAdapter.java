/*
 * Binds a list of gift records, each a map from server field names to values, to item_my_gift
 * rows. Child views are cached in a ViewHolder kept as the row's tag. Each clickable child is
 * tagged with its row position, so one MyClickListener can report both the row and the view that
 * was tapped. The go-send button is visible only while GftVariable.goSend is "1".
 */
package com.obderia.my;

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
import com.obderia.variable.GftVariable;

import java.util.List;
import java.util.Map;

public class MyGiftAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private Context mContext;
	private MyClickListener mListener;
	/**
	 * Held by reference, so changes the caller makes to this list appear after
	 * notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mList;
	
	public MyGiftAdapter(Context context, MyClickListener listener,List<Map<String, Object>> list){
		this.mContext=context;
		this.mList=list;
		this.mListener=listener;
		this.mInflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so getView is not asked to bind any.
		return  null==mList?0:mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only for a new row; recycled rows reuse the holder from their
		// tag.
		if(convertView==null){
			holder=new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_my_gift, null);
			holder.ivImg=(ImageView) convertView.findViewById(R.id.img_iv_head);
			holder.tvGiftNum=(TextView) convertView.findViewById(R.id.img_tv_gift_number);
			holder.tvName=(TextView) convertView.findViewById(R.id.img_tv_giving_people);
			holder.tvTime=(TextView) convertView.findViewById(R.id.img_tv_time);
			holder.llDelete=(LinearLayout) convertView.findViewById(R.id.img_ll_delete);
			holder.tvDelete=(TextView) convertView.findViewById(R.id.img_tv_delete);
			holder.tvGoSend=(TextView) convertView.findViewById(R.id.img_tv_go_send);
			holder.llContent=(LinearLayout) convertView.findViewById(R.id.img_ll_content);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Tags are reset on every bind because a recycled row may now show a different position.
		holder.tvDelete.setTag(position);
		holder.tvDelete.setOnClickListener(mListener);
		holder.tvGoSend.setTag(position);
		holder.tvGoSend.setOnClickListener(mListener);
		holder.llContent.setTag(position);
		holder.llContent.setOnClickListener(mListener);
		// Read on every bind, so a change to goSend takes effect when the list is redrawn.
		if(GftVariable.goSend.equals("1")){
			holder.tvGoSend.setVisibility(View.VISIBLE);
		}else{
			holder.tvGoSend.setVisibility(View.GONE);
		}
		Map<String, Object> map = mList.get(position);
		String picUrl = (String)map.get("GoodPic");
		String giftName = (String)map.get("GoodName");
		String giftNum = (String)map.get("Gift_Num");
		String givingPeople = (String)map.get("Nickname");
		// Takes characters 5 to 9, which is the MM-dd part of a value that begins yyyy-MM-dd; the
		// string needs at least ten characters.
		String time =((String)map.get("Gift_SendTime")).substring(5, 10);
		OfenMethod.loadGiftImage(mContext,BasicString.PicUrl+picUrl, holder.ivImg); 
		holder.tvGiftNum.setText("礼物："+giftName+"X"+giftNum);
		holder.tvName.setText(givingPeople);
		holder.tvTime.setText("时间："+time);
		return convertView;
	}
	public class  ViewHolder{
		public ImageView ivImg;
		public TextView tvGiftNum;
		public TextView tvName;
		public TextView tvTime;
		public LinearLayout llDelete;
		public TextView tvDelete;
		public TextView tvGoSend;
		public LinearLayout llContent;
	}
	/**
	 * Turns a plain click into myOnClick(position, view). The clicked view's tag must be the
	 * Integer set in getView, or the cast fails.
	 */
	public static abstract  class MyClickListener implements View.OnClickListener {
		public abstract void myOnClick(int position, View v);
	
		@Override
		public void onClick(View v) {
			myOnClick((Integer) v.getTag(), v);
		}
	
	}
}
