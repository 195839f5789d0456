/*
 * Binds wish-gift records to recycled item_my_gift rows that show an image, a name with quantity,
 * and a short time, with a delete button that reports its row position. Each row's delete view
 * carries its position as a tag, and the caller's MyClickListener reads that tag back to call
 * myOnClick with the position. Whether the send button shows depends on the shared value
 * GftVariable.goSend, which is checked each time a row is bound.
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

public class WishGiftAdapter extends BaseAdapter {
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private MyClickListener mListener;// 自定义点击事件
	private Context mContext;

	public class ViewHolder {
		public ImageView ivImg; // 礼物们图片
		public TextView tvGiftNum; // 礼物名称及数量
		public TextView tvName; // 赠送人名字
		public TextView tvTime; // 赠送时间
		public TextView tvDelete; // 删除
		public TextView tvGoSend; // 由于是公用项目中有赠送 心愿界面无赠送
		public LinearLayout llSend; // 以下邮寄地点
	}

	public WishGiftAdapter(Context context, MyClickListener listener,
			List<Map<String, Object>> list) {
		this.mContext = context;
		this.mList = list;
		this.mListener = listener;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem and getView still index the list directly.
		return mList == null ? 0 : mList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are reused, so any view state set only in this branch stays fixed for the life of
		// the row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_my_gift, null);
			holder.ivImg = (ImageView) convertView
					.findViewById(R.id.img_iv_head);
			holder.tvGiftNum = (TextView) convertView
					.findViewById(R.id.img_tv_gift_number);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.img_tv_giving_people);
			holder.tvTime = (TextView) convertView.findViewById(R.id.img_tv_time);
			holder.tvDelete = (TextView) convertView
					.findViewById(R.id.img_tv_delete);
			holder.tvGoSend = (TextView) convertView
					.findViewById(R.id.img_tv_go_send);
			holder.llSend = (LinearLayout) convertView
					.findViewById(R.id.img_ll_send);
			// Hidden once, when the row is inflated; nothing shows it again, so recycled rows keep
			// it hidden.
			holder.llSend.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Checked on every bind, so a change to goSend shows up in rows as they are redrawn.
		if (GftVariable.goSend.equals("1")) {
			holder.tvGoSend.setVisibility(View.VISIBLE);
		} else {
			holder.tvGoSend.setVisibility(View.GONE);
		}

		// Reset on every bind because recycled rows would otherwise report the position of the
		// record they showed before.
		holder.tvDelete.setTag(position);
		holder.tvDelete.setOnClickListener(mListener);
		
		holder.tvName.setVisibility(View.GONE);

		Map<String, Object> map = mList.get(position);
		String picUrl = (String) map.get("GoodPic");  // 图片地址
		String giftName = (String) map.get("GoodName"); //礼物名称
		String giftNum = (String) map.get("HopeNum"); //期望数量
		String time = (String) map.get("HopeInsertTime"); //礼物时间
		// Keeps characters 5 to 9, so a 19-character value shows 5 characters; a value shorter
		// than 10 characters throws.
		time = time.substring(5, 10);
		
		// The map holds a relative path that is appended to BasicString.PicUrl.
		OfenMethod.loadGiftImage(mContext, BasicString.PicUrl + picUrl,
				holder.ivImg);

		holder.tvGiftNum.setText("礼物：" + giftName + "X" + giftNum);
		holder.tvTime.setText("时间：" + time);
		return convertView;
	}

	public static abstract class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The clicked view's tag must be an Integer, as set in getView; any other tag throws
			// when it is cast, and a missing tag throws when it is unboxed.
			myOnClick((Integer) v.getTag(), v);
		}

		public abstract void myOnClick(int position, View v);
	}

}
