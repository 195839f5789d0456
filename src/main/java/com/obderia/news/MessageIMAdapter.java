/*
 * Binds chat entries to rows of the message_adapter_im layout. Each list item is a map whose value
 * is a JSON string, which getView parses with JsonTool to fill in the name, a preview text, a
 * formatted time and an avatar. Taps on a row's delete area and on its content area go to one
 * shared MyClickListener. That listener reads the row position from the view tag that getView
 * sets, so the tag must be set on every bind.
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
import com.obderia.db.JsonTool;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageIMAdapter extends BaseAdapter
{
	/**
	 * The adapter holds the caller's list by reference, so a caller that changes the list must
	 * call notifyDataSetChanged for the rows to follow.
	 */
	public List<HashMap<String, Object>> aList;
	private Context mContext;
	private MyClickListener mListener;
	private LayoutInflater layoutInflater;
	private MessageAdapter.IAboutBtnListen iListen;
	private int aboutType =1;
	private String ownUserId ="";

	public MessageIMAdapter(Context context,ArrayList<HashMap<String, Object>> mList, MyClickListener listener,String ownUserId)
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
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}	

		// The row's JSON is the value of the last entry the iteration visits, so a map with one
		// entry yields its only value. Each value is cast to String, so each must be one.
		HashMap<String, Object> conMap =aList.get(position);
		String contentText="";
		Iterator<Map.Entry<String, Object>> it = conMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			entry.getKey();
			contentText = (String)entry.getValue();
		}	
		 // The parsed map is read for strContent, type, strTime, strName and strIcon. Because
		 // equals and length are called on type and strName, those two are expected to be present.
		 HashMap<String, Object> map = JsonTool.parseJson(contentText);
		 String strContent= (String)map.get("strContent");
		 String contentType = (String)map.get("type");
		 String strTime= (String)map.get("strTime");
		 String nickName = (String)map.get("strName");
		 // Types 1 to 4 replace the preview with a fixed label for a picture, a sound, a location
		 // or a card. Any other type shows strContent as it is.
		 if(contentType.equals("1"))
		 {
			 strContent="图片文件"; 
		 }else if(contentType.equals("2"))
		 {
			 strContent="声音文件";
		 }else if(contentType.equals("3"))
		 {
			 strContent="位置信息";
		 }else if(contentType.equals("4"))
		 {
			 strContent="名片信息";
		 }
		 // An empty name shows the fixed anonymous label instead.
		 holder.tvNickName.setText(nickName.length() > 0? nickName: "匿名");	
		 holder.tvRemark.setText(strContent);
		 holder.tvTiem1.setText(ConversionTimeFormat(strTime));
		 String Opic = (String)map.get("strIcon");
		 OfenMethod.loadImage(mContext,Opic,holder.ivHead);	
		 // The position tag is set on every bind because MyClickListener reads the position back
		 // from the clicked view.
		 holder.llDelete.setOnClickListener(mListener);
		 holder.llDelete.setTag(position);
		 holder.rlAll.setOnClickListener(mListener);
		 holder.rlAll.setTag(position);
		return convertView;
	}

	/**
	 * Builds an appointment label from StartTime and EndTime in the form YYYY-MM-DDThh:mm:ss. For
	 * example, a start of 09:30 and an end of 11:30 give the label, then MM-DD 09:30-11:30, then
	 * the absolute value of twoTimeHour with the hours mark. Any failure, such as a missing key or
	 * a value with no time part, returns the empty string.
	 */
	private String getYueTimeStr(HashMap<String, Object> map)
	{		
		String yueTime= "";
		try
		{	
			String startTime =   ((String)map.get("StartTime")).replace("T", " ");
			String endTime = ((String)map.get("EndTime")).replace("T", " ");
			
			String[] startTimeCh = startTime.split(" ");	
			String[] endTimeCh	= endTime.split(" ");	
		
			int hours = OfenMethod.twoTimeHour(endTime, startTime);
			
			String[] startHourCh = startTimeCh[1].split(":");
			String[] endHourCh	= endTimeCh[1].split(":");
			
			String[] startyesrCh = startTimeCh[0].split("-");
			yueTime ="约定时间 "+startyesrCh[1]+"-"+startyesrCh[2]+" "+startHourCh[0]+":"+startHourCh[1]+"-"+endHourCh[0]+":"+endHourCh[1]+"("+Math.abs(hours)+"小时)";
		} catch (Exception e)
		{
			
		}
		return yueTime;
	}
	
	/**
	 * Turns a click into myOnClick(position, view). The view's tag must be an Integer, as getView
	 * sets it, or the cast fails.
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
	 * Treats time as epoch milliseconds and formats it as yyyy-MM-dd HH:mm in the default time
	 * zone, so "0" gives 1970-01-01 00:00 under UTC. A value that does not parse as a number has
	 * its stack trace printed and is returned unchanged.
	 */
	private String ConversionTimeFormat(String time)
	{
		 String conversionLastTime = time;
		 try
		 {
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			 conversionLastTime = sdf.format(new Date(Long.parseLong(time)));
		 }
		 catch (Exception e) 
		 {  
		        e.printStackTrace();  
		 }
		 return conversionLastTime;
	}

	/**
	 * Caches the views found in one inflated row.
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
	}
}
