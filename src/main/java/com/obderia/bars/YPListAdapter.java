/*
 * Binds a list of user records, each a map of string keys to values, into list rows built from
 * item_yp_list. getView inflates a row only when no recycled view is given, keeps its child views
 * in a viewHolder stored as the view's tag, then refills every field from the map at that
 * position. Four clickable areas carry the row position as their tag and share one
 * MyClickListener, which reads the tag back and passes it to myOnClick.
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

import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YPListAdapter extends BaseAdapter {
	private Context mContent;
	/**
	 * Kept by reference and public, so changes the caller makes to this list appear on the next
	 * bind; getCount, getItem and getView all read it.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInlayout;
	private MyClickListener mListener;
	
	public YPListAdapter(Context content, List<Map<String, Object>> list,
			MyClickListener l) {
		super();
		mContent = content;
		mList = list;
		mListener = l;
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

	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int card_width = BasicString.swidth * 9 / 10;
		viewHolder holder = null;
		// A null convertView means there is no row to reuse, so child views are looked up once and
		// kept in the holder; reused rows take the holder from the tag instead.
		if (convertView == null) {
			holder = new viewHolder();
			convertView = mInlayout.inflate(R.layout.item_yp_list, null);
			holder.ivPic = (RoundImageView) convertView.findViewById(R.id.iyl_iv_head);
			holder.ivFouces = (ImageView) convertView.findViewById(R.id.iyl_iv_fouces);
			holder.ivIsReal = (ImageView) convertView.findViewById(R.id.iyl_iv_real);
			holder.tvFoucesNum = (TextView) convertView.findViewById(R.id.iyl_tv_fouces_number);
			holder.tvNikeName = (TextView) convertView.findViewById(R.id.iyl_tv_nickname);
			holder.tvAge = (TextView) convertView.findViewById(R.id.iyl_tv_age_star);
			holder.tvSigntrue = (TextView) convertView.findViewById(R.id.iyl_tv_signture);
			holder.tvSkills = (TextView) convertView.findViewById(R.id.iyl_tv_skills);
			holder.tvIsLine = (TextView) convertView.findViewById(R.id.iyl_tv_online);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.iyl_tv_price);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.iyl_tv_distance);
			
			holder.llInfo = (LinearLayout) convertView.findViewById(R.id.iyl_ll_info);
			holder.llFouces = (LinearLayout) convertView.findViewById(R.id.iyl_ll_fouces);
			holder.llChat = (LinearLayout) convertView.findViewById(R.id.iyl_ll_chat);
			holder.llAbout = (LinearLayout) convertView.findViewById(R.id.iyl_ll_about_me);
			holder.llSkill = (LinearLayout) convertView.findViewById(R.id.iyl_ll_skill);
			
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		
		// Listeners and position tags are set on every bind, because a recycled row would
		// otherwise report the position it was first built for.
		holder.llInfo.setOnClickListener(mListener);holder.llInfo.setTag(Integer.valueOf(position));
		holder.llFouces.setOnClickListener(mListener);holder.llFouces.setTag(Integer.valueOf(position));
		holder.llChat.setOnClickListener(mListener);holder.llChat.setTag(Integer.valueOf(position));
		holder.llAbout.setOnClickListener(mListener);holder.llAbout.setTag(Integer.valueOf(position));
		
		Map<String, Object> rv = mList.get(position);
		// String.valueOf turns a missing or null entry into the text "null", which is why later
		// checks compare against that string.
		String distance = String.valueOf(rv.get("Distance"));
		String signtrue = String.valueOf(rv.get("UserTalkContent"));
		String Nickname = String.valueOf(rv.get("Nickname"));
		String isLove = (String) rv.get("IsLove");
		String charm = (String) rv.get("Charming");
		String IsIdentified = (String) rv.get("IsIdentified");//是否实名认证
		holder.tvNikeName.setText(Nickname);
		holder.tvSigntrue.setText(signtrue);
		String siteuser = BasicString.PicUrl + (String) rv.get("Head_pic");
		OfenMethod.loadHeadImage(mContent, siteuser, holder.ivPic);
		
		if (charm.length() > 0 && !charm.equals("null")) {
			holder.tvFoucesNum.setText(charm);
		} else {
			holder.tvFoucesNum.setText("0");
		}
		
		// Only the exact texts "false" and "true" set a background; any other value leaves the
		// recycled row's background as it was.
		if (isLove.equals("false")) {
			holder.ivFouces.setBackgroundResource(R.drawable.public_fouces_on); // 未收藏
		} else if (isLove.equals("true")) {
			holder.ivFouces.setBackgroundResource(R.drawable.public_fouces_off); // 已收藏
		}
		
		// The badge shows only for the exact value "2"; every other value hides it.
		if (IsIdentified.equals("2")) {
			holder.ivIsReal.setVisibility(View.VISIBLE);
		} else {
			holder.ivIsReal.setVisibility(View.GONE);
		}
		
		// Formats to two decimals, so "3.14159" becomes "3.14km"; a missing value shows the fixed
		// fallback text.
		if (!distance.equals("null") && distance.length() > 0) {
			DecimalFormat df = new DecimalFormat("0.00");
			String cville = df.format(Double.parseDouble(distance));
			holder.tvDistance.setText(cville + "km");
		} else {
			holder.tvDistance.setText("未知");
		}
		// 根据生日计算年龄
		String birthday = (String) rv.get("Birthday");
		String age = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		if (birthday.length() > 5) {
			Calendar date = Calendar.getInstance();
			long currentTime = date.getTimeInMillis();
			try {
				// Only the leading yyyy-MM-dd part is parsed, so "1990-05-20 08:00:00" gives
				// "1990-05-20".
				String Birth = (String) birthday.subSequence(0, 10);
				long sbir = formatter.parse(Birth).getTime();
				// Whole years by integer division with 365-day years: 10,000 elapsed days gives
				// 27. If parsing fails, age stays empty and only the suffix is shown.
				long time = (currentTime - sbir) / 1000 / 60 / 60 / 24 / 365;
				if (time > 0) {
					age = String.valueOf(time);
				} else {
					age = "0";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			age = "0";
		}
		holder.tvAge.setText(age + "岁");
		
		// The Skills entry is cast to a HashMap of strings; any exception inside is caught and
		// dropped, so the row is still returned.
		Object skillLen = rv.get("Skills");
		if (skillLen != null) {
			try {
				HashMap<String, Object> skillMap = (HashMap<String, Object>) skillLen;
				String skillName = (String) skillMap.get("Skills");
				String PayMoney = (String) skillMap.get("PayMoney");
				String PayType = (String) skillMap.get("PayType");
				String OrderWay = (String) skillMap.get("OrderWay");
				// A skill name of "null" or empty hides the skill block; otherwise PayType 0 to 3
				// picks the price suffix, other values leave the price text unchanged, and
				// OrderWay "1" picks the first label.
				if (skillName.equals("null") || skillName.equals("")) {
					holder.llSkill.setVisibility(View.GONE);
				} else {
					holder.llSkill.setVisibility(View.VISIBLE);
					holder.tvSkills.setText(skillName);
					if (PayType.equals("0")) {
						holder.tvPrice.setText(PayMoney + "元/单");
					} else if (PayType.equals("1")) {
						holder.tvPrice.setText(PayMoney + "元/小时");
					} else if (PayType.equals("2")) {
						holder.tvPrice.setText(PayMoney + "元/半天");
					} else if (PayType.equals("3")) {
						holder.tvPrice.setText(PayMoney + "元/天");
					}
					if (OrderWay.equals("1")) {
						holder.tvIsLine.setText("线下技能");
					} else {
						holder.tvIsLine.setText("线上技能");
					}
				}
			} catch (Exception e) {
			}
		} else {
			holder.llSkill.setVisibility(View.GONE);
			// Cleared so a recycled row does not keep the previous item's label.
			holder.tvIsLine.setText("");
		}
		return convertView;
	}

	public class viewHolder {
		public LinearLayout llInfo,llFouces,llChat,llAbout,llSkill;
		public RoundImageView ivPic;
		public ImageView ivFouces,ivIsReal;
		public TextView tvNikeName,tvAge,tvFoucesNum,tvSigntrue,tvSkills,tvIsLine,tvPrice,tvDistance;
	}

	/**
	 * Callers subclass this and implement myOnClick; onClick casts the clicked view's tag to
	 * Integer, which getView sets on each of the four clickable areas.
	 */
	public abstract static class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			myOnClick((Integer) v.getTag(), v);
		}
		public abstract void myOnClick(int position, View v);
	}
}
