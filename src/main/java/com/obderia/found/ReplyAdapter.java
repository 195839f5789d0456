/*
 * Adapts a list of comment-reply maps to rows that show the speaker, an optional reply target, the
 * text and a trimmed time.
 */
package com.obderia.found;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderia.bars.R;

import java.util.List;
import java.util.Map;

/*
 * 评论回复的列表适配器
 */
public class ReplyAdapter extends BaseAdapter{
	/**
	 * Held by reference, not copied, so changes the owner makes show after notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mList; 
	private LayoutInflater mInflater;
	private Context mContext;
	
	public ReplyAdapter(Context context,List<Map<String, Object>> list){
	mContext=context;
	mList=list;
	mInflater=LayoutInflater.from(mContext);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null; 
		// always inflates a fresh row instead of reusing convertView
		if (true) { 
			holder = new ViewHolder(); 
			convertView = mInflater.inflate(R.layout.item_resay, null); 
			holder.tvNickName=(TextView) convertView.findViewById(R.id.ir_tv_nickName);
			holder.tvReplyNickName=(TextView) convertView.findViewById(R.id.ir_tv_reply_nickName);
			holder.tvTime=(TextView) convertView.findViewById(R.id.ir_tv_time);
			holder.tvReply=(TextView) convertView.findViewById(R.id.ir_tv_reply);
			holder.tvContent=(TextView) convertView.findViewById(R.id.ir_tv_recontent);
			convertView.setTag(holder); 
		} else { 
			holder = (ViewHolder) convertView.getTag(); 
		} 
		Map<String, Object> map=mList.get(position);
		String SayerName=(String) map.get("SayerName");
		String BeSayedName=(String) map.get("BeSayedName");
		String SayContent=(String) map.get("SayContent");
		String SayTime=(String) map.get("SayTime");
		holder.tvNickName.setText(SayerName);
		holder.tvContent.setText(SayContent);			
		// replace keeps the length unchanged, so the cut drops the last three characters: a time
		// ending 12:30:45 shows as 12:30.
		holder.tvTime.setText(SayTime.replace("T", " ").substring(0,SayTime.length()-3));
		// A BeSayedName of "0" marks a plain comment: the reply views are hidden and the text is
		// shown bare. Otherwise the target name and the reply label are shown and the text gets a
		// full-width colon prefix.
		if (BeSayedName.equals("0")) {
			holder.tvReplyNickName.setVisibility(View.GONE);
			holder.tvReply.setVisibility(View.GONE);
		}else {
			holder.tvReplyNickName.setVisibility(View.VISIBLE);
			holder.tvReply.setVisibility(View.VISIBLE);
			holder.tvReplyNickName.setText(BeSayedName);
			holder.tvContent.setText("："+SayContent);
		}
		return convertView;
	}
	/**
	 * Holds one row's views and is stored as that row's tag.
	 */
	public class ViewHolder{
		public TextView tvNickName,tvTime,tvContent,tvReplyNickName,tvReply;	
	}
}
