/*
 * Shows one user's profile and one of their skill offers, and lets the viewer chat with that user
 * or book the skill for a chosen date and time range. findViewById reads the stored account ids
 * and the intent extras, then starts getUeseDetails; its reply, handled as message 1, fills the
 * profile and photo carousel and only then calls getOrderDetails, whose reply (message 2) fills
 * the skill fields and sets payMoney and payType. Each network call runs on its own thread and
 * hands the raw response string, empty on failure, to handler on the main thread. Booking
 * validates the picks, prices the order and opens yuePlayActivity for a result; result code 1
 * closes this screen.
 */
package com.obderia.needandskills;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.MyScrollView;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.my.AccountTopUp;
import com.obderia.userinfo.DataSet;
import com.obderia.userinfo.Report;
import com.obderia.userinfo.pic.ADInfo;
import com.obderia.userinfo.pic.CycleViewPager;
import com.obderia.userinfo.pic.ViewFactory;
import com.loveplusplus.demo.image.ImagePagerActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zalbetix.activity.yuePlayActivity;
import com.zalbetix.view.DialogDateChoose;
import com.zalbetix.view.DialogTimeRange;

import im.activity.BarChatActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownSkillsDetails extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Carousel fragment, looked up in initialize and read again by the image click listener.
	 */
	private CycleViewPager cycleViewPager;
	private SharedPreferences sp;
	private LinearLayout llBack, llShare, llReport;
	private Button btChat, btOrder;
	private TextView tvCiy, tvDaRenNum, tvInfo, tvSigntrue, tvSkillsName,
			tvDeteils, tvDate, tvTime, tvPrice, tvOrderWay, tvAddress,
			tvTimeType;
	private RelativeLayout rlTime, rlDate;
	private RoundImageView ivHead;
	private ImageView ivVoice, ivSexBg;
	MyScrollView sv;
	/**
	 * uid and ownUserId come from the "userInfo" preferences and userId and Recordid from the
	 * intent; ownUserId equal to userId means the viewer is looking at their own skill, which
	 * blocks chat and booking.
	 */
	String uid, userId, ownUserId,Recordid;
	/**
	 * Filled from the profile reply; all stay null until it arrives, and phone forms the chat
	 * address.
	 */
	String phone, head, sex, nickName;
	/**
	 * date is "yyyy-MM-dd" from the date dialog and startTime/endTime come from the range dialog;
	 * an empty string means not chosen yet, and payType/payMoney stay null until the skill reply
	 * succeeds, which onClick checks before booking.
	 */
	String date = "", startTime = "", endTime = "",payType,payMoney;
	/**
	 * Voice file name from the profile reply, appended to BasicString.SayUrl when played.
	 */
	String SelfMp3;
	AnimationDrawable rocketAnimation;
	/**
	 * Carousel image URLs; starts empty, is replaced by the profile reply and is passed whole to
	 * the image pager.
	 */
	String pic[] = new String[] {};
	/**
	 * Used only to post the scroll reset to the main queue.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void findViewById() {
		setContentView(R.layout.down_skills_details);
		sp = this.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");
		llBack = (LinearLayout) this.findViewById(R.id.dsd_ll_back);
		llShare = (LinearLayout) this.findViewById(R.id.dsd_ll_share);
		llReport = (LinearLayout) this.findViewById(R.id.dsd_ll_report);
		llBack.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llReport.setOnClickListener(this);
		ivVoice = (ImageView) this.findViewById(R.id.dsd_iv_voice);
		ivVoice.setOnClickListener(this);
		ivSexBg = (ImageView) this.findViewById(R.id.dsd_iv_sex_bg);
		ivHead = (RoundImageView) findViewById(R.id.dsd_user_head);
		tvDaRenNum = (TextView) this.findViewById(R.id.dsd_tv_special_nickname);
		tvCiy = (TextView) this.findViewById(R.id.dsd_tv_city);
		tvInfo = (TextView) this.findViewById(R.id.dsd_tv_info);
		tvSkillsName = (TextView) this.findViewById(R.id.dsd_tv_skill_name);
		tvDeteils = (TextView) this.findViewById(R.id.dsd_tv_details);
		tvDate = (TextView) this.findViewById(R.id.dsd_tv_date);
		tvTime = (TextView) this.findViewById(R.id.dsd_tv_time);
		tvPrice = (TextView) this.findViewById(R.id.dsd_tv_price);
		tvOrderWay = (TextView) this.findViewById(R.id.dsd_tv_order_way);
		tvAddress = (TextView) this.findViewById(R.id.dsd_tv_address);
		tvSigntrue = (TextView) this.findViewById(R.id.dsd_tv_signature);
		tvTimeType=(TextView)this.findViewById(R.id.dsd_tv_dq);
		btChat = (Button) this.findViewById(R.id.dsd_bt_chat);
		btOrder = (Button) this.findViewById(R.id.dsd_bt_order);
		btChat.setOnClickListener(this);
		btOrder.setOnClickListener(this);
		rlDate = (RelativeLayout) this.findViewById(R.id.dsd_rl_date);
		rlTime = (RelativeLayout) this.findViewById(R.id.dsd_rl_time);
		rlDate.setOnClickListener(this);
		rlTime.setOnClickListener(this);
		// getExtras is used without a null check, so the caller must supply both "userId" and
		// "skillsId".
		Bundle b = this.getIntent().getExtras();
		userId = b.getString("userId");
		Recordid = b.getString("skillsId");
		sv = (MyScrollView) this.findViewById(R.id.dsd_my_scrollview);
		// Posting the scroll instead of calling it directly runs it after this method returns,
		// once the layout has been set.
		Runnable mScrollToRunnable = new Runnable() {
			public void run() {
				sv.scrollTo(0, 0);
			}
		};
		// Starts the load chain; the skill request is sent only from the handler after the profile
		// reply is parsed.
		getUeseDetails();
		mHandler.post(mScrollToRunnable);
		configImageLoader();
	}

	/**
	 * Posts uid and userId to GetUserDetail; if sending throws, returnStr stays "" and message 1
	 * is still sent, so the handler always receives a reply.
	 */
	private void getUeseDetails() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetUserDetail";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("userId", userId);
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							DownSkillsDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// handler was created on the main thread during construction, so this message is
				// handled there and the UI can be touched.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Same pattern as getUeseDetails with the skill record id; the reply arrives as message 2.
	 */
	private void getOrderDetails() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetSkillDetail";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("Recordid", Recordid);
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							DownSkillsDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Posts a booking for the chosen slot to CbSkills; its reply is handled as message 3.
	 */
	private void downOrder() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "CbSkills";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// Both times share the one chosen date, so the booked range never crosses
				// midnight.
				params.put("StartTime", date + " " + startTime);
				params.put("EndTime", date + " " + endTime);
				params.put("Recordid", Recordid);
				params.put("Content", "hello");
				try {
					// If ConfigMap throws, the exception is dropped and the map built above is
					// sent as it is.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							DownSkillsDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	@SuppressLint("NewApi")
	private void initialize() {
		this.cycleViewPager = (CycleViewPager) this.getFragmentManager()
				.findFragmentById(R.id.dsd_fragment_cycle_viewpager_content);
		for (int i = 0; i < pic.length; i++) {
			ADInfo info = new ADInfo();
			info.setUrl(pic[i]);
			infos.add(info);
		}
		if (infos.size() == 1) {
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
			}
		} else {
			views.add(ViewFactory.getImageView(this, infos.get(infos.size() - 1)
					.getUrl()));
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
			}
			views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
		}
		// Several images loop and advance on their own every 5000 ms; a single image neither loops
		// nor moves.
		if (infos.size() > 1) {
			cycleViewPager.setCycle(true);
			cycleViewPager
					.setData(views, infos, this.mAdCycleViewListener);
			cycleViewPager.setWheel(true);
			cycleViewPager.setTime(5000);
			cycleViewPager.setIndicatorCenter();
		} else {
			cycleViewPager.setCycle(false);
			cycleViewPager
					.setData(views, infos, this.mAdCycleViewListener);
			cycleViewPager.setWheel(false);
			cycleViewPager.setIndicatorCenter();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the report case uses this bundle.
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.dsd_ll_back:
			backActivity();
			break;
		case R.id.dsd_bt_chat:
			if (ownUserId.equals(userId)) {
				disPlay("亲，你在和自己说话哟");
			} else {
				getUserInfom(nickName);
			}
			break;
		case R.id.dsd_bt_order:
			if (ownUserId.equals(userId)) {
				disPlay("亲，你在预约自己哟");
			} else {
				// Checks run in order: date, then start time, then whether the skill reply has set
				// the price fields.
				if (date.equals("")) {
					disPlay("预约日期未设置");
				} else if (startTime.equals("")) {
					disPlay("预约时间未设置");
				} else if (payMoney == null || payType == null) {
					disPlay("技能信息未加载");
				} else {
					// payType "1" is the type the skill reply shows as per hour, so the price is
					// hours times payMoney; every other type uses payMoney as it is. If
					// twoTimeHourFloat gives 2.5 for a 09:00–11:30 slot and payMoney is "40",
					// goodsPrice is "100.0".
					float sumTime=OfenMethod.twoTimeHourFloat(date+" "+startTime,date+" "+endTime);
					float priceCountVal=Float.parseFloat(payMoney);
					if(payType.equals("1")){
						priceCountVal=sumTime*Float.parseFloat(payMoney);
					}
					Bundle bundle = new Bundle();
					bundle.putString("uid", uid);
					bundle.putString("StartTime", date + " " + startTime);
					bundle.putString("EndTime", date + " " + endTime);
					bundle.putString("Recordid", Recordid);
					bundle.putString("Content", "");
					bundle.putString("goodsPrice", String.valueOf(priceCountVal));
					// Request code 1; onActivityResult closes this screen when the booking screen
					// returns result code 1.
					openReturnActivity(yuePlayActivity.class, bundle, 1);
				}
			}
			break;
		case R.id.dsd_ll_share:
			this.openActivity(DataSet.class);
			break;
		case R.id.dsd_ll_report:
			b.putString("userId", userId);
			openActivity(Report.class, b);
			break;
		case R.id.dsd_iv_voice:
			// A name of one character or less counts as no voice; each tap makes a new
			// MediaPlayer.
			if (SelfMp3.length() > 1) {
				MediaPlayer chartMp = new MediaPlayer();
				String voiceHttp = BasicString.SayUrl + SelfMp3;
				playVoice(voiceHttp, chartMp);
				// Swaps in the animated icon and starts it; the completion listener in playVoice
				// stops it.
				ivVoice.setBackgroundResource(R.drawable.play_voice);
				rocketAnimation = (AnimationDrawable) ivVoice.getBackground();
				rocketAnimation.start();
			} else {
				disPlay("no voice");
			}
			break;
		case R.id.dsd_rl_date:
			this.dialogDateChoose();
			break;
		case R.id.dsd_rl_time:
			this.dialogTimeChoose();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the date dialog; the listener pads a one-character month or day with a leading zero,
	 * so year "2020", month "3" and day "7" become "2020-03-07", and then closes the dialog.
	 */
	private void dialogDateChoose() {
		final Dialog dialog = new DialogDateChoose(DownSkillsDetails.this,
				R.style.MyDialog2);
		dialog.show();
		DialogDateChoose.IDialogDateChooseListen IListen = new DialogDateChoose.IDialogDateChooseListen() {
			public void setDateChoose(String year, String month, String data) {
				String monthStr, dataStr;
				if (month.length() > 1) {
					monthStr = month;
				} else {
					monthStr = "0" + month;
				}
				if (data.length() > 1) {
					dataStr = data;
				} else {
					dataStr = "0" + data;
				}
				date = year + "-" + monthStr + "-" + dataStr;
				tvDate.setText(date);
				dialog.dismiss();
			}
		};
		((DialogDateChoose) dialog).setIDateChooseListen(IListen);
	}

	private void dialogSurePlay() {
	}

	/**
	 * The range dialog's hour and minute strings are joined as given, with no padding; the timeFl
	 * and flTime arguments are ignored.
	 */
	private void dialogTimeChoose() {
		final Dialog dialog = new DialogTimeRange(DownSkillsDetails.this,
				R.style.MyDialog2);
		dialog.show();
		DialogTimeRange.IDialogTimeRangeListen listen = new DialogTimeRange.IDialogTimeRangeListen() {
			public void setITimeRange(String startHour, String startMunit,
					String endHour, String endMinute, String timeFl, float flTime) {
				dialog.dismiss();
				startTime = startHour + ":" + startMunit;
				endTime = endHour + ":" + endMinute;
				tvTime.setText(startTime + "-" + endTime);
			}
		};
		((DialogTimeRange) dialog).setDialogListen(listen);
	}

	/**
	 * 播放语音
	 */
	private void playVoice(final String voiceHttp, final MediaPlayer chartMp) {
		// setDataSource and prepare block while the file is fetched, so they run off the main
		// thread; a failure is only logged and start is still called.
		new Thread() {
			@Override
			public void run() {
				try {
					chartMp.setDataSource(voiceHttp);
					chartMp.prepare();
				} catch (IOException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				} catch (IllegalArgumentException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				} catch (IllegalStateException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				chartMp.start();

			}
		}.start();
		// Registered on the calling thread just after the worker starts; on completion it restores
		// the static icon and stops the animation.
		chartMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				ivVoice.setBackgroundResource(R.drawable.yp_voice);
				rocketAnimation.stop();
			}
		});
	}

	/**
	 * 聊天
	 */
	private void getUserInfom(String Nickname) {
		try {
			String seviceName = "bars.local";
			String to = phone + "@" + seviceName;
			Intent chat = new Intent(this, im.activity.BarChatActivity.class);
			chat.putExtra("to", to);
			chat.putExtra("picurl2", head);
			chat.putExtra("sex", sex);
			chat.putExtra("Nickname", Nickname);
			chat.putExtra("userId", userId);
			chat.putExtra("userName", phone);
			startActivity(chat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Main-thread handler for the network replies: 1 is the profile, 2 the skill details, 3 the
	 * booking result; each parses msg.obj as JSON.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String ms;
			String s;
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();

				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					s = (String) dataMap.get("status");
					ms = (String) dataMap.get("msg");
					// Without a "userinfo" entry the server message is shown and the method
					// returns, so the skill details are never requested.
					if (dataMap.containsKey("userinfo")) {
						HashMap<String, Object> map = (HashMap<String, Object>) dataMap
								.get("userinfo");
						nickName = (String) map.get("nickname");
						head = (String) map.get("headpic");
						phone = (String) map.get("Phone");
						String Special_NickName = (String) map
								.get("Special_NickName");
						tvDaRenNum.setText("ID:" + Special_NickName);
						sex = (String) map.get("sex");
						String UserTalkContent = (String) map
								.get("UserTalkContent");
						String star = (String) map.get("star");
						String city = (String) map.get("Current_area");
						String apperance = (String) map.get("Apperance");
						String s1= (String) map.get("hirePrize");
						String Occupation = (String) map.get("Occupation");
						tvSigntrue.setText(UserTalkContent);
						// Sex "0" gets the female badge; any other value gets the male one.
						if (sex.equals("0")) {
							ivSexBg.setBackgroundResource(R.drawable.public_female);
						} else {
							ivSexBg.setBackgroundResource(R.drawable.public_male);
						}
						if (city.length() > 0) {
							tvCiy.setText(city);
						} else {
							tvCiy.setText("未知");
						}
						String birthday = (String) map.get("birthday");
						SelfMp3 = (String) map.get("SelfMp3");
						// A missing voice comes back as the text "null" or an empty string; both
						// hide the voice button.
						if (SelfMp3.equals("null") || SelfMp3.length() <= 0) {
							ivVoice.setVisibility(View.GONE);
						} else {
							ivVoice.setVisibility(View.VISIBLE);
						}
						String age = "";
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd");
						// Takes the first 10 characters as yyyy-MM-dd and divides the elapsed
						// milliseconds down to days and then by 365 with integer division, so
						// 9,000 days gives 24; a result of 0 or less shows "0".
						if (birthday.length() > 5) {
							long curTime = Calendar.getInstance()
									.getTimeInMillis();
							try {
								long l = (curTime
										- format.parse(
												(String) birthday
														.subSequence(0, 10))
												.getTime())
										/ 1000 / 60 / 60 / 24 / 365;
								if (l > 0) {
									age = String.valueOf(l);
								} else {
									age = "0";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							age = "0";
						}
						String s2= (String) map.get("charming");
						String s3= (String) map.get("MySends");
						OfenMethod.loadHeadImage(DownSkillsDetails.this,
								BasicString.PicUrl + head, ivHead);
						tvInfo.setText(age + "岁  " + apperance + "  " + star
								+ "   " + Occupation);

						// Keeps at most four photos; an entry with an empty Pic_url leaves a null
						// slot in pic, and j counts the filled slots.
						List<HashMap<String, Object>> picList = new ArrayList<HashMap<String, Object>>();
						picList = (List<HashMap<String, Object>>) map
								.get("pics");
						if (!picList.isEmpty() && picList.size() > 0) {
							HashMap<String, Object> smap = new HashMap<String, Object>();
							int picLenth = picList.size();
							// With four or more entries only the first four are read, so pic
							// always has length 4 here.
							if (picLenth > 3) {
								pic = new String[4];
								int j = 0;
								for (int i = 0; (i < 4)&& j != 4; i++) {
									smap = picList.get(i);
									String picUrl = (String) smap
											.get("Pic_url");
									if (picUrl.length() > 0) {
										pic[i] = BasicString.SayUrl + picUrl;
										j++;
									}
								}
							} else {
								pic = new String[picLenth];
								int j = 0;
								for (int i = 0; (i < picLenth)
										&& j != 4; i++) {
									smap = picList.get(i);
									String picUrl = (String) smap
											.get("Pic_url");
									if (picUrl.length() > 0) {
										pic[i] = BasicString.SayUrl + picUrl;
										j++;
									}
								}
							}
							// The carousel is built only when the profile has photos.
							initialize();
						}
					} else {
						disPlay(ms);
						return;
					}
					// Reached only if the whole profile block parsed without throwing.
					getOrderDetails();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Status "1" means success; the skill fields are read from the nested "data" map.
			case 2:
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(msg.obj.toString());
					s = (String) dataMap.get("status");
					String error = (String) dataMap.get("error");
					if (s.equals("1")) {
						HashMap<String, Object> map = (HashMap<String, Object>) dataMap
								.get("data");
						String skillName = (String)map.get("Skills");
						String details = (String)map.get("SelfDesc");
						String timeType = (String)map.get("TimeType");
						payMoney= (String)map.get("PayMoney");
						payType = (String)map.get("PayType");
						String orderWay=(String)map.get("OrderWay");
						tvSkillsName.setText(skillName);
						tvDeteils.setText(details);
						// Time type codes 0, 10 and 20 each get a label; any other value leaves
						// the text as the layout set it.
						if(timeType.equals("0")){
							tvTimeType.setText("每天");
						}else if(timeType.equals("10")){
							tvTimeType.setText("周末");
						}else if(timeType.equals("20")){
							tvTimeType.setText("业余");
						}
						// Order way "1" is the offline mode, whose address is read from the
						// top-level reply rather than from "data"; every other value is shown as
						// online.
						if(orderWay.equals("1")){
							String orderArea= (String)dataMap.get("OrderArea");
							tvOrderWay.setText("线下交易");
							tvAddress.setText(orderArea);
						}else{
							tvOrderWay.setText("线上交易");
							tvAddress.setText("线上交易");
						}
						// An empty or "null" pay type leaves the price blank; codes 0 to 3 pick
						// the unit shown after payMoney.
						if(payType.equals("null")||payType.equals("")){
							
						}else{
							if(payType.equals("0")){
								tvPrice.setText(payMoney+"元/单");
							}else if(payType.equals("1")){
								tvPrice.setText(payMoney+"元/小时");
							}else if(payType.equals("2")){
								tvPrice.setText(payMoney+"元/半天");
							}else if(payType.equals("3")){
								tvPrice.setText(payMoney+"元/天");
							}
						}
					}else{
						disPlay(error);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
				break;
			// Status "1" reports success and leaves the screen; the one error text compared here
			// opens AccountTopUp with payMoney as the amount, and any other error is shown as it
			// is. Exceptions are dropped, and this case falls through into default, which only
			// breaks.
			case 3:
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(msg.obj.toString());
					s = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (s.equals("1")) {
						disPlay("订单预约成功");
						backActivity();
					} else {
						if(error.equals("YB不足")){
							Bundle b2=new Bundle();
							b2.putString("topup_type","1");
							b2.putString("yb_value",payMoney);
							openActivity(AccountTopUp.class, b2);
						}else{
							disPlay(error);
							}
					}
				} catch (Exception e) {
				}
			default:
				break;
			}
		}
	};

	/**
	 * Carousel pages and their URLs, filled by initialize; they are declared here, after the
	 * handler that ends up filling them.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();

	/**
	 * Opens the full-screen pager only when the carousel loops; because the first looping page is
	 * the copy of the last image, position 1 is pic[0], hence position - 1.
	 */
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {
		public void onImageClick(ADInfo info, int position, View imageView) {
			if (cycleViewPager.isCycle()) {
				Intent i = new Intent(DownSkillsDetails.this,
						ImagePagerActivity.class);
				i.putExtra("page", "2");
				i.putExtra("idp_time", "");
				i.putExtra("idp_content", "");
				i.putExtra("idp_sayId", "");
				i.putExtra("image_urls", pic);
				i.putExtra("image_index", position - 1);
				startActivity(i);
			}

		}

	};

	/**
	 * Sets up the shared ImageLoader instance with stub, empty and error images, memory and disk
	 * caching, MD5 file names, a below-normal thread priority and last-in-first-out loading; it
	 * runs each time this screen is created.
	 */
	private void configImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_stub)
				.showImageForEmptyUri(R.drawable.icon_empty)
				.showImageOnFail(R.drawable.icon_error).cacheInMemory(true)
				.cacheOnDisc(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Only the result code is checked: code 1 from any started screen closes this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			finish();
			break;
		default:
			break;
		}
	}
}
