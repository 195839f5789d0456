/*
 * Adapter that turns a list of appointment records, each a map of string values from a server,
 * into list rows. aboutType (1 or 2) picks which side's button labels, colours and cipher key
 * ("MeetCipher" or "Chiper") a row uses. getView maps the MeetStats and MeetRemarkState fields to
 * the button text, button background and which views are shown. It also pulls review stars and
 * times out of the nested "Remarks" list. Button and row taps go to the IAboutBtnListen set
 * through setListen. getYueTimeStr and ConversionTimeFormat reshape timestamps that use a 'T'
 * between date and time.
 */
package com.obderia.my;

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

/**
 * 约你Apdater
 * 
 */
public class AboutApdater extends BaseAdapter {
	private Context mContext;
	private LayoutInflater layoutInflater;
	/**
	 * Public and held by reference, so callers can change the rows directly. getView casts each
	 * entry to HashMap and reads its fields as Strings, so other Map types or value types fail
	 * there.
	 */
	public List<Map<String, Object>> aList;

	/**
	 * Both callbacks receive the same four values: parsed MeetStats, parsed MeetRemarkState,
	 * DUserMeetId, and EndTime with 'T' replaced by a space. clickListen fires from the status
	 * button and clickInfo from the whole content area.
	 */
	public interface IAboutBtnListen {
		void clickListen(int status, int remark, String id, String time);

		void clickInfo(int status, int remark, String id, String time);
	}

	private IAboutBtnListen iListen;

	public AboutApdater(Context context, List<Map<String, Object>> list,
			int about) {
		mContext = context;
		aList = list;
		// Only 1 and 2 are handled below. With any other value, most branches keep their default
		// texts.
		aboutType = about;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Field initializers run before the constructor body, so the constructor's value replaces this
	 * 1 even though the declaration appears later in the source.
	 */
	private int aboutType = 1;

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

	public class ViewHolder {
		public RoundImageView ivHead;
		public TextView tvNickName, tvTiem1, tvTime2, tvMeet, tvStar,
				tvRemark;
		public Button btStatus;
		public LinearLayout llStatus, llStar;
		public RatingBar rb;
		public RelativeLayout rlContent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (true) {
			holder = new ViewHolder();

			convertView = layoutInflater.inflate(R.layout.item_about, null);
			holder.ivHead = (RoundImageView) convertView
					.findViewById(R.id.ia_iv_head);
			holder.tvNickName = (TextView) convertView
					.findViewById(R.id.ia_tv_nickName);
			holder.tvTiem1 = (TextView) convertView.findViewById(R.id.ia_tv_time1);
			holder.tvTime2 = (TextView) convertView.findViewById(R.id.ia_tv_time2);
			holder.btStatus = (Button) convertView.findViewById(R.id.ia_bt_status);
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

		// A missing MeetStats or MeetRemarkState key reaches Integer.parseInt as null, which
		// throws NumberFormatException.
		final HashMap<String, Object> map = (HashMap<String, Object>) aList
				.get(position);
		holder.tvNickName.setText((CharSequence) map.get("Oname"));
		final String DUserMeetId = (String) map.get("DUserMeetId");

		// The star row starts hidden. The remark branch of status 4 is the only place that shows
		// it again.
		holder.llStar.setVisibility(View.GONE);
		String yueContent = "暗号：";
		String yueTime = getYueTimeStr(map);
		String btStatusStr ="答应赴约";
		// endTime is captured final so the click listeners below can pass it along unchanged.
		final String endTime = ((String) map.get("EndTime")).replace("T", " ");
		final int orderStatus = Integer.parseInt((String) map.get("MeetStats"));
		final int markStatus = Integer.parseInt((String) map
				.get("MeetRemarkState"));

		// Handled statuses are 0 to 4 and 11. Any other value keeps the initial button text and
		// the layout's visibility and background.
		switch (orderStatus) {
		case 0:
			String StartTime = ((String) map.get("StartTime")).replace("T", " ");
			// A negative getNewTimeCz result takes priority over aboutType and gives the same
			// label for both sides.
			if (OfenMethod.getNewTimeCz(StartTime) < 0) {
				yueContent = "暗号：" + map.get("MeetCipher");
				btStatusStr = "订单无效";
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);
			} else if (aboutType == 1) {
				yueContent = "暗号：" + map.get("MeetCipher");
				btStatusStr = "等TA答应";
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);

			} else if (aboutType == 2) {
				yueContent = "暗号：" + map.get("MeetCipher");
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);
				btStatusStr = "答应赴约";

			}
			holder.tvTime2.setText(yueTime);
			holder.tvRemark.setText(yueContent);
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);

