/*
 * Binds each contact map in the list it is given to an item_share_friend row showing avatar,
 * nickname, signature text, a sex badge and a computed age. The list is kept by reference as the
 * public aList, which ShareFriend reads on click and appends to when loading more, so getCount
 * follows those changes after notifyDataSetChanged. Rows are recycled through a ViewHolder stored
 * in the view's tag.
 */
package com.obderia.userinfo;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShareFriendAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Public so the activity can read rows and append pages directly.
	 */
	public List<Map<String, Object>> aList;

	public ShareFriendAdapter(Context context,
			List<Map<String, Object>> list) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		aList = list;
	}

	@Override
	public int getCount() {
		return this.aList.size();
	}

	@Override
	public Object getItem(int position) {
		return aList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; otherwise the cached holder
		// saves the child lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_share_friend, null);
			holder.imgHead_pic=(RoundImageView) convertView.findViewById(R.id.isf_iv_head);
			holder.ivSexBg=(ImageView) convertView.findViewById(R.id.isf_iv_sex);
			holder.tvNickname=(TextView) convertView.findViewById(R.id.isf_tv_nickname);
			holder.tvAge=(TextView) convertView.findViewById(R.id.isf_tv_age);
			holder.tvSex=(TextView) convertView.findViewById(R.id.isf_tv_sex);
			holder.llSexBg=(LinearLayout) convertView.findViewById(R.id.isf_ll_sex_bg);
			holder.tvSingture=(TextView) convertView.findViewById(R.id.isf_tv_signture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> rv = aList.get(position);
		String sex = (String) rv.get("Sex");
		// "0" selects the female icon and red background; any other value selects male and blue.
		if(sex.equals("0")){
			holder.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_female);
			holder.llSexBg.setBackgroundResource(R.drawable.nearby_iv_red_bg);
		}else{
			holder.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_male);
			holder.llSexBg.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
		}
		String picurl = (String) rv.get("Head_pic");
		OfenMethod.loadHeadImage(context, BasicString.PicUrl
				+ picurl, holder.imgHead_pic);
		holder.tvNickname.setText(String.valueOf(rv.get("Nickname")));
		// String.valueOf turns a missing value into the text "null", which is 4 characters long,
		// so the else branch shows age "0".
		String Birthday = String.valueOf(rv.get("Birtyday"));
		String age="";
		String MyUserTalk=(String) rv.get("UserTalkContent");
		holder.tvSingture.setText(MyUserTalk);
		SimpleDateFormat simp=new SimpleDateFormat("yyyy-MM-dd");
		// Values longer than 5 characters are parsed from their first 10 characters as yyyy-MM-dd.
		// A zero or negative age shows empty text, and a parse failure also leaves age as "".
		if(Birthday.length()>5){
			Calendar cal = Calendar.getInstance();
			long l=cal.getTimeInMillis();
			Date date;
			try {
				date = simp.parse((String)Birthday.subSequence(0, 10));
				// Elapsed milliseconds are reduced to whole days and divided by 365, ignoring leap
				// days. For example, 7304 days gives 20.
				long age1=(l-date.getTime())/1000/60/60/24/365;
				if(age1>0){
					age=""+age1;
				}else {
					age="";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else {
			age="0";
		}
		holder.tvAge.setText(age);
		return convertView;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public RoundImageView imgHead_pic;
		private ImageView ivSexBg;
		public TextView tvNickname,tvAge,tvSex,tvSingture;
		public LinearLayout llSexBg;
	}

}
