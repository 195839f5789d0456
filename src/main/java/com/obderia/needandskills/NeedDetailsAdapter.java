/*
 * Renders each responder of a need as a list row. getView inflates item_need_details only for a
 * new view, caches its children in viewHolder and fills them from the row's map: avatar, nickname,
 * response time, verified badge, price and distance. The clickable layouts in a row share one
 * MyClickListener and carry the row position as their tag, which MyClickListener.onClick turns
 * back into the position passed to myOnClick. mList is public so the activity can replace it
 * before calling notifyDataSetChanged.
 */
package com.obderia.needandskills;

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
import com.obderia.variable.GftVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeedDetailsAdapter extends BaseAdapter{

	/**
	 * Read by getCount, getView and the activity's row click handler; the activity replaces it
	 * directly.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInlayout;
	private Context mContent;
	private MyClickListener mListener;

	public NeedDetailsAdapter(Context mContent, List<Map<String, Object>> mList,MyClickListener mListener) {
		super();
		this.mContent = mContent;
		this.mList = mList;
		this.mListener=mListener;
		mInlayout = LayoutInflater.from(mContent);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		// Inflates only when there is no recycled view; otherwise it reuses the holder stored as
		// the view's tag.
		if (convertView == null) {
			holder = new viewHolder();
			convertView = mInlayout.inflate(R.layout.item_need_details, null);
			holder.ivPic = (RoundImageView) convertView
					.findViewById(R.id.ind_iv_head);
			holder.ivFouces = (ImageView) convertView
					.findViewById(R.id.ind_iv_fouces);
			holder.ivIsReal = (ImageView) convertView
					.findViewById(R.id.ind_iv_real);
			holder.tvFoucesNum = (TextView) convertView
					.findViewById(R.id.ind_tv_fouces_number);
			holder.tvNikeName = (TextView) convertView
					.findViewById(R.id.ind_tv_nickname);
			holder.tvAge = (TextView) convertView.findViewById(R.id.ind_tv_age_star);
			holder.tvRemarks = (TextView) convertView
					.findViewById(R.id.ind_tv_remarks);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.ind_tv_price);
			holder.tvDistance = (TextView) convertView
					.findViewById(R.id.ind_tv_distance);
			holder.tvInviteTime = (TextView) convertView
					.findViewById(R.id.ind_tv_time);
			holder.llInfo=(LinearLayout) convertView.findViewById(R.id.ind_ll_info);
			holder.llFouces=(LinearLayout) convertView.findViewById(R.id.ind_ll_fouces);
			holder.llChat=(LinearLayout) convertView.findViewById(R.id.ind_ll_chat);
			holder.llAbout=(LinearLayout) convertView.findViewById(R.id.ind_ll_about_me);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		// Listeners and position tags are set again on every call, because a recycled view may
		// have shown another position.
		holder.llInfo.setOnClickListener(mListener);
		holder.llInfo.setTag(position);
		
		holder.llFouces.setOnClickListener(mListener);
		holder.llFouces.setTag(position);
		
		holder.llChat.setOnClickListener(mListener);
		holder.llChat.setTag(position); 
		
		holder.llAbout.setOnClickListener(mListener);
		holder.llAbout.setTag(position);
		
		Map<String, Object> map = mList.get(position);
		String head = (String) map.get("Head_pic");
		String Nickname = (String) map.get("Nickname");
		String GrabTime = (String) map.get("GrabTime");
		String IsIdentified = (String) map.get("IsIdentified");
		String sex=(String) map.get("Sex");
		String Star=(String) map.get("Star");
		String lat=(String) map.get("Current_lat");
		String lng=(String) map.get("Current_lng");
		String UserTalkContent=(String) map.get("UserTalkContent");
		Object skillList=map.get("Skills");
		// Skills, when present, must be a map. OrderWay "1" gives the offline label and any other
		// value the online label, and payType picks the unit as in NeedDetails. A cast or null
		// failure is printed and leaves tvPrice unchanged.
		if(skillList!=null){
			try {
				HashMap<String ,Object> skillMap=(HashMap<String, Object>) skillList;
				String payMoney=(String)skillMap.get("PayMoney");
				String payType=(String)skillMap.get("PayType");
				String way="";
				if(((String) skillMap.get("OrderWay")).equals("1")){
					way="线下交易：";
				}else{
					way="线上交易：";
				}
				if (payType.equals("0")) {
					holder.tvPrice.setText(way+payMoney+"元/单");
				} else if (payType.equals("1")) {
					holder.tvPrice.setText(way+payMoney+"元/小时");
				} else if (payType.equals("2")) {
					holder.tvPrice.setText(way+payMoney+"元/半天");
				} else if (payType.equals("3")) {
					holder.tvPrice.setText(way+payMoney+"元/天");
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		OfenMethod.loadHeadImage(mContent,BasicString.PicUrl+head, holder.ivPic);
		holder.tvNikeName.setText(Nickname);
		// "yyyy-MM-ddTHH:mm:ss" becomes "yy-MM-dd HH:mm": the T turns into a space, the first two
		// year digits are dropped and the last three characters (":ss") are cut.
		holder.tvInviteTime.setText(GrabTime.replace("T", " ").subSequence(2,
				GrabTime.length() - 3));
		
		// Only the value "2" shows the verified icon; any other value hides it, which also clears
		// it on recycled views.
		if (IsIdentified.equals("2")) {
			holder.ivIsReal.setVisibility(View.VISIBLE);
		} else {
			holder.ivIsReal.setVisibility(View.GONE);
		}
		holder.tvAge.setText(Star);
		holder.tvRemarks.setText(UserTalkContent);		
		// A stored coordinate of 0 is treated as no location and shows the unknown label.
		// Otherwise the row's lat/lng strings are parsed, and any minus sign is removed from the
		// formatted distance.
		if(GftVariable.lat!=0&&GftVariable.lng!=0){
			double distance=OfenMethod.gps2km(GftVariable.lat, GftVariable.lng, Double.parseDouble(lat), Double.parseDouble(lng));
			holder.tvDistance.setText(String.valueOf(distance).replace("-", "")+"km");
				
		}else{
			holder.tvDistance.setText("未知");
		}
			
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated view; tvIsLine is never
	 * assigned.
	 */
	public class viewHolder {
		public RoundImageView ivPic;
		public ImageView ivIsReal, ivFouces;
		public TextView tvNikeName, tvIsLine, tvFoucesNum, tvAge, tvRemarks,
				tvPrice, tvDistance, tvInviteTime;
		public LinearLayout llInfo,llFouces,llChat,llAbout;
	}
	
	/**
	 * Turns View.OnClickListener into a position-aware callback. Every view it is set on must
	 * carry an Integer tag, as getView sets, or the cast in onClick fails.
	 */
	public static abstract class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			myOnClick((Integer)v.getTag(),v);
		}

		public abstract void myOnClick(int position,View v);
	}
}