			break;
		case 1:
			// Both sides get the same button text but read the cipher from different keys:
			// "Chiper" for type 1 and "MeetCipher" for type 2.
			if (aboutType == 1) {
				yueContent = "暗号：" + map.get("Chiper");
				btStatusStr = "确定见面";
			} else if (aboutType == 2) {
				yueContent = "暗号：" + map.get("MeetCipher");
				btStatusStr = "确定见面";
			}

			holder.tvTime2.setText(yueTime);
			holder.tvRemark.setText(yueContent);
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);
			holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);
			break;
		case 2:
			// Status 2 and status 3 mirror each other with the sides swapped. Status 2 for type 1
			// looks like status 3 for type 2 (green, "MeetCipher"), and the other pair is red and
			// reads "Chiper".
			if (aboutType == 1) {
				yueContent = "暗号：" + map.get("MeetCipher");
				btStatusStr = "等TA确认";
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);

			} else if (aboutType == 2) {
				yueContent = "暗号：" + map.get("Chiper");
				btStatusStr = "确认见面";
				holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);

			}

			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);

			holder.tvTime2.setText(yueTime);
			holder.tvRemark.setText(yueContent);
			break;
		case 3:
			if (aboutType == 2) {
				yueContent = "暗号：" + map.get("MeetCipher");
				btStatusStr = "等TA确认";
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);

			} else if (aboutType == 1) {
				yueContent = "暗号：" + map.get("Chiper");
				btStatusStr = "确认见面";
				holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);

			}

			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);

			holder.tvTime2.setText(yueTime);
			holder.tvRemark.setText(yueContent);
			break;
		case 4:
			float endt = OfenMethod.getNewTimeCz(endTime);
			// A positive getNewTimeCz(endTime) takes the in-progress branch. Zero or negative
			// falls to the review display.
			if (endt > 0) {
				btStatusStr = "进行中";
				holder.btStatus.setBackgroundResource(R.drawable.about_green_bg);

				if (aboutType == 1) {
					yueContent = "暗号：" + map.get("MeetCipher");
				} else if (aboutType == 2) {
					yueContent = "暗号：" + map.get("Chiper");
				}

				holder.tvRemark.setVisibility(View.VISIBLE);
				holder.tvTime2.setVisibility(View.VISIBLE);
				holder.tvMeet.setVisibility(View.INVISIBLE);

				holder.tvTime2.setText(yueTime);
				holder.tvRemark.setText(yueContent);
			} else {
				ArrayList<HashMap<String, Object>> remarkList = (ArrayList<HashMap<String, Object>>) map
						.get("Remarks");
				HashMap<String, Object> remarkMeAboutMap = null;
				HashMap<String, Object> remarkAboutMeMap = null;
				// With one remark, both maps become clones of it. With two, the one whose ParentId
				// is "0" goes to remarkMeAboutMap and the other to remarkAboutMeMap. If both have
				// ParentId "0", the later one wins and remarkAboutMeMap stays null. Any other size
				// leaves both maps null.
				if (remarkList != null) {
					if (remarkList.size() == 1) {
						HashMap<String, Object> remarkMap1 = remarkList.get(0);
						String s = (String) remarkMap1.get("ParentId");
						remarkMeAboutMap = (HashMap<String, Object>) remarkMap1
								.clone();
						remarkAboutMeMap = (HashMap<String, Object>) remarkMap1
								.clone();
					} else if (remarkList.size() == 2) {
						for (HashMap<String, Object> remarkMap2 : remarkList) {
							if ("0".equals(remarkMap2.get("ParentId"))) {
								remarkMeAboutMap = (HashMap<String, Object>) remarkMap2
										.clone();
							} else {
								remarkAboutMeMap = (HashMap<String, Object>) remarkMap2
										.clone();
							}
						}
					}
				}

				String remarkTime = "";
				// A MeetRemarkState outside 0 to 3 leaves the cipher label and button text at
				// their defaults.
				switch (markStatus) {
				case 0:
					holder.llStar.setVisibility(View.GONE);
					holder.tvTime2.setVisibility(View.VISIBLE);
					holder.tvTime2.setText(yueTime);
					yueContent = "暗号：" + map.get("Chiper");
					if (aboutType == 1) {
						btStatusStr = "未评论";
					} else {
						btStatusStr = "等TA评论";
					}
					holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);
					holder.btStatus.setClickable(true);

					break;
				// Only this case appends the remark time to the star text. Float.parseFloat on a
				// missing TotalStars throws.
				case 1: {
					holder.llStar.setVisibility(View.VISIBLE);
					holder.tvTime2.setVisibility(View.GONE);
					String RemarksA = "";
					if (remarkMeAboutMap != null) {
						RemarksA = (String) remarkMeAboutMap.get("Remarks");
						String TotalStars = (String) remarkMeAboutMap
								.get("TotalStars");
						String RemarkTime = (String) remarkMeAboutMap
								.get("RemarkTime");
						remarkTime = ConversionTimeFormat(RemarkTime);
						holder.tvStar.setText("评论星级" + TotalStars + " " + remarkTime);
						holder.rb.setRating(Float.parseFloat(TotalStars));
					}

					if (aboutType == 1) {
						btStatusStr = "已评论";
						yueContent = "我的评论：" + RemarksA;
						holder.btStatus.setBackgroundResource(R.drawable.about_bt_purple);
					} else if (aboutType == 2) {
						yueContent = "对方评论：" + RemarksA;
						btStatusStr = "未评论";
						holder.btStatus.setBackgroundResource(R.drawable.about_bt_red);
						holder.btStatus.setClickable(true);

					}
					holder.tvTiem1.setText(remarkTime);

					break;
				}
				case 2:
					holder.llStar.setVisibility(View.VISIBLE);
					holder.tvTime2.setVisibility(View.GONE);
					// Type 1 reads remarkMeAboutMap and type 2 reads remarkAboutMeMap, but both
					// use the same other-party label prefix.
					if (aboutType == 1) {
						btStatusStr = "已评论";
						if (remarkMeAboutMap != null) {
							String RemarksA = (String) remarkMeAboutMap
									.get("Remarks");
							String TotalStars = (String) remarkMeAboutMap
									.get("TotalStars");
							String RemarkTime = (String) remarkMeAboutMap
									.get("RemarkTime");
							remarkTime = ConversionTimeFormat(RemarkTime);
							yueContent = "对方评论：" + RemarksA;
							holder.tvStar.setText("评论星级" + TotalStars);
							holder.rb.setRating(Float.parseFloat(TotalStars));
						}
					} else if (aboutType == 2) {
						btStatusStr = "已评论";
						if (remarkAboutMeMap != null) {
							String RemarksA = (String) remarkAboutMeMap
									.get("Remarks");
							String TotalStars = (String) remarkAboutMeMap
									.get("TotalStars");
							holder.tvStar.setText("评论星级" + TotalStars);
							holder.rb.setRating(Float.parseFloat(TotalStars));
							yueContent = "对方评论：" + RemarksA;
							String RemarkTime = (String) remarkAboutMeMap
									.get("RemarkTime");
							remarkTime = ConversionTimeFormat(RemarkTime);
						}

					}
					holder.tvTiem1.setText(remarkTime);
					holder.btStatus.setBackgroundResource(R.drawable.about_bt_purple);

					break;
				case 3:
					holder.llStar.setVisibility(View.VISIBLE);
					holder.tvTime2.setVisibility(View.GONE);
					btStatusStr = "已评论";
					// Unlike case 2, both sides read remarkMeAboutMap here.
					if (remarkMeAboutMap != null) {
						String RemarksA = (String) remarkMeAboutMap
								.get("Remarks");
						String TotalStars = (String) remarkMeAboutMap
								.get("TotalStars");
						String RemarkTime = (String) remarkMeAboutMap
								.get("RemarkTime");
						remarkTime = ConversionTimeFormat(RemarkTime);
						yueContent = "对方评论：" + RemarksA;
						holder.tvStar.setText("评论星级" + TotalStars);
						holder.rb.setRating(Float.parseFloat(TotalStars));
					}
					holder.tvTiem1.setText(remarkTime);
					holder.btStatus.setBackgroundResource(R.drawable.about_bt_purple);

					break;
				}

				holder.tvRemark.setText(yueContent);
				holder.tvRemark.setVisibility(View.VISIBLE);
				holder.tvMeet.setVisibility(View.INVISIBLE);
				// This runs after the inner switch, so the star row ends up visible for every
				// MeetRemarkState, including 0.
				holder.llStar.setVisibility(View.VISIBLE);
			}

			break;
		case 11:
			if (aboutType == 1) {
				btStatusStr = "TA拒绝赴约";
			} else if (aboutType == 2) {
				btStatusStr = "已拒绝赴约";
			}
			// For a refusal, the "Chiper" field supplies the reason text for both sides.
			yueContent = "拒绝理由：" + map.get("Chiper");
			holder.tvTime2.setText(yueTime);
			holder.tvRemark.setText(yueContent);
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.tvTime2.setVisibility(View.VISIBLE);
			holder.tvMeet.setVisibility(View.INVISIBLE);
			holder.btStatus.setBackgroundResource(R.drawable.about_bt_purple);

			break;

		default:
			break;
		}

		// Every branch only chooses the string, and it is applied once here.
		holder.btStatus.setText(btStatusStr);

		holder.btStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// iListen is read when the tap happens, so setListen may be called after rows are
				// built but must come before the first tap.
				iListen.clickListen(orderStatus, markStatus, DUserMeetId,
						endTime);
			}
		});

		holder.rlContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				iListen.clickInfo(orderStatus, markStatus, DUserMeetId, endTime);
			}
		});

		String Opic = (String) map.get("Opic");
		// The avatar URL is BasicString.PicUrl followed by Opic. A missing Opic appends the text
		// "null".
		OfenMethod.loadImage(mContext, BasicString.PicUrl + Opic,
				holder.ivHead);
		return convertView;
	}

	/**
	 * 约定时间
	 */
	private String getYueTimeStr(HashMap<String, Object> map) {
		// Returns an empty string when anything below throws, such as a missing key or a timestamp
		// with no time part. For start "yyyy-MM-ddT21:30:00" and end "yyyy-MM-ddT23:30:00", the
		// result is "约定时间 MM-dd 21:30-23:30(N小时)". The seconds are dropped and N is the absolute
		// value of twoTimeHour.
		String yueTime = "";
		try {
			String StartTime = ((String) map.get("StartTime"))
					.replace("T", " ");
			String EndTime = ((String) map.get("EndTime")).replace("T", " ");
			String[] sTime = StartTime.split(" ");
			String[] eTime = EndTime.split(" ");
			int minute = OfenMethod.twoTimeHour(EndTime, StartTime);
			String[] sHour = sTime[1].split(":");
			String[] eHour = eTime[1].split(":");

			String[] syear = sTime[0].split("-");
			yueTime = "约定时间 " + syear[1] + "-" + syear[2] + " " + sHour[0]
					+ ":" + sHour[1] + "-" + eHour[0] + ":" + eHour[1] + "("
					+ Math.abs(minute) + "小时)";
		} catch (Exception e) {

		}
		return yueTime;
	}

	private String ConversionTimeFormat(String time) {
		String RemarkTime = "";
		// The 'T' becomes a space, then the seconds are cut off, so "yyyy-MM-ddT21:05:33" gives
		// "yyyy-MM-dd 21:05". There is no catch, so a null time or one without a time part throws
		// to the caller.
		String[] times = time.replace("T", " ").split(" ");
		String[] atime = times[1].split(":");
		RemarkTime = times[0] + " " + atime[0] + ":" + atime[1];
		return RemarkTime;
	}

	public void setListen(IAboutBtnListen listen) {
		iListen = listen;
	}

}
