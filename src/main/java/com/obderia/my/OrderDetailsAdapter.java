/*
 * Binds each record map to a row showing an income or spending icon, the signed amount, the remark
 * and a shortened time. The list it is given is kept by reference as mList. OrderDetails reads
 * that list's size for the next paging offset and appends to it before calling
 * notifyDataSetChanged.
 */
package com.obderia.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderia.bars.R;

import java.util.List;
import java.util.Map;

public class OrderDetailsAdapter extends BaseAdapter {

	private Context mContext = null;
	public List<Map<String, Object>> mList = null;
	private LayoutInflater mInflater;

	public OrderDetailsAdapter(Context context, List<Map<String, Object>> list) {
		mContext = context;
		mList = list;
		mInflater =LayoutInflater.from(mContext);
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
		// The position doubles as the row id, so ids stay stable when pages are appended at the
		// end.
		return position;
	}

	public class ViewHolder{
        public ImageView ivPic;  
        public TextView tvContent;  
        public TextView tvTime; 
        public TextView tvYb;  
   }  

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are always inflated fresh; recycled views are not reused
		if (true) {
			holder=new ViewHolder();  	
            convertView = mInflater.inflate(R.layout.item_order_details, null);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iod_iv_pic);
			holder.tvContent = (TextView) convertView.findViewById(R.id.iod_tv_content);
			holder.tvTime = (TextView)convertView.findViewById(R.id.iod_tv_time);
			holder.tvYb = (TextView)convertView.findViewById(R.id.iod_tv_yb);
			
            convertView.setTag(holder);
		}else {
            holder = (ViewHolder) convertView.getTag();
		}		
		
		Map<String, Object> map = mList.get(position);
        
		// MoneyPayOrConsume must be a numeric string, because parseDouble below throws on null or
		// non-numeric text.
		String yb = (String) map.get("MoneyPayOrConsume");			
		String context = (String) map.get("Remarks");
		String time =(String) map.get("HappenTime");
				
		// Zero counts as income. "-12.5" gives the spending icon and "- ¥12.5", while "8" gives "+
		// ¥8".
		if(Double.parseDouble(yb)>=0){
			holder.ivPic.setBackgroundResource(R.drawable.order_income);	
			holder.tvYb.setText("+ ¥" + yb);
		} else {
			holder.ivPic.setBackgroundResource(R.drawable.order_spending);
			holder.tvYb.setText("- ¥" + yb.replace("-", ""));
		}
		
		holder.tvContent.setText(context);
		
		// Times longer than 5 characters keep at most their first 10, so a 19-character timestamp
		// shows its first 10. Shorter values leave the time view as inflated.
		if(time.length()>5){
			time = time.substring(0, Math.min(10, time.length()));
			holder.tvTime.setText(time);
		}
		return convertView;
	}
}
