/*
 * Binds a user's wished-for gifts to rows showing the gift image, name and date, each with a send
 * button. All buttons share one MyClickListener supplied by the caller. getView tags each button
 * with its row position, and the listener reads that tag back to call myOnClick with the index
 * into mList.
 */
package com.obderia.userinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;

import java.util.List;
import java.util.Map;

public class HWGAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	/** 上下文对象 **/
	private Context mContext;
	public List<Map<String, Object>> mList;
	// 自定义的回调函数
	private MyClickListener mListener;

	/*****
	 * 构造函数
	 * 
	 * @param myClickListener
	 *****/
	public HWGAdapter(Context context, MyClickListener myClickListener,
			List<Map<String, Object>> mList) {
		this.mContext = context;
		this.mList = mList;
		// One instance serves every row, so it must rely on the position passed to myOnClick, not
		// on captured state.
		this.mListener = myClickListener;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup grounp) {

		ViewHolder holder = null;
		// 每次都重新加载布局，不复用convertView
		if (true) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_he_wish, null);
			holder.tvTime = (TextView) convertView.findViewById(R.id.ihw_tv_time);
			holder.tvGiftName = (TextView) convertView
					.findViewById(R.id.ihw_tv_gift_name);
			holder.ivGift = (ImageView) convertView
					.findViewById(R.id.ihw_iv_gift);
			holder.tvSend = (TextView) convertView.findViewById(R.id.ihw_tv_send);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The tag must be reset on every bind before any click, because MyClickListener casts it
		// to Integer to find the row.
		holder.tvSend.setTag(position);
		holder.tvSend.setOnClickListener(mListener);
		Map<String, Object> mData = mList.get(position);
		String sendTime =(String) mData.get("HopeInsertTime");
		String goodPic =(String) mData.get("GoodPic");
		String goodName =(String) mData.get("GoodName");
		OfenMethod.loadGiftImage(mContext, BasicString.PicUrl+goodPic, holder.ivGift);
		holder.tvGiftName.setText(goodName+"X1");
		// An empty time leaves the layout text; non-empty values need at least ten characters.
		if (sendTime.length()>0) {
			holder.tvTime.setText(sendTime.substring(0,10));
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView tvTime, tvGiftName, tvSend;
		public ImageView ivGift;
	}

	/**
	 * 自定义的点击监听，回调时带上列表位置
	 * 
	 */
	public static abstract class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A view without an Integer tag would fail this cast or the unboxing.
			myOnClick((Integer) v.getTag(), v);

		}

		/**
		 * Receives the row index, e.g. tapping the third row's button passes 2.
		 */
		public abstract void myOnClick(int position, View v);

	}

}
