/*
 * Shows a list of meeting records as rows, each row a map of server fields such as "MeetStats",
 * "MeetRemarkState", "StartTime" and "EndTime". getView picks each row's button label, button
 * background, remark text and which views show. It decides this from the meeting status and, for
 * finished meetings, the review status. It also checks whether the current user (ownUserId) is the
 * one who asked for the meeting, by comparing with "Meet_UserId". Taps on the status button and on
 * the row body go to the IAboutBtnListen given to setListen. getYueTimeStr and
 * ConversionTimeFormat turn the "T"-separated timestamps into display text.
 */
package com.obderia.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The caller's list itself is kept, so its changes show once notifyDataSetChanged is called,
	 * because getCount and getView read it each time.
	 */
	public List<Map<String, Object>> aList;
	private LayoutInflater layoutInflater;
	private int aboutType = 1;
	/**
	 * Compared with each row's "Meet_UserId" to tell whether the current user asked for the
	 * meeting or was asked.
	 */
	private String ownUserId = "";

	public MessageAdapter(Context context, List<Map<String, Object>> list,
			String userId) {
		mContext = context;
		aList = list;
		this.ownUserId = userId;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Holds the views of one inflated row so getView looks each up only once per inflation.
	 */
	public class ViewHolder {
		public RoundImageView ivHead;
		public TextView tvNickName;
		public TextView tvTime2;
		public TextView tvTiem1;
		public Button btStatus;
		public LinearLayout llStatus;
		public TextView tvMeet;
		public TextView tvStar;
		public RatingBar rb;
		public TextView tvRemark;
		public LinearLayout llStar;
		public RelativeLayout rlContent;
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
		// The position serves as the id, so ids follow list order rather than meeting ids.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		String orderStatusStr = "";
		String beMeetedUserId = "";
		String meetTime2 = "";
		String markStatusStr = "";
		// This label stays on the button when the status matches no case below, for example a
		// "MeetStats" of 5.
		String btStatusStr = "答应赴约";
		String Remarks = "";
		String TotalStars = "";
		String RemarkTime = "";
		ViewHolder holder = null;
		if (true) {// 每次都新建行视图，不复用 convertView
			holder = new ViewHolder();
			// Each call inflates a fresh row, so nothing set for an earlier row carries over into
			// this one.
			convertView = layoutInflater.inflate(R.layout.item_about, null);
			holder.ivHead = (RoundImageView) convertView
					.findViewById(R.id.ia_iv_head);
			holder.tvNickName = (TextView) convertView
					.findViewById(R.id.ia_tv_nickName);
			holder.tvTiem1 = (TextView) convertView
					.findViewById(R.id.ia_tv_time1);
			holder.tvTime2 = (TextView) convertView
					.findViewById(R.id.ia_tv_time2);
			holder.btStatus = (Button) convertView
					.findViewById(R.id.ia_bt_status);
			holder.llStatus = (LinearLayout) convertView
					.findViewById(R.id.ia_ll_status);

			holder.tvMeet = (TextView) convertView.findViewById(R.id.ia_tv_meet);
			holder.tvStar = (TextView) convertView.findViewById(R.id.ia_tv_star);
			holder.rb = (RatingBar) convertView.findViewById(R.id.ia_rb);
			holder.tvRemark = (TextView) convertView
					.findViewById(R.id.ia_tv_remark);
			holder.llStar = (LinearLayout) convertView
					.findViewById(R.id.about_ll_star);
			holder.rlContent = (RelativeLayout) convertView
					.findViewById(R.id.ia_rl_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cast needs every list entry to be a HashMap; any other Map implementation throws
		// ClassCastException here.
		final HashMap<String, Object> map = (HashMap<String, Object>) aList
				.get(position);
		holder.tvNickName.setText((CharSequence) map.get("Oname"));
		final String DUserMeetId = (String) map.get("DUserMeetId");// 约见ID
		// The star area starts hidden and only the review branches of status 4 show it again.
		holder.llStar.setVisibility(View.GONE);
		final String meetUserId = (String) map.get("Meet_UserId");// 约见人ID
		beMeetedUserId = (String) map.get("BeMeeted_UserId");// 被约见人ID

		// This default stays when a status-4 finished meeting has a review status outside 0–3.
		String remarkStr = "暗号：";
		String timeStr = getYueTimeStr(map);
		orderStatusStr = (String) map.get("MeetStats");
		markStatusStr = (String) map.get("MeetRemarkState");
		// Integer.parseInt throws NumberFormatException when "MeetStats" or "MeetRemarkState" is
		// missing or not numeric. Both values are captured for the click callbacks.
		final int orderStatus = Integer.parseInt(orderStatusStr);
		final int markStatus = Integer.parseInt(markStatusStr);
		// "EndTime" must be present. Turning "T" into a space gives the "date time" form that
		// getNewTimeCz and the listeners receive.
		final String endTime = ((String) map.get("EndTime")).replace("T", " ");
		switch (orderStatus) {
		case 11:// 拒绝约定
			// Only the label depends on the side. Both sides see the rejection reason, which is
			// read from "Chiper".
			if (meetUserId.equals(ownUserId)) {
				btStatusStr = "TA拒绝赴约";
			} else {
				btStatusStr = "已拒绝赴约";
			}
			remarkStr = "拒绝理由："
					+ map.get("Chiper");
			holder.tvTime2.setText(timeStr);
			holder.tvRemark.setText(remarkStr);
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);
			holder.btStatus.setBackgroundResource(R.drawable.about_bt_purple);
			break;
		case 0:
			// A negative value is treated as a start time already passed. Both branches show
			// "MeetCipher" whichever side the user is on.
			float time = OfenMethod.getNewTimeCz(((String) map.get("StartTime"))
					.replace("T", " "));
			if (time < 0) {// 表示时间已经过去，订单无效
				remarkStr = "暗号：" + map.get("MeetCipher");
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);
				btStatusStr = "订单无效";
			} else {
				if (meetUserId.equals(ownUserId)) {
					remarkStr = "暗号：" + map.get("MeetCipher");
					btStatusStr = "等TA答应";
					holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);
				} else {
					remarkStr = "暗号：" + map.get("MeetCipher");
					holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);
					btStatusStr = "答应赴约";
				}
			}
			holder.tvTime2.setText(timeStr);
			holder.tvRemark.setText(remarkStr);
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);
			break;
		case 1:// （2/待-确定见面）
			// In statuses 1–4 the asker and the other side are shown different keys: "Chiper" for
			// one side and "MeetCipher" for the other.
			if (meetUserId.equals(ownUserId)) {
				remarkStr = "暗号：" + map.get("Chiper");
				btStatusStr = "确定见面";
			} else {
				remarkStr = "暗号：" + map.get("MeetCipher");
				btStatusStr = "确定见面";
			}
			holder.tvTime2.setText(timeStr);
			holder.tvRemark.setText(remarkStr);
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);
			holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);
			break;
		case 2:// （1/尚-待确认）
			// In status 2 the asker waits with a green button and the other side gets a red one.
			// Status 3 swaps these roles.
			if (meetUserId.equals(ownUserId)) {
				remarkStr = "暗号：" + map.get("MeetCipher");
				btStatusStr = "等TA确认";
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);
			} else {
				remarkStr = "暗号：" + map.get("Chiper");
				btStatusStr = "确认见面";
				holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);
			}
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);
			holder.tvTime2.setText(timeStr);
			holder.tvRemark.setText(remarkStr);
			break;
		case 3:// （2/待-待确认）
			if (meetUserId.equals(ownUserId)) {
				remarkStr = "暗号：" + map.get("Chiper");
				btStatusStr = "确认见面";
				holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);
			} else {
				remarkStr = "暗号：" + map.get("MeetCipher");
				btStatusStr = "等TA确认";
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);
			}
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);
			holder.tvTime2.setText(timeStr);
			holder.tvRemark.setText(remarkStr);
			break;
		case 4:// （进行中）
			// A positive value means the end time is still ahead. Otherwise the branch below shows
			// the review state.
			float lastTime = OfenMethod.getNewTimeCz(endTime);
			if (lastTime > 0) {// 结束时间未到，约见进行中
				btStatusStr = "进行中";
				holder.btStatus
						.setBackgroundResource(R.drawable.about_green_bg);
				if (meetUserId.equals(ownUserId)) {
					remarkStr = "暗号：" + map.get("MeetCipher");
				} else {
					remarkStr = "暗号：" + map.get("Chiper");
				}
				holder.tvRemark.setVisibility(View.VISIBLE);
				holder.tvTime2.setVisibility(View.VISIBLE);
				holder.tvMeet.setVisibility(View.INVISIBLE);
				holder.tvTime2.setText(timeStr);
				holder.tvRemark.setText(remarkStr);
			} else {
				// With one remark, both views share it. With two, each is read in turn:
				// ParentId "0" fills meAboutMap, anything else fills aboutMeMap. Any other count
				// leaves both null.
				ArrayList<HashMap<String, Object>> remarks = (ArrayList<HashMap<String, Object>>) map
						.get("Remarks");
				HashMap<String, Object> aboutMeMap = null;
				HashMap<String, Object> meAboutMap = null;
				if (remarks != null) {
					// --//ParentId ：父评论ID ，0为用户对约见的评论，1为约见人对用户的评论
					if (remarks.size() == 1) {// 查看是谁的评论
						HashMap<String, Object> reMap = remarks.get(0);
						String parentId = (String) reMap.get("ParentId");
						meAboutMap = reMap;
						aboutMeMap = reMap;
					} else if (remarks.size() == 2) {
						for (HashMap<String, Object> reMap2 : remarks) {
							String parentId = (String) reMap2.get("ParentId");
							if ("0".equals(parentId)) {
								meAboutMap = reMap2;
							} else {
								aboutMeMap = reMap2;
							}
						}
					}
				}

				switch (markStatus) {
				// Review status 0: the asker is prompted to review, and the other side waits.
				case 0:
					holder.llStar.setVisibility(View.VISIBLE);
					holder.tvTime2.setVisibility(View.VISIBLE);
					holder.tvTime2.setText(timeStr);
					remarkStr = "暗号：" + map.get("Chiper");
					holder.btStatus
							.setBackgroundResource(R.drawable.about_bt_red);
					holder.btStatus.setClickable(true);
					if (meetUserId.equals(ownUserId)) {
						btStatusStr = "未评论";
					} else {
						btStatusStr = "等TA评论";
					}
					break;
				case 1:
					holder.llStar.setVisibility(View.VISIBLE);
					holder.tvStar.setVisibility(View.VISIBLE);
					holder.tvTime2.setVisibility(View.VISIBLE);
					// Without meAboutMap, Remarks stays "", so the text below reads just the
					// prefix. Float.parseFloat throws if "TotalStars" is missing.
					if (meAboutMap != null) {
						Remarks = (String) meAboutMap.get("Remarks");
						TotalStars = (String) meAboutMap.get("TotalStars");
						RemarkTime = (String) meAboutMap.get("RemarkTime");
						meetTime2 = ConversionTimeFormat(RemarkTime);
						String remarksStr = "对方评论：" + Remarks;
						holder.tvStar.setText("评论星级" + TotalStars + " "
								+ meetTime2);
						holder.rb.setRating(Float.parseFloat(TotalStars));
					}
					if (meetUserId.equals(ownUserId)) {
						btStatusStr = "已评论";
						remarkStr = "我的评论：" + Remarks;
						holder.btStatus
								.setBackgroundResource(R.drawable.about_bt_purple);
					} else {
						remarkStr = "对方评论：" + Remarks;
						btStatusStr = "未评论";
						holder.btStatus
								.setBackgroundResource(R.drawable.about_bt_red);
						holder.btStatus.setClickable(true);
					}
					break;
				case 2:
					holder.llStar.setVisibility(View.VISIBLE);
					holder.tvTime2.setVisibility(View.VISIBLE);
					holder.tvStar.setVisibility(View.VISIBLE);
					// Each side reads a different remark: the asker reads meAboutMap and the other
					// side reads aboutMeMap. When that map is null, meetTime2 stays "" and the
					// time row is empty.
					if (meetUserId.equals(ownUserId)) {
						btStatusStr = "已评论";
						if (meAboutMap != null) {
							Remarks = (String) meAboutMap.get("Remarks");
							TotalStars = (String) meAboutMap
									.get("TotalStars");
							RemarkTime = (String) meAboutMap
									.get("RemarkTime");
							meetTime2 = ConversionTimeFormat(RemarkTime);
							remarkStr = "对方评论：" + Remarks;
							holder.tvStar.setText("评论星级" + TotalStars);
							holder.rb.setRating(Float.parseFloat(TotalStars));
						}
					} else {
						btStatusStr = "已评论";
						if (aboutMeMap != null) {
							Remarks = (String) aboutMeMap.get("Remarks");
							TotalStars = (String) aboutMeMap
									.get("TotalStars");
							holder.tvStar.setText("评论星级" + TotalStars);
							holder.rb.setRating(Float.parseFloat(TotalStars));
							remarkStr = "对方评论：" + Remarks;
							RemarkTime = (String) aboutMeMap
									.get("RemarkTime");
							meetTime2 = ConversionTimeFormat(RemarkTime);
						}
					}
					holder.tvTiem1.setText(meetTime2);
					holder.tvTiem1.setVisibility(View.VISIBLE);
					holder.btStatus
							.setBackgroundResource(R.drawable.about_bt_purple);
					break;
				case 3:
					holder.llStar.setVisibility(View.VISIBLE);
					holder.tvStar.setVisibility(View.VISIBLE);
					holder.tvTime2.setVisibility(View.VISIBLE);
					btStatusStr = "已评论";
					// When no remark is present, placeholder texts are shown instead of stars.
					if (meAboutMap != null) {
						Remarks = (String) meAboutMap.get("Remarks");
						TotalStars = (String) meAboutMap.get("TotalStars");
						RemarkTime = (String) meAboutMap.get("RemarkTime");
						meetTime2 = ConversionTimeFormat(RemarkTime);
						remarkStr = "对方评论：" + Remarks;
						holder.tvStar.setText("评论星级" + TotalStars);
						holder.rb.setRating(Float.parseFloat(TotalStars));
					} else {
						holder.tvStar.setText("评论星级:");
						remarkStr = "对方评论：未评论";
					}
					holder.tvTiem1.setVisibility(View.VISIBLE);
					holder.tvTiem1.setText(meetTime2);
					holder.btStatus
							.setBackgroundResource(R.drawable.about_bt_purple);
					break;
				}
				holder.tvRemark.setText(remarkStr);
				holder.tvRemark.setVisibility(View.VISIBLE);
				holder.tvMeet.setVisibility(View.INVISIBLE);
			}
			break;
		}
		holder.btStatus.setText(btStatusStr);
		// The anonymous listeners capture the row's values at bind time. They read iListen only
		// when tapped, so a later setListen reaches rows already shown.
		holder.btStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iListen.clickListen(orderStatus, markStatus, DUserMeetId,
						meetUserId, endTime);
			}
		});
		holder.rlContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iListen.clickInfo(orderStatus, markStatus, DUserMeetId,
						meetUserId, endTime);
			}
		});
		// This replaces the "Oname" nickname set earlier. The asker sees the invited person's name
		// and picture; the other side sees the asker's. The picture URL is BasicString.PicUrl
		// followed by the stored file name.
		if (meetUserId.equals(ownUserId)) {
			holder.tvNickName.setText((CharSequence) map.get("BeName"));
			String Opic = (String) map.get("BeHeadpic");
			OfenMethod.loadImage(mContext, BasicString.PicUrl+ Opic, holder.ivHead);
		} else {
			holder.tvNickName.setText((CharSequence) map.get("Nickname"));
			String Opic = (String) map.get("Head_pic");
			OfenMethod.loadImage(mContext, BasicString.PicUrl+ Opic, holder.ivHead);
		}
		return convertView;
	}

	// 拼装日程时间-月日
	private String getYueTimeStr(HashMap<String, Object> map) {
		// If any step throws, for example from a missing key or a value without a time part, the
		// empty string is returned.
		String timeStr = "";
		try {
			String startTime = ((String) map.get("StartTime")).replace("T", " ");
			String endTime = ((String) map.get("EndTime")).replace("T", " ");
			String[] startTimeCh = startTime.split(" ");
			String[] endTimeCh = endTime.split(" ");
			// The sign of this count is dropped below, so the order of the two times does not
			// affect the shown hours.
			int hours = OfenMethod.twoTimeHour(endTime, startTime);
			String[] startHourCh = startTimeCh[1].split(":");
			String[] endHourCh = endTimeCh[1].split(":");
			String startyesrCh[] = startTimeCh[0].split("-");
			// Month and day come from the start date only. For start 14:30:00 and end 16:30:00 the
			// text is "约定时间 MM-dd 14:30-16:30(N小时)".
			timeStr = "约定时间 " + startyesrCh[1] + "-" + startyesrCh[2] + " "
					+ startHourCh[0] + ":" + startHourCh[1] + "-"
					+ endHourCh[0] + ":" + endHourCh[1] + "("
					+ Math.abs(hours) + "小时)";
		} catch (Exception e) {
		}
		return timeStr;
	}

	private String ConversionTimeFormat(String time) {
		// Drops the seconds, so "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm". A null value, or
		// one with no time part, throws.
		String[] timeCh = time.replace("T", " ").split(" ");
		String[] hourCh = timeCh[1].split(":");
		String time2 = timeCh[0] + " " + hourCh[0] + ":" + hourCh[1];
		return time2;
	}

	/**
	 * Stays null until setListen is called; the click listeners dereference it directly.
	 */
	private IAboutBtnListen iListen;

	public interface IAboutBtnListen {
		/**
		 * The row passes state as MeetStats, state2 as MeetRemarkState, infoId as DUserMeetId,
		 * userId as the asker's id, and time as the end time with "T" replaced.
		 */
		public void clickListen(int state, int state2, String infoId,
				String userId, String time);
		public void clickInfo(int state, int state2, String infoId,
				String userId, String time);
	}

	public void setListen(IAboutBtnListen iL) {
		iListen = iL;
	}

}
