/*
 * Shows a posted need together with the profile of the user who posted it, and lets the viewer
 * chat with or book that user. findViewById reads the viewer's ids from the "userInfo" preferences
 * and the target userId and needsId from the intent extras, then starts the profile request on a
 * worker thread. Each worker thread returns its raw reply only through handler, so views change
 * only in handleMessage on the main thread. Message 1 fills the profile, builds the picture pager
 * and then starts the need request, whose reply arrives as message 2. A booking reply arrives as
 * message 3, and a recorded voice clip can be played with MediaPlayer.
 */
package com.obderia.needandskills;

import android.annotation.SuppressLint;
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

public class DownNeedDetails extends BaseActivity implements View.OnClickListener {
	private SharedPreferences sp;
	private ImageView ivVoice, ivSexBg;
	private LinearLayout llBack, llShare, llReport;
	private RoundImageView ivHead;
	private TextView tvDaRenNum, tvCiy, tvInfo, tvSigntrue, tvSkillsName,
			tvDeteils, tvDate, tvTime, tvPrice, tvOrderWay, tvAddress;
	private RelativeLayout rlDate, rlTime;
	private Button btChat, btOrder;

	MyScrollView sv;
	String Recordid, userId, ownUserId, uid, nickName, head, phone, sex,
			SelfMp3;
	/**
	 * Profile picture URLs; stays empty until message 1 brings pictures, then feeds both the pager
	 * and the full-screen viewer intent.
	 */
	String[] pic = {};
	ADInfo info;
	/**
	 * Set when the voice icon is clicked and stopped by the completion listener in playVoice, so
	 * playback must start before that listener can fire.
	 */
	AnimationDrawable rocketAnimation;
	@Override
	protected void findViewById() {
		setContentView(R.layout.down_need_details);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");
		llBack = (LinearLayout) findViewById(R.id.dnd_ll_back);
		llShare = (LinearLayout) findViewById(R.id.dnd_ll_share);
		llReport = (LinearLayout) findViewById(R.id.dnd_ll_report);

		llBack.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llReport.setOnClickListener(this);

		ivVoice = (ImageView) findViewById(R.id.dnd_iv_voice);
		ivVoice.setOnClickListener(this);
		ivSexBg = (ImageView) findViewById(R.id.dnd_iv_sex_bg);
		ivHead = (RoundImageView) findViewById(R.id.dnd_user_head);
		tvDaRenNum = (TextView) findViewById(R.id.dnd_tv_special_nickname);
		tvCiy = (TextView) findViewById(R.id.dnd_tv_city);
		tvInfo = (TextView) findViewById(R.id.dnd_tv_info);
		tvSkillsName = (TextView) findViewById(R.id.dnd_tv_skill_name);
		tvDeteils = (TextView) findViewById(R.id.dnd_tv_details);
		tvDate = (TextView) findViewById(R.id.dnd_tv_date);
		tvTime = (TextView) findViewById(R.id.dnd_tv_time);
		tvPrice = (TextView) findViewById(R.id.dnd_tv_price);
		tvOrderWay = (TextView) findViewById(R.id.dnd_tv_order_way);
		tvAddress = (TextView) findViewById(R.id.dnd_tv_address);
		tvSigntrue = (TextView) findViewById(R.id.dnd_tv_signature);

		btChat = (Button) findViewById(R.id.dnd_bt_chat);
		btOrder = (Button) findViewById(R.id.dnd_bt_order);
		btChat.setOnClickListener(this);
		btOrder.setOnClickListener(this);

		// Callers must supply the "userId" and "needsId" extras; getExtras returns null when an
		// intent carries no extras at all.
		Bundle b = this.getIntent().getExtras();
		userId = b.getString("userId");
		Recordid = b.getString("needsId");

		sv = (MyScrollView) findViewById(R.id.dnd_my_scrollview);
		Runnable scrollViewRunable = new Runnable() {
			@Override
			public void run() {
				sv.scrollTo(0, 0);
			}
		};
		// Both handlers belong to the main looper, so the profile reply and the scroll runnable
		// run only after this method returns, which means the image loader below is already
		// configured when message 1 loads pictures.
		getUeseDetails();
		mHandler.post(scrollViewRunable);
		configImageLoader();
	}

