/*
 * Builds and fills the current user's own profile screen: header details, private-talk entry,
 * photo carousel, skills, needs, received gifts, wish list and a folding reviews panel. The user
 * ids come from the "userInfo" preferences. Four worker threads each post one HTTP request to a
 * path under BasicString.baseUrl2 and send the raw reply string to the main-thread handler, tagged
 * 1 (profile), 2 (gifts), 3 (wishes) or 5 (reviews). The handler parses each reply, updates the
 * adapters and views, and starts follow-up work: the carousel and a second wish request after the
 * profile arrives. Click handlers open other screens, play the voice intro, or switch the review
 * filter and fetch the reviews again.
 */
package com.obderia.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.MyScrollView;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.my.mooddiary.PublishedActivity;
import com.obderia.needandskills.NeedDetails;
import com.obderia.needandskills.PublishNeed;
import com.obderia.needandskills.PublishSkills;
import com.obderia.needandskills.SkillsDetails;
import com.obderia.photo.HorizontalListView;
import com.obderia.userinfo.DataSet;
import com.obderia.userinfo.EvalationAdapter;
import com.obderia.userinfo.GiftAdapter;
import com.obderia.userinfo.PicAdapter;
import com.obderia.userinfo.SayAdapter;
import com.obderia.userinfo.UserEvalutionAdapter;
import com.obderia.userinfo.UserNeedAdapter;
import com.obderia.userinfo.UserSkillAdapter;
import com.obderia.userinfo.pic.ADInfo;
import com.obderia.userinfo.pic.CycleViewPager;
import com.obderia.userinfo.pic.ViewFactory;
import com.loveplusplus.demo.image.ImagePagerActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zalbetix.view.FlowLayout;

import im.activity.BarChatActivity;
import im.model.LoginConfig;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

