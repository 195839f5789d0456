/*
 * Binds ranking records to item_sentiment rows, showing rank, nickname, a sex icon with coloured
 * background, a trend arrow from RangeState, and the charm value, shortened with 万 when long. The
 * first three rows get their own background colours. Every call inflates a new row, so no earlier
 * row's state carries into a new one.
 */
package com.obderia.list;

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

import java.util.List;
import java.util.Map;

public class SentimentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Public, so callers can reach the backing list directly.
	 */
	public List<Map<String, Object>> aList;
	private Context mContext;

	public SentimentAdapter(Context c, List<Map<String, Object>> list) {
		mContext = c;
		aList = list;
		mInflater = LayoutInflater.from(mContext);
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
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// rows are always inflated anew, recycled views are not reused
		if (true) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_sentiment, null);
			holder.tvRAange = (TextView) convertView.findViewById(R.id.is_tv_range);
			holder.tvNickName = (TextView) convertView.findViewById(R.id.is_tv_nickname);
			holder.tvAge = (TextView) convertView.findViewById(R.id.is_tv_age);
			holder.tvSex = (TextView) convertView.findViewById(R.id.is_tv_sex);
			holder.tvNum = (TextView) convertView.findViewById(R.id.is_tv_sentiment_num);
			holder.tvIsup = (TextView) convertView.findViewById(R.id.is_tv_isup);
			holder.ivChage = (ImageView) convertView.findViewById(R.id.is_iv_change);
			holder.ivSex = (ImageView) convertView.findViewById(R.id.is_iv_sex);
			holder.ivHead = (RoundImageView) convertView.findViewById(R.id.is_iv_head);
			holder.llSex = (LinearLayout) convertView.findViewById(R.id.is_ll_sex_bg);
			holder.llAll = (LinearLayout) convertView.findViewById(R.id.sentiment_ll_all);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> itemMap = aList.get(position);
		String rankNum = String.valueOf(position + 1);
		// RangeState is passed through the tag and read back with toString, so a record without it
		// throws NullPointerException.
		holder.tvIsup.setTag(itemMap.get("RangeState"));
		String headUrl = (String) itemMap.get("Head_pic");
		String nickName = (String) itemMap.get("Nickname");
		String charm = (String) itemMap.get("Charming");
		String rangeState = holder.tvIsup.getTag().toString();
		holder.tvSex.setTag(itemMap.get("Sex"));
		// Only "1" picks the male icon with the blue background, and any other Sex value gets the
		// female icon with the red one.
		if (holder.tvSex.getTag().toString().equals("1")) {// 男
			holder.ivSex.setBackgroundResource(R.drawable.nearby_icon_male);
			holder.llSex.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
		} else {// 女
			holder.ivSex.setBackgroundResource(R.drawable.nearby_icon_female);
			holder.llSex.setBackgroundResource(R.drawable.nearby_iv_red_bg);
		}
		// A positive RangeState such as "3" shows the up arrow, a negative one such as "-2" shows
		// the down arrow, and "0" shows the flat line. A non-integer string throws
		// NumberFormatException.
		if (Integer.parseInt(rangeState) > 0) {
			holder.ivChage.setBackgroundResource(R.drawable.sentiment_up);
		} else if (Integer.parseInt(rangeState) < 0) {
			holder.ivChage.setBackgroundResource(R.drawable.sentiment_down);
		} else {
			holder.ivChage.setBackgroundResource(R.drawable.sentiment_hline);
		}
		holder.tvRAange.setText(rankNum);
		holder.tvNickName.setText(nickName);
		// Values longer than four characters drop their last four digits and add 万, so "123456"
		// becomes "12万" (truncated, not rounded), while "9999" is shown as is.
		if (charm.length() > 4) {
			holder.tvNum.setText(charm.substring(0, charm.length() - 4) + "万");
		} else {
			holder.tvNum.setText(charm);
		}
		// The head picture is loaded into the round image view from PicUrl plus the record's
		// relative Head_pic.
		OfenMethod.loadHeadImage(mContext, BasicString.PicUrl + headUrl, holder.ivHead);
		// Positions 0 to 2 get the sentiment1 to sentiment3 colours, and other rows keep the
		// layout's background.
		switch (position) {
		case 0:
			int colorVal0 = mContext.getResources().getColor(R.color.sentiment1);
			holder.llAll.setBackgroundColor(colorVal0);
			break;
		case 1:
			int colorVal1 = mContext.getResources().getColor(R.color.sentiment2);
			holder.llAll.setBackgroundColor(colorVal1);
			break;
		case 2:
			int colorVal2 = mContext.getResources().getColor(R.color.sentiment3);
			holder.llAll.setBackgroundColor(colorVal2);
			break;

		default:
			break;
		}

		return convertView;
	}

	/**
	 * Holds the child views looked up for one row.
	 */
	public class ViewHolder {
		public ImageView ivChage;
		public TextView tvIsup;
		public TextView tvRAange;
		public RoundImageView ivHead;
		public TextView tvNickName;
		public TextView tvAge;
		public TextView tvSex;
		public TextView tvNum;
		public ImageView ivSex;
		public LinearLayout llSex;
		public LinearLayout llAll;
	}
}
