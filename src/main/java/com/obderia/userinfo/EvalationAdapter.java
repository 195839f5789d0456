/*
 * Binds a list of remark records, each a map of strings, to rows showing the remark time, text,
 * author name and avatar. mList is public and read on every call, so rows reflect its current
 * contents. getView reads the record at the requested position each time and masks the name when
 * the record is marked anonymous.
 */
package com.obderia.userinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvalationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	/** 上下文对象 **/
	private Context mContext;
	/**
	 * Each map must hold String values under RemarkTime, Remarks, Nickname, Head_pic and
	 * IsHideName; other types fail the casts in getView.
	 */
	public List<HashMap<String, Object>> mList;

	/*****
	 * 构造函数
	 *****/
	public EvalationAdapter(Context context,
			List<HashMap<String, Object>> mList) {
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
		// Ids equal positions, so they are not stable when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// 每次都重新加载布局，不复用convertView
		if (true) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_user_evalation, null);
			holder.tvDate = (TextView) convertView
					.findViewById(R.id.iue_tv_time);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.iue_tv_content);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.iue_tv_name);
			holder.tvIsHideName = (TextView) convertView
					.findViewById(R.id.iue_tv_IsHideName);
			holder.ivHead=(RoundImageView) convertView.findViewById(R.id.iue_iv_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> mData = mList.get(position);
		String RemarkTime=(String) mData.get("RemarkTime");
		String Remarks=(String) mData.get("Remarks");
		String Nickname=(String) mData.get("Nickname");
		String Head_pic=(String) mData.get("Head_pic");
		// Keeps characters 5 to 9, e.g. "MM-dd" from a value shaped "yyyy-MM-dd hh:mm"; a value
		// shorter than ten characters throws.
		String time=RemarkTime.substring(5, 10);
		holder.tvName.setTag((String)mData.get("IsHideName"));
		// Only the exact string "true" marks the name anonymous; a missing IsHideName gives a null
		// tag, and toString then throws.
		if (holder.tvName.getTag().toString().equals("true")) {
			// Keeps the first character, e.g. "abc" shows "a**(匿名)"; an empty nickname throws.
			holder.tvName.setText(Nickname.substring(0, 1)+"**(匿名)");
		} else {
			holder.tvName.setText(Nickname);
		}
		holder.tvDate.setText(time);
		holder.tvContent.setText(Remarks);
		OfenMethod.loadImage(mContext, BasicString.PicUrl+Head_pic, holder.ivHead);
		return convertView;
	}

	public class ViewHolder {
		public TextView tvDate, tvContent, tvName, tvIsHideName;
		public RoundImageView ivHead;
	}

}