//我的资料页面
public class MyInformation extends BaseActivity implements View.OnClickListener {
	/**
	 * Set to this activity in findViewById before init runs; the skill and need adapters and the
	 * carousel click listener depend on it.
	 */
	private Context mContext;
	private ImageView ivDefualt,ivSexBg,ivVioce,ivNoImg,ivArrow,ivBg;
	private TextView tvNickName,tvFoucesNum,tvDarenNum,tvAddress,tvInfo,tvDate,tvTalkContent,tvFans,tvCharmNum,tvGigtNumber,tvTotalNumber,tvStar,
	tvOntime,tvIntune,tvOnthe,tvGeneral,tvSigntrue,tvAverageStars1,tvAverageStars2,tvremarksCount,tvPublish;
	private RoundImageView ivHead2,ivHead;
	/**
	 * Opened in findViewById and read once for UID, OWN_USER_ID and CITY; every request below
	 * sends uid and userId taken from it.
	 */
	private SharedPreferences sp;
	/**
	 * averageStars is filled by the profile reply and read again when the reviews panel opens, and
	 * SelfMp3 decides whether the voice clip can play; until that reply is handled both are null.
	 */
	String uid,userId,averageStars,remarksCount,city,head,sayTime,SelfMp3,sayContent,sayID,Occupation;
	private HorizontalListView hlPic,hlReceivedGift,hlWish;
	private RelativeLayout rlContent,rlEvalation,rlSkills,rlNeeds;
	private GridView gvPic;
	private RatingBar rbStar1,rbStar2;
	AnimationDrawable rocketAnimation;
	private LinearLayout llBack,llRb,llUE,llNoDiary,llShare,llSay,llEdit;
	private ListView lv,lvSkill,lvNeed;
	/**
	 * State of the reviews panel: 1 means collapsed (summary bar showing), 0 means expanded.
	 */
	int on = 1;
	/**
	 * Stays 1 until the reviews panel is collapsed for the first time and then becomes 2, so only
	 * the first expansion fetches reviews.
	 */
	int open = 1;
	private EvalationAdapter eAdapter;
	private UserEvalutionAdapter ueAdapter;
	private GiftAdapter giftAdapter;
	private SayAdapter sayAdapter;
	private UserSkillAdapter skillAdapter;
	private UserNeedAdapter needAdapter;
	private GiftAdapter wishAdapter;
	private PicAdapter picAdapter;
	/**
	 * These arrays start empty so the adapters built in init have something to bind. The gift and
	 * wish replies later swap in new arrays through the adapters' mTitles, and pic is rebuilt from
	 * the profile reply for the carousel.
	 */
	private String[] say = {};
	private String[] sayArrey = {};
	public List<HashMap<String, Object>> evalationList = new ArrayList<HashMap<String, Object>>();
	private String[] pic = {};
	private String[] gift = {};
	private String[] wish = {};
	public List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Review filter sent as "rst": "0" before any category tab is chosen, and "1" to "4" for the
	 * four category tabs in onClick.
	 */
	String rst="0";
	/**
	 * Sent as "first" with each review request; it is "1" until a category tab sets it to "0".
	 */
	String first="1";
	/**
	 * Checked in the handler only: "1" makes a review reply also refresh the four category count
	 * labels, while "2" (set by the tabs) refreshes just the list.
	 */
	String isFirst= "1";
	String times = "";
	private CycleViewPager cycleViewPager;
	/**
	 * views and infos are only ever appended to, by initialize, which runs at most once for each
	 * profile reply that has pictures.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private FlowLayout hotFlow = null;
	private ArrayList<HashMap<String, Object>> lableList = new ArrayList<HashMap<String,Object>>();
	String ownUserId = "";
	/**
	 * Bound to the main thread because the activity is created there, so the posted scroll runs on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler();
	public List<Map<String, Object>> needList = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> skillsList = new ArrayList<Map<String, Object>>();
	ADInfo info;
	LoginConfig loginConfig;
	MyScrollView sv;
	protected static final int IM_LOGIN = 10;
	
	@Override
	protected void findViewById() {
		setContentView(R.layout.my_info);
		// Resets a static flag shared through BasicString before the screen is built.
		BasicString.isMySkillAndNeed="0";
		
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		userId = sp.getString("OWN_USER_ID", "");
		city=sp.getString("CITY", "");
		mContext = this;
		// init wires the views and starts the profile, gift and wish requests, so the preference
		// values above must be read before it runs.
		init();
		
		sv = (MyScrollView) findViewById(R.id.mi_my_scrollview);  
		Runnable scrollViewRunable = new Runnable() {
			@Override
			public void run() {
				sv.smoothScrollTo(0, 0);
			}
		};
		// Posting the scroll puts it after the setup work already queued on the main thread, so
		// the view ends up at the top instead of wherever the first layout left it.
		mHandler.post(scrollViewRunable);
		
		// Runs on every findViewById call and initialises the shared ImageLoader singleton with
		// this screen's cache and display options.
		configImageLoader();
	}


	/**
	 * Finds and wires every view, binds each adapter to its starting empty data, and then starts
	 * the first three network requests. The replies fill those same adapters later.
	 */
	private void init() {
		llBack = (LinearLayout) findViewById(R.id.mi_ll_back);
		llNoDiary = (LinearLayout) findViewById(R.id.mi_ll_no_diray);
		llSay = (LinearLayout) findViewById(R.id.mi_ll_say);
		llRb = (LinearLayout) findViewById(R.id.mi_ll_rb);
		llUE = (LinearLayout) findViewById(R.id.ue_page);
		llShare = (LinearLayout) findViewById(R.id.mi_ll_share);
		llEdit = (LinearLayout) findViewById(R.id.mi_ll_edit);
		llBack.setOnClickListener(this);
		llRb.setOnClickListener(this);
		llUE.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llEdit.setOnClickListener(this);
		rlContent = (RelativeLayout) findViewById(R.id.ue_rl_content);
		lv = (ListView) findViewById(R.id.ue_lv);
		// The adapter keeps its own mList; the review handler later replaces that copy rather than
		// changing evalationList in place.
		eAdapter = new EvalationAdapter(this, evalationList);
		lv.setAdapter(eAdapter);
		rlSkills = (RelativeLayout) findViewById(R.id.mi_rl_skill);
		rlNeeds = (RelativeLayout) findViewById(R.id.mi_rl_need);
		rlEvalation = (RelativeLayout) findViewById(R.id.mi_rl_total_evalution);
		rlEvalation.setOnClickListener(this);
		rlSkills.setOnClickListener(this);
		rlNeeds.setOnClickListener(this);
		//零星文本控件
		tvNickName = (TextView) findViewById(R.id.mi_tv_nickname2);
		tvSigntrue = (TextView) findViewById(R.id.mi_tv_signature);
		tvDarenNum = (TextView) findViewById(R.id.mi_tv_special_nickname);
		tvAddress = (TextView) findViewById(R.id.mi_tv_address);
		tvInfo = (TextView) findViewById(R.id.mi_tv_info);
		tvFoucesNum = (TextView) findViewById(R.id.mi_tv_fouces_num);
		tvFans = (TextView) findViewById(R.id.mi_tv_fans);
		tvCharmNum = (TextView) findViewById(R.id.mi_tv_charm);
		tvGigtNumber = (TextView) findViewById(R.id.mi_tv_gift_number);
		tvTotalNumber = (TextView) findViewById(R.id.mi_tv_remarksCount);
		tvStar = (TextView) findViewById(R.id.mi_tv_averageStars);
		tvOntime = (TextView) findViewById(R.id.ue_tv_ontime);
		tvIntune = (TextView) findViewById(R.id.ue_tv_intune);
		tvOnthe = (TextView) findViewById(R.id.ue_tv_onthe);
		tvDate = (TextView) findViewById(R.id.mi_tv_date);
		tvGeneral = (TextView) findViewById(R.id.ue_tv_general);
		tvTalkContent = (TextView) findViewById(R.id.mi_tv_content);
		tvAverageStars1 = (TextView) findViewById(R.id.mi_tv_averageStars);
		tvAverageStars2 = (TextView) findViewById(R.id.ue_tv_averageStars2);
		tvPublish = (TextView) findViewById(R.id.mi_tv_publish);
		tvPublish.setOnClickListener(this);
		//零星文本控件结束
		ivHead = (RoundImageView) findViewById(R.id.mi_user_head);
		ivHead2 = (RoundImageView) findViewById(R.id.mi_iv_head2);
		ivDefualt = (ImageView) findViewById(R.id.mi_iv_default_img);
		ivSexBg = (ImageView) findViewById(R.id.mi_iv_sex_bg);
		ivVioce = (ImageView) findViewById(R.id.mi_iv_voice);
		ivArrow = (ImageView) findViewById(R.id.mi_iv_arrow);
		//星级评价
		rbStar1 = (RatingBar) findViewById(R.id.mi_rb1);
		rbStar2 = (RatingBar) findViewById(R.id.ue_rb2);
		//星级评价结束
		//横向滚动列表
		hlReceivedGift = (HorizontalListView) findViewById(R.id.mi_received_gift);
		hlWish = (HorizontalListView) findViewById(R.id.mi_wish);
		// The gift and wish lists use the same adapter class, each with its own empty starting
		// array.
		giftAdapter = new GiftAdapter(this, gift);
		wishAdapter = new GiftAdapter(this, wish);
		picAdapter  = new PicAdapter(this, pic);
		hlReceivedGift.setAdapter(giftAdapter);
		hlWish.setAdapter(wishAdapter);
		//横向滚动列表结束
		gvPic = (GridView) findViewById(R.id.mi_iv_pic);
		//我的技能和需求
		lvSkill = (ListView) findViewById(R.id.mi_lv_skills);
		lvNeed = (ListView) findViewById(R.id.mi_lv_need);
		// Like eAdapter, these are refreshed by giving them a new mList copy of the server list in
		// the profile handler.
		skillAdapter = new UserSkillAdapter(skillsList, mContext);
		lvSkill.setAdapter(skillAdapter);
		needAdapter = new UserNeedAdapter(needList, mContext);
		lvNeed.setAdapter(needAdapter);
		// Keeps the two lists from taking focus, which would make the enclosing scroll view jump
		// to them.
		lvSkill.setFocusable(false);
		lvNeed.setFocusable(false);
		lvSkill.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Reads the record id from the adapter's current mList at the tapped row, not from
				// skillsList, and passes it as "recordid" to the details screen.
				String  DUserSkillsId = (String) skillAdapter.mList.get(arg2).get("DUserSkillsId");
				Bundle b  = new Bundle();
				b.putString("recordid", DUserSkillsId);
				openActivity(SkillsDetails.class, b);
			}
		});
		lvNeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same lookup as for skills: the need's id is taken from the adapter's mList at
				// the tapped row and passed as "recordid".
				String  DUserNeedsId = (String) needAdapter.mList.get(arg2).get("DUserNeedsId");
				Bundle b = new Bundle();
				b.putString("recordid", DUserNeedsId);
				openActivity(NeedDetails.class, b);
			}
		});
		//我的技能和需求结束
		GetUserInfo();
		// These three requests run in parallel on separate threads, so their replies can reach the
		// handler in any order.
		GetReceivedGift();
		getWish();
	}

	//获取我的资料和日记
	private void GetUserInfo() {
		// The network call blocks, so it runs on a new thread. Any exception leaves returnStr
		// empty, and the handler's JSON parsing of that empty text fails inside its own try block.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = BasicString.baseUrl2+"GetUserDetail";
				String returnStr = "";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userid", userId);
				map.put("uid", uid);
				try {
					returnStr = HttpPostMethod.sendPost(url, map,MyInformation.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// obtainMessage ties the message to handler, so sendToTarget delivers the reply to
				// the main thread, where the views may be touched.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	//全部礼物
	private void GetReceivedGift() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				// gifttype "0" asks for received gifts; getWish sends the same request with
				// gifttype "2", and the two replies are told apart only by msg.what 2 and 3.
				params.put("gifttype", "0");
				params.put("page", "0");
				params.put("uid", uid);
				params.put("userid", userId);
				String url = BasicString.baseUrl2+"getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,MyInformation.this);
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
	//心愿
	private void getWish() {
		// Called from init and again at the end of each profile reply, so the wish list is
		// normally requested twice while the screen loads.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", "0");
				params.put("gifttype", "2");
				params.put("uid", uid);
				params.put("userid", userId);
				String url = BasicString.baseUrl2+"getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,MyInformation.this);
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
	//全部评价
	public void GetUserRemarks(){
			// Requests reviews for userId filtered by the current rst and first values. skip 0
			// with limit 2 means only the first two matching reviews are fetched.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String url = BasicString.baseUrl2+"GetUserRemarks";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userid", userId);
					params.put("rst", rst);
					params.put("first", first);
					params.put("skip", "0");
					params.put("limit", "2");
					String returnStr = "";
					try {
						returnStr = HttpPostMethod.sendPost(url, params,MyInformation.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					msg.what = 5;
					msg.obj = returnStr;
					msg.sendToTarget();
				}
			}).start();
	}
	/**
	 * Runs on the main thread and updates the views from the raw reply strings posted by the
	 * worker threads. Each case catches its own exceptions, so a malformed or empty reply leaves
	 * the screen as it was and only prints a stack trace.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//用户资料
			case 1:
				String returnStr = msg.obj.toString();
				try{
					HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
					String s = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					// The view updates happen only when the reply has a "userinfo" object;
					// otherwise the server's msg text is shown.
					if (dataMap.containsKey("userinfo")) {
						HashMap<String, Object> map = (HashMap<String, Object>) dataMap.get("userinfo");
						head = (String) map.get("headpic");
						String Special_NickName = (String) map.get("Special_NickName");
						tvDarenNum.setText("ID:"+Special_NickName);
						String sex = (String) map.get("sex");
						String UserTalkContent = (String) map.get("UserTalkContent");
						String star = (String) map.get("star");
						String city = (String) map.get("Current_area");
						String apperance = (String) map.get("Apperance");
						averageStars = (String) map.get("averageStars");
						remarksCount = (String) map.get("total");
						Occupation = (String) map.get("Occupation");
						String charm = (String) map.get("charming");
						String interset_num = (String) map.get("Interset_num");
						String concernnum =(String) map.get("concernnum");
						tvFans.setText(interset_num);
						tvFoucesNum.setText(concernnum);
						// The server can send the literal text "null", so both that and an empty
						// value show 0 charm.
						if (charm.length() > 0&&!charm.equals("null")) {
							tvCharmNum.setText(charm);
						}else {
							tvCharmNum.setText("0");
						}
						// "0" selects the female badge; any other value, including an unexpected
						// one, shows the male badge.
						if (sex.equals("0")) {
							ivSexBg.setBackgroundResource(R.drawable.public_female);
						}else {
							ivSexBg.setBackgroundResource(R.drawable.public_male);
						}
						if (city.length() > 0) {
							tvAddress.setText(city);
						}else {
							tvAddress.setText("未知");
						}
						tvSigntrue.setText(UserTalkContent);
						tvStar.setText(averageStars);
						tvTotalNumber.setText(remarksCount);
						// averageStars must parse as a float here; a parse failure jumps to the
						// catch and skips every step below it.
						rbStar1.setRating(Float.parseFloat(averageStars));
						rbStar1.getRating();
						String birthday = (String) map.get("birthday");
						SelfMp3 = (String) map.get("SelfMp3");
						// The voice icon shows only when SelfMp3 is non-empty and not the text
						// "null".
						if (!SelfMp3.equals("null")&&SelfMp3.length() > 0) {
							ivVioce.setVisibility(View.VISIBLE);
						}else {
							ivVioce.setVisibility(View.GONE);
						}
						String age = "";
						SimpleDateFormat sdfLogDate = new SimpleDateFormat("yyyy-MM-dd");
						// Only a birthday longer than 5 characters is parsed; its first 10
						// characters are read as yyyy-MM-dd.
						if (birthday.length() > 5) {
							long time = Calendar.getInstance().getTimeInMillis();
							try {
								// Age counts whole 365-day years since the birthday, with the
								// fraction dropped. For example, 4000 days ago gives 4000/365 =
								// 10.96, shown as 10. A future birthday gives a value of zero or
								// less, shown as "0", and a ParseException leaves age as the empty
								// string.
								long ageL = (time - (sdfLogDate.parse((String) birthday.subSequence(0, 10)).getTime())) / 1000 / 60 / 60 /24/365;
								if (ageL > 0) {
									age  = String.valueOf(ageL);
								}else {
									age = "0";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}else {
								age = "0";
						}
						String s1 = (String) map.get("MySends");
						
						OfenMethod.loadHeadImage(MyInformation.this, BasicString.PicUrl+head, ivHead);
						tvInfo.setText(String.valueOf(age)+"岁  "+apperance+"  "+star+"   "+Occupation);
						//读取我的技能
						skillsList = (List<Map<String, Object>>) map.get("skills");
						if (!skillsList.isEmpty()) {
							skillAdapter.mList = new ArrayList<Map<String,Object>>(skillsList);
							OfenMethod.setListViewHeightBasedOnChildren(lvSkill);
							skillAdapter.notifyDataSetChanged();
						}
						//读取我的需求
						needList = (List<Map<String, Object>>) map.get("needs");
						if (!needList.isEmpty()) {
							needAdapter.mList = new ArrayList<Map<String,Object>>(needList);
							OfenMethod.setListViewHeightBasedOnChildren(lvNeed);
							needAdapter.notifyDataSetChanged();
						}
						
						//读取私语
						List<HashMap<String, Object>> listprivateTalk = new ArrayList<HashMap<String,Object>>();
						listprivateTalk =(List<HashMap<String, Object>>) map.get("privateTalk");
						// Only the first private-talk entry is shown.
						if (listprivateTalk.size() > 0&&!listprivateTalk.equals("")) {
							 HashMap<String, Object> privHashMap = new HashMap<String, Object>();
							 privHashMap = listprivateTalk.get(0);
							 sayContent = (String) privHashMap.get("TalkContent");
							 String sayTime = (String) privHashMap.get("TalkTime");
							 String s2 = (String) privHashMap.get("TalkID");
							 String sayFile = (String) privHashMap.get("SayFile");
							 // After "T" is replaced by a space, characters 5 to 9 of a
							 // "yyyy-MM-dd HH:mm:ss" timestamp are the MM-dd part.
							 tvDate.setText(sayTime.replace("T", " ").substring(5,10));
							 tvTalkContent.setText( sayContent);
							 // The diary block shows when the entry has text or attached files;
							 // otherwise the "no diary" block shows.
							 if (sayFile.length() > 0||sayContent.length()>0) {
								 llNoDiary.setVisibility(View.GONE);
								 llSay.setVisibility(View.VISIBLE);
								 if (sayFile.length() > 0) {
									// The SayFile value is split into file names, and each gets
									// the SayUrl prefix before going to the grid.
									String[] say = OfenMethod.convertStrToArray(sayFile);
									String sayArrey[] = new String[say.length];
									if (sayFile.length() > 0) {
										for (int i = 0 ; i<say.length ; i++) {
											String imgUrl  = BasicString.SayUrl+say[i];
											
											sayArrey[i] = imgUrl;
										}
									}
				
									sayAdapter = new SayAdapter(MyInformation.this, sayArrey);
									gvPic.setAdapter(sayAdapter);
									sayAdapter.notifyDataSetChanged();
								}
								 OfenMethod.loadImage(MyInformation.this, BasicString.PicUrl+head, ivHead2);
							}else {
								llNoDiary.setVisibility(View.VISIBLE);
								llSay.setVisibility(View.GONE);
							}
							
						}else {
							llNoDiary.setVisibility(View.VISIBLE);
							llSay.setVisibility(View.GONE);
						}
						//读取多图
						List<HashMap<String, Object>> picList = new ArrayList<HashMap<String,Object>>();
						picList = (List<HashMap<String, Object>>) map.get("pics");
						// The carousel uses at most the first four pictures. A picture with an
						// empty Pic_url leaves its slot in pic null rather than shifting later
						// ones forward.
						if (!picList.isEmpty()&&picList.size() > 0) {
							HashMap<String, Object> picMap  = new HashMap<String, Object>();
							int picLenth = picList.size();
							// With more than three pictures, exactly four slots are made, for
							// indices 0 to 3. For example, six pictures fill pic from entries 0 to
							// 3 and ignore 4 and 5.
							if (picLenth > 3) {
								pic = new String[4];
								int j = 0;
								for (int i = 0; i <4; i++) {
										if (j == 4) {
											break;
										}
										picMap = picList.get(i);
										String picUrl = (String) picMap.get("Pic_url");
										if (picUrl.length()>0) {
											pic[i] = BasicString.SayUrl+picUrl;
											j++;
										}
								}
							}else {
							// With one to three pictures the array matches the list size.
							pic = new String[picLenth];
							int j = 0;
							for (int i = 0; i < picLenth ; i++) {
								if (j == 4) {
									break;
								}
								picMap = picList.get(i);
								String picUrl = (String) picMap.get("Pic_url");
								if (picUrl.length()>0) {
									pic[i] = BasicString.SayUrl+picUrl;
									j++;
								}
							}
						}
							// The default image is hidden and the carousel built only when at
							// least one picture came back, so initialize always sees a non-empty
							// pic.
							ivDefualt.setVisibility(View.GONE);
							initialize();
						}else {
							ivDefualt.setVisibility(View.VISIBLE);
						}
						
						// Requests the wish list again once the profile has been handled.
						getWish();

					}else {
						disPlay(ms);
					}
					
				}catch (Exception e){
					e.printStackTrace();
				}
				break;
			//收到的礼物
			case 2:
				String returnStr2 = msg.obj.toString();
				try {
					JSONObject jsonObject  = new JSONObject(returnStr2.toString());
					String status = jsonObject.getString("status");
					if (status.equals("1")) {
						JSONArray array  = new JSONArray(jsonObject.getString("gifts"));
						int len = array.length();
						// The count shows every gift in the reply, but the adapter's images are
						// replaced only when there is at least one. An empty list therefore shows
						// 0 while keeping the images already bound.
						tvGigtNumber.setText(String.valueOf(len));
						gift = new String[len];
						for (int i = 0; i < array.length(); i++) {
							String str = array.getString(i);
							JSONObject json = new JSONObject(str);
							String url = json.getString("GoodPic");
							gift[i] = url;
						}
						if (gift.length >0) {
							giftAdapter.mTitles = gift;
							giftAdapter.notifyDataSetChanged();
						}
						
					}else{
						Log.d("ERROR", "获取礼物照片失败");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			//读取许愿清单
			case 3:
				String returnStr3 = msg.obj.toString();
				try {
					JSONObject jsonObject  = new JSONObject(returnStr3.toString());
					String status = jsonObject.getString("status");
					if (status.equals("1") ) {
						JSONArray array  = new JSONArray(jsonObject.getString("gifts"));
						// Same parsing as for gifts: each array element is a JSON object whose
						// GoodPic value is stored, and the adapter is updated only when the list
						// is non-empty.
						wish = new String[array.length()];
						for (int i = 0; i < array.length(); i++) {
							String str = array.getString(i);
							JSONObject json = new JSONObject(str);
							String url = json.getString("GoodPic");
							wish[i] = url;
						}
						if (wish.length >0) {
							wishAdapter.mTitles = wish;
							wishAdapter.notifyDataSetChanged();
						}
					
					}else{
						Log.d("ERROR", "获取许愿清单失败");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			//用户评价
			case 5:
				String s = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap  = JsonTool.parseJson(s);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					if (status.equals("1")) {
						// The four category counts come from the "ts", "fs", "ms" and "os" keys
						// and are written only on the unfiltered load, while isFirst is "1".
						if (isFirst.equals("1")) {
						tvOntime.setText("按时赴约（"+(String) dataMap.get("ts")+"）");
						tvIntune.setText("合拍（"+(String) dataMap.get("fs")+"）");
						tvOnthe.setText("气氛融洽（"+(String) dataMap.get("ms")+"）");
						tvGeneral.setText("体验一般（"+(String) dataMap.get("os")+"）");
						}
						// The adapter gets a copy of the new list. rlContent is hidden when no
						// review matches, so a category with no reviews shows nothing under the
						// tabs.
						evalationList = (List<HashMap<String, Object>>) dataMap.get("data");
						eAdapter.mList = new ArrayList<HashMap<String,Object>>(evalationList);
						if (evalationList.size() > 0) {
							rlContent.setVisibility(View.VISIBLE);
						}else {
							rlContent.setVisibility(View.GONE);
						}
						eAdapter.notifyDataSetChanged();
						OfenMethod.setListViewHeightBasedOnChildren(lv);
					}else {
						disPlay(ms);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		// Each case is chosen by the clicked view's id; ids without a case do nothing.
		switch (v.getId()) {
		//返回
		case R.id.mi_ll_back:
			backActivity();
			break;
		//编辑
		case R.id.mi_ll_edit:
			openActivity(PersonalInformation.class);
			break;
		//分享
		case R.id.mi_ll_share:
			openActivity(DataSet.class);
			break;
		//播放声音
		case R.id.mi_iv_voice:
			// SelfMp3 is null until the profile reply has been handled.
			if (SelfMp3 != null && SelfMp3.length() > 1) {
				// A new player is created on every tap, and playVoice prepares and starts it.
				MediaPlayer chartMp = new MediaPlayer();//播放语音消息  
				playVoice(BasicString.SayUrl+SelfMp3, chartMp);
				ivVioce.setBackgroundResource(R.drawable.play_voice);
				// The animation is stored in the field so the completion listener in playVoice can
				// stop it.
				rocketAnimation = (AnimationDrawable)ivVioce.getBackground();
				rocketAnimation.start();
			}else {
				disPlay("no voice");
			}
			break;
		case R.id.mi_rl_skill:
			openActivity(PublishSkills.class);
			break;
		case R.id.mi_rl_need:
			openActivity(PublishNeed.class);
			break;
			//用户评价的信封
		case R.id.mi_rl_total_evalution:
			// Expanding hides the summary bar, shows the reviews panel, flips the arrow and copies
			// the average rating. The reviews are fetched only on the first expansion, while open
			// is still 1.
			if (on != 0) {
				llRb.setVisibility(View.GONE);
				llUE.setVisibility(View.VISIBLE);
				ivArrow.setBackgroundResource(R.drawable.user_arrow_top);
				on = 0;
				tvAverageStars2.setText(averageStars);
				if (averageStars != null) {
					// The rating bar is set only when the profile reply has already filled
					// averageStars.
					rbStar2.setRating(Float.parseFloat(averageStars));
				}
				rbStar2.getRating();
				if (open == 1) {
					isFirst = "1";
					GetUserRemarks();
				}
			}else {
				llRb.setVisibility(View.VISIBLE);
				llUE.setVisibility(View.GONE);
				ivArrow.setBackgroundResource(R.drawable.user_arrow_down);
				on = 1;
				// Collapsing sets open to 2, so later expansions reuse the reviews already shown
				// instead of requesting them again.
				open = 2;
			}
			break;
			//发表
		case R.id.mi_tv_publish:
			openActivity(PublishedActivity.class);
			break;
			//按时赴约
		case R.id.ue_tv_ontime:
			tvOntime.setBackgroundResource(R.drawable.evaluation_bg);
			tvIntune.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvOnthe.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvGeneral.setBackgroundResource(R.drawable.evaluation_no_bg);
			// Each category tab highlights itself, dims the other three and sets rst to its number
			// (1 to 4). Setting first to "0" and isFirst to "2" makes the next review request
			// refresh only the list, not the count labels.
			rst = "1";
			first = "0";
			isFirst= "2";
			GetUserRemarks();
			break;
			//合拍
		case R.id.ue_tv_intune:
			tvOntime.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvIntune.setBackgroundResource(R.drawable.evaluation_bg);
			tvOnthe.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvGeneral.setBackgroundResource(R.drawable.evaluation_no_bg);
			rst = "2";
			first = "0";
			isFirst = "2";
			GetUserRemarks();
			break;
			//气氛融洽
		case R.id.ue_tv_onthe:
			tvOntime.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvIntune.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvOnthe.setBackgroundResource(R.drawable.evaluation_bg);
			tvGeneral.setBackgroundResource(R.drawable.evaluation_no_bg);
			rst = "3";
			first = "0";
			isFirst = "2";
			GetUserRemarks();
			break;
			//体验一般
		case R.id.ue_tv_general:
			tvOntime.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvIntune.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvOnthe.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvGeneral.setBackgroundResource(R.drawable.evaluation_bg);
			rst = "4";
			first = "0";
			isFirst = "2";
			GetUserRemarks();
			break;

		}
	}
	
	
	/**
	 * 播放声音
	 * @param voiceHttp
	 * @param chartMp
	 */
	private void playVoice(final String voiceHttp,final  MediaPlayer chartMp) {
		// setDataSource and prepare block on network input, so they run off the main thread.
		// start() runs even after a caught failure; the player then reports an error, which ends
		// in the completion listener below.
		new Thread() {  
			@Override  
			public void run() {  
				try {  
					chartMp.setDataSource(voiceHttp);  
					chartMp.prepare();  
				} catch (IOException ex) {  
					Logger.getLogger(BarChatActivity.class.getName()).log(Level.SEVERE, null, ex);  
				} catch (IllegalArgumentException ex) {  
					Logger.getLogger(BarChatActivity.class.getName()).log(Level.SEVERE, null, ex);  
				} catch (IllegalStateException ex) {  
					Logger.getLogger(BarChatActivity.class.getName()).log(Level.SEVERE, null, ex);  
				}  
				chartMp.start(); 
			}  
		}.start();
		// The listener is attached from the calling thread right after the worker starts. It reads
		// rocketAnimation when it fires, and by then onClick has assigned it.
		chartMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
			@Override
			public void onCompletion(MediaPlayer arg0) {  
				ivVioce.setBackgroundResource(R.drawable.yp_voice);
				rocketAnimation.stop();
			}  
		});  
	} 
	@SuppressLint("NewApi")
	private void initialize() {
		// Builds the carousel from pic. For more than one picture it adds a copy of the last image
		// before the list and a copy of the first after it, so n pictures become n + 2 views. For
		// example, three pictures give five views.
		cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(R.id.mi_fragment_cycle_viewpager_content );
		for (int i = 0; i < pic.length; i++) {
			ADInfo info = new ADInfo();
			info.setUrl(pic[i]);
			infos.add(info);
		}
		
		// 将最后一个ImageView添加进来
		if (infos.size() == 1) {
			// A single picture gets just its own view, with no wrap-around copies.
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
			}
		}else {
			views.add(ViewFactory.getImageView(this, infos.get(infos.size() - 1).getUrl()));
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
			}
			// 将第一个ImageView添加进来
			views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
		}
		if (infos.size() > 1) {
			// 设置循环，在调用setData方法前调用
			cycleViewPager.setCycle(true);
			// Cycling and automatic paging every 5000 ms are enabled only when there is more than
			// one picture; setCycle has to be called before setData.
			cycleViewPager.setData(views,infos, mAdCycleViewListener);
			//设置轮播  
	        cycleViewPager.setWheel(true);	
			// 设置轮播时间
			cycleViewPager.setTime(5000);
			//设置圆点指示图标组居中显示  
	        cycleViewPager.setIndicatorCenter(); 
		}else {
			// 设置循环，在调用setData方法前调用
			cycleViewPager.setCycle(false);
			cycleViewPager.setData(views,infos, mAdCycleViewListener);
			//设置轮播  
			cycleViewPager.setWheel(false);
			 //设置圆点指示图标组居中显示  
	        cycleViewPager.setIndicatorCenter(); 
		}
	}

	/**
	 * 设置ViewPager中的图片的点击事件
	 */
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {
		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			// A tap opens the full-screen viewer only while the carousel is cycling, which means
			// more than one picture.
			if (cycleViewPager.isCycle()) {
				Intent intent = new Intent(mContext,ImagePagerActivity.class);
				intent.putExtra("page", "2");
				intent.putExtra("idp_time", "");
				intent.putExtra("idp_content", "");
				intent.putExtra("idp_sayId", "");
				intent.putExtra("image_urls", pic);
				// Pager positions are shifted by one because of the leading copy of the last
				// image, so position 1 opens pic index 0.
				intent.putExtra("image_index", position - 1);
				mContext.startActivity(intent);
			}
		}
	};
	/**
	 * Sets up image loading with placeholder, empty-URI and error drawables, and with caching in
	 * memory and on disk.
	 */
	private void configImageLoader() {
		// 初始化ImageLoader
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_stub) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.icon_empty) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon_error) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.build();
		
		// Disk cache files are named by MD5 hash of the URL, each image is held in memory at only
		// one size, and LIFO order loads the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	protected void onResume() {
		// The gift list is fetched again each time the activity resumes, so gifts received
		// elsewhere appear when the user returns to this screen.
		super.onResume();
		GetReceivedGift();
	}
}
