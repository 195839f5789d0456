/*
 * Backs a list of friend-circle posts, each a map keyed by server field names such as Nickname,
 * TalkContent, TalkTime, Head_pic and SayFile. getView inflates a new row on every call, fills in
 * the text, and loads the avatar from PicUrl plus Head_pic. It also turns the post's file names
 * into SayUrl addresses and gives them to a FriendPicAdapter for the row's grid. The comments area
 * carries its row position as a tag, so the shared MyClickListener can tell which post was tapped.
 */
package com.obderia.found;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.util.List;
import java.util.Map;

public class FriendAdapter extends BaseAdapter {
	

	private Context mContext;
	/**
	 * The caller's list is held by reference, so changes to it appear after notifyDataSetChanged.
	 */
	public List<Map<String, Object>> aList;
	private LayoutInflater layoutInflater;
	private MyClickListener mListener;
	
	public FriendAdapter(Context context,List<Map<String, Object>> aList,MyClickListener mListener) {
		this.mContext=context;
		this.aList=aList;
		this.layoutInflater = LayoutInflater.from(context);
		this.mListener=mListener;
	}

	@Override
	public int getCount() {
		return aList.size();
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
		// 每次都重新创建视图，不复用 convertView
		if (true) {
					holder = new ViewHolder();
					convertView = layoutInflater.inflate(R.layout.item_friend_circle, null);
					holder.tvNickName = (TextView) convertView.findViewById(R.id.ifc_tv_nickName);
					holder.tvTalk = (TextView) convertView.findViewById(R.id.ifc_tv_talk);
					holder.tvTime=(TextView) convertView.findViewById(R.id.ifc_tv_time);
					holder.ivHead=(RoundImageView) convertView.findViewById(R.id.ifc_iv_head);
					holder.llPriase=(LinearLayout) convertView.findViewById(R.id.ifc_ll_priase);
					holder.llComents=(LinearLayout) convertView.findViewById(R.id.ifc_ll_comments);
					holder.hlPic=(GridView) convertView.findViewById(R.id.ifc_gv);
					convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The tag is set on every bind, so the position MyClickListener reads back always matches
		// this row.
		holder.llComents.setTag(position);
		holder.llComents.setOnClickListener(mListener);
		Map<String, Object> mMap=aList.get(position);
		String talkContent=(String) mMap.get("TalkContent");
		String picStr=(String) mMap.get("SayFile");
		String nickName=(String) mMap.get("Nickname");
		String headUrl=(String) mMap.get("Head_pic");
		String time=(String) mMap.get("TalkTime");
		holder.tvNickName.setText(nickName);
		holder.tvTalk.setText(talkContent);
		// Keeps the first ten characters of TalkTime. Values of five characters or fewer leave the
		// time view as inflated.
		if(time.length()>5){
			holder.tvTime.setText(time.substring(0,10));
		}
		OfenMethod.loadImage(mContext, BasicString.PicUrl+headUrl, holder.ivHead);
		// An empty SayFile leaves the grid without an adapter. Rows are never reused, so no
		// pictures carry over from another post.
		if(picStr.length()>0){
			// Splits the stored file list into names, and each name gets the SayUrl prefix. For
			// example, two names produce a two-cell grid.
			String[] strArray= OfenMethod.convertStrToArray(picStr);
			String[] sayPic=new String[strArray.length];
			for(int i=0;i<strArray.length;i++){
				//加上前缀获取图片地址
				sayPic[i]=BasicString.SayUrl+strArray[i];
				
			}
			FriendPicAdapter fpAdapter=new FriendPicAdapter(mContext, sayPic);
			holder.hlPic.setAdapter(fpAdapter);
			int _column=strArray.length;
		}
		return convertView;
	}
	
	public class ViewHolder {
		public TextView tvNickName;
		public TextView tvTalk;
		public TextView tvTime;
		public RoundImageView ivHead;
		public LinearLayout llPriase;
		public LinearLayout llComents;
		public GridView hlPic;

	}
	/**
	 * Reads the Integer position tag that getView sets. It must only be attached to views carrying
	 * that tag, or the cast and unboxing fail.
	 */
	public static abstract class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			myOnClick((Integer) v.getTag(), v);
		}
		public abstract void myOnClick(int position, View v);
	}
}
