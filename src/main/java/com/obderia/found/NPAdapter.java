/*
 * Binds a list of nearby users, each a map keyed by server field names, to rows showing avatar,
 * nickname, signature, distance, sex badge and age. Rows are recycled through the ItemView tag, so
 * every bind must overwrite each view it uses. Distance is shown with two decimals and a km
 * suffix. Age is counted in whole 365-day years from the Birthday string to now.
 */
package com.obderia.found;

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

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NPAdapter extends BaseAdapter {
	public List<Map<String, Object>> aList;
	private Context context;
	private LayoutInflater layoutInflater;

	public NPAdapter(Context context, List<Map<String, Object>> aList) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.aList = aList;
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
		// Always 0, so item IDs never tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView;
		if (convertView == null) {
			itemView = new ItemView();
			convertView = layoutInflater.inflate(R.layout.item_found_nearby, null);
			itemView.imgHead_pic=(RoundImageView) convertView.findViewById(R.id.ifn_iv_head);
			itemView.tvAge = (TextView) convertView.findViewById(R.id.ifn_tv_age);
			itemView.tvNickname=(TextView) convertView.findViewById(R.id.ifn_tv_nickname);
			itemView.tvDistance = (TextView) convertView.findViewById(R.id.ifn_tv_distance);
			itemView.tvSex = (TextView) convertView.findViewById(R.id.ifn_tv_sex);
			itemView.llSexBg = (LinearLayout) convertView.findViewById(R.id.ifn_ll_sex_bg);
			itemView.ivSexBg = (ImageView) convertView.findViewById(R.id.ifn_iv_sex);
			itemView.tvSigture = (TextView) convertView.findViewById(R.id.ifn_tv_singtrue);
			itemView.tvTime=(TextView) convertView.findViewById(R.id.ifn_tv_time);
			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}
		Map<String, Object> rv = aList.get(position);
		// String.valueOf turns a missing Distance (null) into the text "null", which the check
		// below treats as unknown.
		String Distance=String.valueOf(rv.get("Distance"));
		String birthday=(String) rv.get("Birthday");
		String signture=(String) rv.get("UserTalkContent");
		//默认处理
		if(Distance.equals("null")||Distance.equals("")){
			itemView.tvDistance.setText("未知");
		}else{
			// Distance must parse as a number here; for example, 2.5 is shown as "2.50km".
			DecimalFormat df = new DecimalFormat( "0.00" );
			Double d=Double.parseDouble(Distance);
			String dt=df.format(d);
			itemView.tvDistance.setText(dt+"km");
		}
		String siteuser=BasicString.PicUrl+(String) rv.get("Head_pic");
		OfenMethod.loadHeadImage(context, siteuser, itemView.imgHead_pic);
		itemView.tvNickname.setText(String.valueOf(rv.get("Nickname")));
		itemView.tvSigture.setText(signture);
		// Sex is stored as the tag and read back. "0" picks the female icon on a red background;
		// any other value picks the male icon on blue.
		itemView.tvSex.setTag(String.valueOf(rv.get("Sex")));
		String sex=itemView.tvSex.getTag().toString();
		if(sex.equals("0")){
			itemView.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_female);
			itemView.llSexBg.setBackgroundResource(R.drawable.nearby_iv_red_bg);
		}else{
			itemView.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_male);
			itemView.llSexBg.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
		}
		try {
			String age = "";
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
			// Only values longer than five characters are parsed, using their first ten characters
			// as yyyy-MM-dd. Shorter values show 未知.
			if (birthday.length() > 5) {
				long nowTime = Calendar.getInstance().getTimeInMillis();
				try {
					java.util.Date date = myFormatter.parse(birthday.subSequence(0, 10)+ "");
					long userTime = date.getTime();
					// Converts milliseconds to whole days, then to 365-day years, truncating. For
					// example, 10,000 days gives 27 (10,000 / 365 = 27.39).
					long l = (nowTime - userTime) / 1000 / 60 / 60 / 24 / 365;
					// Zero or negative, as for under a year or a future date, shows 未知.
					if (l > 0) {
						age=String.valueOf(l);
					} else {
						age="未知";
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else{
				age = "未知";
			}
			itemView.tvAge.setText(age);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public final class ItemView {
		public TextView tvAge, tvDistance, tvSex,tvNickname, tvSigture,tvTime;
		public RoundImageView imgHead_pic;
		public LinearLayout llSexBg;
		public ImageView ivSexBg;
	}
	public interface MyCallback{
		public void click(View v);
	}
}
