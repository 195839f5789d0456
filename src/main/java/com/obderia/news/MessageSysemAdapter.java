/*
 * Binds system notice rows for MessageSysem to the message_adapter_im layout. Each row shows a
 * fixed system notice title, the Smsg text and the SmsgSendTime value cut down to date and
 * minutes. The delete and content areas of each row share one MyClickListener, which reads the row
 * position from the tag that getView sets on them.
 */
package com.obderia.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.method.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageSysemAdapter extends BaseAdapter
{
	/**
	 * Held by reference to the caller's list, so changes there appear after notifyDataSetChanged.
	 */
	public List<HashMap<String, Object>> aList;
	private Context mContext;
	private MyClickListener mListener;
	private LayoutInflater layoutInflater;
	private MessageAdapter.IAboutBtnListen iListen;
	private int aboutType =1;
	private String ownUserId ="";

	public MessageSysemAdapter(Context context, MyClickListener listener,ArrayList<HashMap<String, Object>> mList, String ownUserId)
	{
		this.mContext = context;
		this.aList = mList;
		this.ownUserId =ownUserId;
		this.mListener = listener;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return aList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return aList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group)
	{
		ViewHolder holder = null;
		// Rows are always inflated anew; recycled views are not reused
		if (true)
		{
			holder = new ViewHolder();			
			convertView = layoutInflater.inflate(R.layout.message_adapter_im, null);
			holder.ivHead = (RoundImageView) convertView.findViewById(R.id.ia_iv_head);		
			holder.tvNickName = (TextView) convertView.findViewById(R.id.ia_tv_nickName);
			holder.tvTiem1 = (TextView) convertView.findViewById(R.id.ia_tv_time1);
			holder.tvRemark = (TextView) convertView.findViewById(R.id.ia_tv_remark);
			holder.llDelete = (LinearLayout) convertView.findViewById(R.id.iab_ll_delete);
			holder.tvRight = (TextView) convertView.findViewById(R.id.iab_tv_right);
			holder.rlAll  = (RelativeLayout) convertView.findViewById(R.id.msg_rl_content);
			holder.llContent  = (LinearLayout) convertView.findViewById(R.id.iab_ll_content);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}	

		HashMap<String, Object> conMap =aList.get(position);
		// Rows are read by the keys "Smsg" and "SmsgSendTime".
		String sysContent = (String)conMap.get("Smsg");			
		String SmsgSendTime = (String)conMap.get("SmsgSendTime");			
		// When SmsgSendTime is absent, getYueTimeStr receives null and returns the empty string,
		// so the time stays blank.
		holder.tvTiem1.setText(getYueTimeStr(SmsgSendTime));
		// Positions are tagged on every bind because MyClickListener reads them back from the
		// clicked view.
		holder.llDelete.setOnClickListener(mListener);
		holder.llDelete.setTag(position);
		holder.llContent.setOnClickListener(mListener);
		holder.llContent.setTag(position);
		
		holder.tvNickName.setText("系统提示");
		holder.tvRemark.setText(sysContent);		
		return convertView;
	}

	/**
	 * Turns YYYY-MM-DDThh:mm:ss into YYYY-MM-DD hh:mm by splitting on the space that replaces T
	 * and keeping the first two time fields. A null value, or one with no time part, falls into
	 * the catch and gives the empty string.
	 */
	private String getYueTimeStr(String StartTime)
	{		
		String yueTime= "";
		try
		{	
			String[] startTimeCh =StartTime.replace("T", " ").split(" ");	
					
			String[] startHourCh = startTimeCh[1].split(":");
			
			String startTime = startTimeCh[0]+" "+startHourCh[0]+":"+startHourCh[1];
			yueTime = startTime;
			
		} catch (Exception e)
		{
			
		}
		return yueTime;
	}
	
	/**
	 * The clicked view's tag must be an Integer, as getView sets it. myOnClick receives that
	 * position and the view, so the receiver can tell the delete and content areas apart by id.
	 */
	public abstract static class MyClickListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			myOnClick((Integer) v.getTag(), v);
		}

		public abstract void myOnClick(int position, View v);
	}


	/**
	 * Caches one inflated row's views; llContent is the area whose taps MessageSysem hands to its
	 * item click.
	 */
	public class ViewHolder
	{
		public RoundImageView ivHead;
		public TextView tvNickName;
		public TextView tvTiem1;
		public TextView tvRemark;
		public LinearLayout llDelete=null;
		public TextView tvRight;
		public RelativeLayout rlAll;
		public LinearLayout llContent;
	}
}