	// *************初始化用户的详细信息**************************
	
	private void getUeseDetails() {
		// Posts uid and userId to GetUserDetail. When the request throws, returnStr stays "" and
		// message 1 is still sent, so the parse failure is caught in the handler instead of here.
		new Thread(new Runnable() {
			public void run() {
				String url = BasicString.baseUrl2+"GetUserDetail";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("userId", userId);
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							DownNeedDetails.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Called only from message 1, so the need request always starts after the profile reply and
	 * the two replies never race.
	 */
	private void getOrderDetails() {
		new Thread(new Runnable() {
			public void run() {
				String url = BasicString.baseUrl2+"GetNeedsDetail";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("Recordid", Recordid);
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							DownNeedDetails.this);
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
	 * Books the need by posting uid, RecordId and a fixed Content of "hello" to CbNeeds.
	 * EasyToolForMap.ConfigMap reworks the map using uid; if it throws, the map built above is
	 * sent as it is.
	 */
	private void downOrder() {
		new Thread(new Runnable() {
			public void run() {
				String url = BasicString.baseUrl2+"CbNeeds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("RecordId", Recordid);
				params.put("Content", "hello");
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							DownNeedDetails.this);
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
	
	/**
	 * Created on the main thread as a field, so it runs there; what is 1 for the profile, 2 for
	 * the need and 3 for the booking result.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 获取用户信息返回
				String returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String s = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					// A reply without a userinfo object shows its msg text and skips the need
					// request.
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
						String s1 = (String) map.get("hirePrize");
						String Occupation = (String) map.get("Occupation");
						tvSigntrue.setText(UserTalkContent);
						// A sex value of "0" picks the female badge; every other value picks the
						// male one.
						if (sex.equals("0")) {// 女性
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
						if (!SelfMp3.equals("null") && SelfMp3.length() > 0) {
							ivVoice.setVisibility(View.VISIBLE);
						} else {
							ivVoice.setVisibility(View.GONE);
						}
						String age = "";
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd");
						// A birthday longer than 5 characters is read as yyyy-MM-dd from its first
						// 10 characters, and age is the elapsed time in whole 365-day years. For
						// example, 10,000 elapsed days give 10000 / 365 = 27. A ParseException
						// leaves age as "".
						if (birthday.length() > 5) {
							long now = Calendar.getInstance().getTimeInMillis();
							try {
								long s2 = (now- formatter.parse(
										(String) birthday.subSequence(0, 10)).getTime())
										/ 1000 / 60 / 60 / 24 / 365;
								if (s2 > 0) {
									age = String.valueOf(s2);
								} else {
									age = "0";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							age = "0";
						}
						String s2 = (String) map.get("charming");
						String s3 = (String) map.get("MySends");
						OfenMethod.loadHeadImage(DownNeedDetails.this, BasicString.PicUrl + head, ivHead);
						tvInfo.setText(age + "岁  " + apperance + "  " + star + "   " + Occupation);
						List<HashMap<String, Object>> picList = new ArrayList<HashMap<String, Object>>();
						picList = (List<HashMap<String, Object>>) map.get("pics");
						// At most four pictures are kept: more than three gives a 4-slot array
						// filled from the first four entries, otherwise the array matches the list
						// size. An empty Pic_url leaves its slot unset, and j counts only the
						// filled slots.
						if (!picList.isEmpty() && picList.size() > 0) {
							HashMap<String, Object> picMap = new HashMap<String, Object>();
							int picLenth = picList.size();
							if (picLenth > 3) {
								pic = new String[4];
								int j = 0;
								for (int i = 0; i < 4; i++) {
									if (j == 4) {
										break;
									}
									picMap = picList.get(i);
									String picUrl = (String) picMap.get("Pic_url");
									if (picUrl.length() > 0) {
										pic[i] = BasicString.SayUrl + picUrl;
										j++;
									}
								}
							} else {
								pic = new String[picLenth];
								int j = 0;
								for (int i = 0; i < picLenth; i++) {
									if (j == 4) {
										break;
									}
									picMap = picList.get(i);
									String picUrl = (String) picMap.get("Pic_url");
									if (picUrl.length() > 0) {
										pic[i] = BasicString.SayUrl + picUrl;
										j++;
									}
								}
							}
							// The pager is built only when the profile has pictures.
							initialize();
						}
						// Runs whether or not pictures exist, so the need details always follow a
						// successful profile reply.
						getOrderDetails();
					} else {
						disPlay(ms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
							.toString());
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("error");
					// Only status "1" counts as success; any other status shows the error text
					// instead.
					if (status.equals("1")) {
						HashMap<String, Object> map = (HashMap<String, Object>) dataMap
								.get("data");
						String skillName = (String) map.get("Needs");
						String details = (String) map.get("SelfDesc");
						String payMoney = (String) map.get("PayMoney");
						String payType = (String) map.get("PayType");
						String orderWay = (String) map.get("OrderWay");
						String startTime = (String) map.get("StartTime");
						String endTime = (String) map.get("EndTime");
						tvSkillsName.setText(skillName);
						tvDeteils.setText(details);
						// OrderWay "1" means an offline deal shown with its area; every other
						// value shows the online label in both views.
						if (orderWay.equals("1")) {
							String orderArea = (String) dataMap
									.get("OrderArea");
							tvOrderWay.setText("线下交易");
							tvAddress.setText(orderArea);
						} else {
							tvOrderWay.setText("线上交易");
							tvAddress.setText("线上交易");
						}
						// PayType "0" to "3" add the per-order, per-hour, per-half-day and per-day
						// suffixes to the price; other values, "null" and "" leave the price view
						// unchanged.
						if (!payType.equals("null") && !payType.equals("")) {
							if (payType.equals("0")) {
								tvPrice.setText(payMoney + "元/单");
							} else if (payType.equals("1")) {
								tvPrice.setText(payMoney + "元/小时");
							} else if (payType.equals("2")) {
								tvPrice.setText(payMoney + "元/半天");
							} else if (payType.equals("3")) {
								tvPrice.setText(payMoney + "元/天");
							}
						}
						// Start and end times are read as a 10-character date, a separator, then a
						// time whose last 3 characters are dropped. A 19-character value ending in
						// " 09:30:00" gives the date from substring(0, 10) and "09:30" from
						// substring(11, 16).
						if(startTime.length()>5){
							tvDate.setText(startTime.substring(0,10));
							String timeStart= startTime.substring(11, startTime.length()-3);
							String timeEnd= endTime.substring(11, endTime.length()-3);
							tvTime.setText(timeStart+ "-" + timeEnd);
						}
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Shows the booking result: a success notice for status "1", otherwise the server's
			// msg.
			case 3:
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
							.toString());
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (status.equals("1")) {
						disPlay("订单预约成功");
					} else {
						disPlay(error);
					}
				} catch (Exception e) {

				}
				break;
			}
		}
	};

	/**
	 * With more than one picture, views gets an extra copy of the last image in front and of the
	 * first at the end so the pager can wrap around. Three pictures a, b, c give five views: c, a,
	 * b, c, a.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private CycleViewPager cycleViewPager;

	@SuppressLint("NewApi")
	private void initialize() {
		cycleViewPager = (CycleViewPager) getFragmentManager()
				.findFragmentById(R.id.dnd_fragment_cycle_viewpager_content);
		int i = 0;
		while (i < pic.length) {
			ADInfo info = new ADInfo();
			info.setUrl(pic[i]);
			infos.add(info);
			i++;
		}
		// 将最后一个ImageView添加进来
		if (infos.size() == 1) {
			for (int j = 0; j < infos.size(); j++) {
				views.add(ViewFactory.getImageView(this, infos.get(j).getUrl()));
			}
		} else {
			views.add(ViewFactory.getImageView(this,
					infos.get(infos.size() - 1).getUrl()));
			for (int j = 0; j < infos.size(); j++) {
				views.add(ViewFactory.getImageView(this, infos.get(j).getUrl()));
			}
			views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
		}

		// Several pictures cycle and auto-advance every 5000 ms; a single picture gets neither.
		if (infos.size() > 1) {
			cycleViewPager.setCycle(true);

			cycleViewPager.setData(views, infos, mAdCycleViewListener);

			// 设置轮播
			cycleViewPager.setWheel(true);

			cycleViewPager.setTime(5000);
			cycleViewPager.setIndicatorCenter();
		} else {
			cycleViewPager.setCycle(false);
			cycleViewPager.setData(views, infos, mAdCycleViewListener);

			// 设置轮播
			cycleViewPager.setWheel(false);

			cycleViewPager.setIndicatorCenter();
		}
	}

	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			// Clicks act only while cycling, so a single picture opens nothing. The position is
			// reduced by one to skip the leading extra view: tapping the first real picture at
			// position 1 opens index 0 in ImagePagerActivity.
			if (cycleViewPager.isCycle()) {
				position = position - 1;
				Intent intent = new Intent(DownNeedDetails.this,
						ImagePagerActivity.class);
				intent.putExtra("page", "2");
				intent.putExtra("idp_time", "");
				intent.putExtra("idp_content", "");
				intent.putExtra("idp_sayId", "");
				intent.putExtra("image_urls", pic);
				intent.putExtra("image_index", position);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The bundle is filled only for the report screen, which receives the viewed userId.
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.dnd_ll_back:
			backActivity();
			break;
		case R.id.dnd_bt_chat:
			// Chat and booking both refuse when the viewed user is the logged-in user, comparing
			// OWN_USER_ID with the userId extra.
			if(ownUserId.equals(userId)){
				disPlay("亲，你在和自己说话哟");
			}else{
				getUserInfom(nickName);
			}
			break;
		case R.id.dnd_bt_order:
			if(ownUserId.equals(userId)){
				disPlay("亲，你在预约自己哟");
			}else{
				downOrder();
			}
			break;
		case R.id.dnd_ll_share:
			openActivity(DataSet.class);
			break;
		case R.id.dnd_ll_report:
			b.putString("userId", userId);
			openActivity(Report.class, b);
			break;
		case R.id.dnd_iv_voice:
			// The text "null" is longer than 1 character, so it passes this check.
			if(SelfMp3.length()>1){
				// Each click creates a new MediaPlayer. The animation is taken from the new
				// background, so it must be set before getBackground is cast to AnimationDrawable.
				MediaPlayer chartMp = new MediaPlayer();
				playVoice(BasicString.SayUrl + SelfMp3, chartMp);
				ivVoice.setBackgroundResource(R.drawable.play_voice);
				rocketAnimation = (AnimationDrawable) ivVoice.getBackground();
				rocketAnimation.start();
			}else{
				disPlay("no voice");
			}
			break;
		}
	}

	/**
	 * prepare() blocks while the remote file loads, so it runs off the main thread. start() is
	 * called even when prepare failed; the player then reports an error, which ends in the
	 * completion listener below.
	 */
	private void playVoice(final String voiceHttp, final MediaPlayer chartMp) {
		final MediaPlayer finalChartMp = chartMp;
		// Start a new thread that will download all the data
		new Thread() {
			@Override
			public void run() {
				try {
					// Tell the media player the path to the online
					// file
					finalChartMp.setDataSource(voiceHttp);

					// Try to put the media player in the prepared
					// state
					finalChartMp.prepare();
				} catch (IOException e) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, e);
				} catch (IllegalArgumentException e) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, e);
				} catch (IllegalStateException e) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, e);
				}
				// Runs whether or not setDataSource and prepare succeeded, because every exception
				// above is only logged.
				finalChartMp.start();
			}
		}.start();

		finalChartMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				// Puts the idle voice icon back and stops the animation that onClick started.
				ivVoice.setBackgroundResource(R.drawable.yp_voice);
				rocketAnimation.stop();
			}
		});
	}

	// **************后台配置和用户聊天*****************************
	private void getUserInfom(String Nickname) {
		try {
			String serviceName = "bars.local";
			String to = phone + "@"+ serviceName;
			Intent chat = new Intent(this, BarChatActivity.class);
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
	 * Used only to post the scroll-to-top runnable; all network replies go through handler.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Sets up the shared ImageLoader singleton: stub, empty and error drawables, memory and disk
	 * caching, MD5-named disk files, and LIFO order so the most recent requests load first.
	 */
	private void configImageLoader() {
		// 显示图片的配置
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_stub)
				.showImageForEmptyUri(R.drawable.icon_empty).showImageOnFail(R.drawable.icon_error)
				.cacheInMemory(true).cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}
}
