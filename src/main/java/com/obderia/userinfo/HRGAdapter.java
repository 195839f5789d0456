/*
 * Binds received-gift records to rows showing the sender's avatar and nickname, the gift image and
 * name, the charm value added and the send date. Each row is a map of string values read from the
 * public mList. Both images are fetched through OfenMethod from BasicString.PicUrl plus a relative
 * path.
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

import java.util.List;
import java.util.Map;

public class HRGAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	/** 上下文对象 **/
	private Context mContext;
	/**
	 * Keys read per row: Head_pic, Nickname, Gift_SendTime, GoodPic, GoodName and GoodCharmValue;
	 * values must be Strings.
	 */
	public List<Map<String, Object>> mList;

	/*****
	 * 构造函数
	 *****/
	public HRGAdapter(Context context, List<Map<String, Object>> mList) {
		this.mContext = context;
		this.mList = mList;
		mInflater = LayoutInflater.from(mContext);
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
		// The position doubles as the id, so ids shift when rows change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup grounp) {

		ViewHolder holder = null;
		// 每次都重新加载布局，不复用convertView
		if (true) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_he_received, null);
			holder.ivHead = (RoundImageView) convertView
					.findViewById(R.id.ihr_iv_head);
			holder.tvNickName = (TextView) convertView
					.findViewById(R.id.ihr_tv_nickname);
			// tvAge, ivSexBg and llSexBg are looked up, but getView sets nothing on them, so they
			// keep their layout contents.
			holder.tvAge = (TextView) convertView.findViewById(R.id.ihr_tv_age);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.ihr_tv_time);
			holder.tvGiftName = (TextView) convertView
					.findViewById(R.id.ihr_tv_gift_name);
			holder.tvCharming = (TextView) convertView
					.findViewById(R.id.ihr_tv_charming);
			holder.ivSexBg = (ImageView) convertView
					.findViewById(R.id.ihr_iv_sex);
			holder.ivGift = (ImageView) convertView
					.findViewById(R.id.ihr_iv_gift);
			holder.llSexBg = (LinearLayout) convertView
					.findViewById(R.id.ihr_ll_sex_bg);
			holder.ivHead = (RoundImageView) convertView
					.findViewById(R.id.ihr_iv_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> mData = mList.get(position);
		String head_pic = (String) mData.get("Head_pic");
		String nickname = (String) mData.get("Nickname");
		String gift_time = (String) mData.get("Gift_SendTime");
		String gift_pic = (String) mData.get("GoodPic");
		String gift_name = (String) mData.get("GoodName");
		String charmValue = (String) mData.get("GoodCharmValue");
		// Avatar and gift use separate loaders, each given PicUrl followed directly by the stored
		// path.
		OfenMethod.loadHeadImage(mContext, BasicString.PicUrl + head_pic,
				holder.ivHead);
		OfenMethod.loadGiftImage(mContext, BasicString.PicUrl + gift_pic,
				holder.ivGift);
		holder.tvNickName.setText(nickname);
		// The count is fixed at one, e.g. the name "rose" shows "roseX1".
		holder.tvGiftName.setText(gift_name + "X1");
		// A null GoodCharmValue shows as "人气+null" through string concatenation.
		holder.tvCharming.setText("人气+" + charmValue);
		// An empty time leaves the layout's text; otherwise the first ten characters are kept, so
		// a non-empty value under ten characters throws, as does null.
		if (gift_time.length() > 0) {
			holder.tvTime.setText(gift_time.substring(0, 10));

		}
		return convertView;
	}

	public class ViewHolder {
		public RoundImageView ivHead;
		public TextView tvNickName, tvAge, tvTime, tvGiftName, tvCharming;
		public ImageView ivSexBg, ivGift;
		public LinearLayout llSexBg;
	}

}
