/*
 * Binds each need map in mList to a newly inflated item_need_order row, and sends taps on the
 * row's four clickable areas to one MyClickListener. getView tags each area with its row position,
 * and MyClickListener.onClick reads that tag back as an Integer before calling myOnClick, so the
 * caller can look up the row in mList. mList is public; NeedOrder replaces or appends to it and
 * then calls notifyDataSetChanged.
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

import java.util.List;
import java.util.Map;

public class NeedOrderAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Callers reassign or append to this list directly, so getCount and getView always read its
	 * current contents.
	 */
	public List<Map<String,Object>> mList;
	private LayoutInflater mInfalater;
	private NeedOrderAdapter.MyClickListener mListener;

	public NeedOrderAdapter(Context context, List<Map<String, Object>> list,NeedOrderAdapter.MyClickListener listener ) {
		mContext = context;
		mList = list;
		mListener = listener;
		mInfalater = LayoutInflater.from(mContext);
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
		// The row id is just the position, so ids are not stable when rows are replaced.
		return position;
	}

	public abstract static class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag must be the Integer that getView set; a view without one makes this cast
			// fail.
			myOnClick((Integer) v.getTag(), v);
		}

		public abstract void myOnClick(int position, View v);
	}

	@Override
	public View getView(int position, View contenView, ViewGroup parent) {
		ViewHolder holder = null;
		// holder is always null here, so every row inflates a new view
		if (null == holder) {
			holder = new ViewHolder();
			contenView = mInfalater.inflate(R.layout.item_need_order, null);
			holder.ivHead = (RoundImageView) contenView.findViewById(R.id.ino_iv_head);
			holder.ivFouces = (ImageView) contenView.findViewById(R.id.ino_iv_fouces);
			holder.ivReal = (ImageView) contenView.findViewById(R.id.ino_iv_real);
			holder.tvNickName = (TextView) contenView.findViewById(R.id.ino_tv_nickname);
			holder.tvNeedName = (TextView) contenView.findViewById(R.id.ino_tv_skills);
			holder.tvAge = (TextView) contenView.findViewById(R.id.ino_tv_age_star);
			holder.tvDetails = (TextView) contenView.findViewById(R.id.ino_tv_need_info);
			holder.tvIsline = (TextView) contenView.findViewById(R.id.ino_tv_online);
			holder.tvPrice = (TextView) contenView.findViewById(R.id.ino_tv_price);
			holder.tvFoucesNumber = (TextView) contenView.findViewById(R.id.ino_tv_fouces_number);
			holder.tvSigntrue = (TextView) contenView.findViewById(R.id.ino_tv_signture);
			holder.tvDistance = (TextView) contenView.findViewById(R.id.ino_tv_distance);
			holder.llChat = (LinearLayout) contenView.findViewById(R.id.ino_ll_chat);
			holder.llOrder = (LinearLayout) contenView.findViewById(R.id.ino_ll_order);
			holder.llFouces = (LinearLayout) contenView.findViewById(R.id.ino_ll_fouces);
			holder.llInfo = (LinearLayout) contenView.findViewById(R.id.ino_ll_info);
			contenView.setTag(holder);
		} else {
			holder = (ViewHolder) contenView.getTag();
		}
		// Tags are written on every bind so each area carries its current row index.
		holder.llChat.setTag(position);
		holder.llChat.setOnClickListener(mListener);
		holder.llOrder.setTag(position);
		holder.llOrder.setOnClickListener(mListener);
		holder.llFouces.setTag(position);
		holder.llFouces.setOnClickListener(mListener);
		holder.llInfo.setTag(position);
		holder.llInfo.setOnClickListener(mListener);
		// Every value read below is cast to String, so the server must send these fields as
		// strings.
		Map<String, Object> map = mList.get(position);
		String headPic = (String) map.get("Head_pic");
		String nickName  = (String) map.get("Nickname");
		String IsIdentified = (String) map.get("IsIdentified");
		String star = (String) map.get("Star");
		String needName = (String) map.get("Needs");
		String details = (String) map.get("SelfNeeds");
		String money = (String) map.get("PayMoney");
		String moneyType = (String) map.get("PayType");
		String isLine = (String) map.get("OrderWay");
		String signtrue = (String) map.get("UserTalkContent");
		String lat = (String) map.get("Lat");
		String lng = (String) map.get("Lng");
		OfenMethod.loadHeadImage(mContext, BasicString.PicUrl + headPic, holder.ivHead);
		holder.tvNickName.setText(nickName);
		holder.tvNeedName.setText(needName);
		holder.tvDetails.setText(details);
		// OrderWay, PayType and IsIdentified must be present; a null here throws out of getView.
		// OrderWay "1" shows the offline label, and any other value shows the online label.
		if (isLine.equals("1")) {
			holder.tvIsline.setText("线下需求");
		}else {
			holder.tvIsline.setText("线上需求");
		}
		// PayType picks the unit: for example "0" with PayMoney "25" shows 25 per order, while
		// "1"/"2"/"3" mean per hour, half day and day. Any other code leaves the price text as
		// inflated.
		if (moneyType.equals("0")) {
			holder.tvPrice.setText(money+"元/单");
		} else if(moneyType.equals("1")){
			holder.tvPrice.setText(money+"元/小时");
		}else if(moneyType.equals("2")){
			holder.tvPrice.setText(money+"元/半天");
		}else if(moneyType.equals("3")){
			holder.tvPrice.setText(money+"元/天");
		}
		holder.tvAge.setText(star);
		holder.tvSigntrue.setText(signtrue);
		if (IsIdentified.equals("2")) {
			holder.ivReal.setVisibility(View.VISIBLE);
		}else {
			holder.ivReal.setVisibility(View.GONE);
		}
		// A null or non-numeric Lat/Lng makes parseDouble throw, and the catch leaves the distance
		// text as the layout default.
		try{
			// A zero device latitude or longitude is treated as an unknown location, and the
			// distance shows the unknown label.
			if (GftVariable.lat != 0 && GftVariable.lng != 0) {
				double d = OfenMethod.gps2km(GftVariable.lat,GftVariable.lng, Double.parseDouble(lat), Double.parseDouble(lng));
				// Strips a minus sign from the result, so a value of -3.2 is shown as "3.2km".
				holder.tvDistance.setText((d + "km").replace("-", ""));
			} else {
				holder.tvDistance.setText("未知");
			}
		}catch (Exception e) {
		}
		return contenView;
	}

	/**
	 * Holds the looked-up child views of one row; getView stores it as the row's tag.
	 */
	public class ViewHolder {
		public RoundImageView ivHead;
		public ImageView ivFouces;
		public ImageView ivReal;
		public TextView tvNickName;
		public TextView tvNeedName;
		public TextView tvAge;
		public TextView tvDetails;
		public TextView tvIsline;
		public TextView tvPrice;
		public TextView tvFoucesNumber;
		public TextView tvSigntrue;
		public TextView tvDistance;
		public LinearLayout llChat;
		public LinearLayout llOrder;
		public LinearLayout llFouces;
		public LinearLayout llInfo;
	}

}
