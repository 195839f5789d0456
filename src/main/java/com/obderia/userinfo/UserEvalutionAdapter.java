/*
 * Binds each map in the list it is given to an item_user_evalation row with time, content,
 * nickname and a round avatar loaded from BasicString.PicUrl plus the head value. The list is kept
 * by reference as the public aList, so rows its owner adds appear after notifyDataSetChanged.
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

import java.util.List;
import java.util.Map;

/**  Adapter
 */
public class UserEvalutionAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Public and shared with whoever creates the adapter; getCount reads its current size on every
	 * call.
	 */
	public List<Map<String, Object>> aList;
	public UserEvalutionAdapter(Context context, List<Map<String, Object>> list) {
		this.mContext = context;
		aList=list;
		mInflater = LayoutInflater.from(context);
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

		ViewHolder holder = null;
		// 每次都重新创建条目视图，不复用 convertView
		if (true) {
			// Each row gets its own holder and a newly inflated view, so a row never keeps views
			// from another position.
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_user_evalation, null);
			holder.tvTime=(TextView) convertView.findViewById(R.id.iue_tv_time);
			holder.tvContent=(TextView) convertView.findViewById(R.id.iue_tv_content);
			holder.tvNickName=(TextView) convertView.findViewById(R.id.iue_ll_nickName);
			holder.ivHead=(RoundImageView) convertView.findViewById(R.id.iue_iv_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> rv = aList.get(position);
		
		String time=(String) rv.get("");
		String content=(String) rv.get("");
		String nickName=(String) rv.get("");
		String head=(String) rv.get("");
		// The avatar URL is PicUrl followed by head; a null head is appended as the text "null".
		OfenMethod.loadImage(mContext, BasicString.PicUrl+head, holder.ivHead);
		holder.tvTime.setText(time);
		holder.tvContent.setText(content);
		holder.tvNickName.setText(nickName);
		return convertView;
	}
	
	/**
	 * Holds the four child views found for one row.
	 */
	public class ViewHolder {
		public TextView tvTime;
		public TextView tvContent;
		public TextView tvNickName;
		public RoundImageView ivHead;
	}

}
