/*
 * Shows another user's profile screen and its actions: follow, report, share, send a gift, play a
 * voice greeting, open a private chat and browse remarks. Each server request runs on its own
 * thread and posts its raw response to `handler` under a code: 1 user detail, 2 received gifts, 3
 * wish list, 4 follow toggle, 5 remarks, `IM_LOGIN` chat login. The handler parses each response
 * and fills the views on the main thread. Setup reads the `USER_ID` and `toPhone` extras and
 * requests the detail; the detail reply then requests the wish list, and `onResume` reloads
 * received gifts. Click handlers, request threads and the handler all share fields such as
 * `user_id`, `isinterest`, `toPhone` and the remark filters.
 */
package com.obderia.userinfo;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.MainActivity;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.found.FriendDetails;
import com.obderia.found.Shop;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.MyScrollView;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.needandskills.DownNeedDetails;
import com.obderia.needandskills.DownSkillsDetails;
import com.obderia.photo.HorizontalListView;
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
import im.manager.XmppConnectionManager;
import im.model.LoginConfig;
import im.service.IMChatService;
import im.service.IMSystemMsgService;
import im.service.ReConnectService;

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

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clicks on the screen's buttons and tabs all go through `onClick`. List rows, gift strips and the
 * comments row get their own listeners in `init`.
 */
public class UserInformation extends BaseActivity implements View.OnClickListener {
	private LinearLayout llBack, llFouces, llReport, llFreeChat, llShare,
			llSendGift, llComments;
	private RoundImageView ivHead;
	private ImageView ivFouces, ivVioce, ivSexBg, ivDefualt, ivBg;
	private RoundImageView ivHead2;
	private TextView tvNickNme, tvFans, tvFoucesNum, tvCharmNum, tvReceivedNum,
			tvSkillNum, tvHeLable, tvInfo, tvTalentAndAddress,
			tvAddress, tvAverageStars1, tvNickName2, tvPriaseNum,
			tvTalkContent, tvDate, tvAverageStars2, tvSign, tvremarksCount,
			tvAge, tvStar;
	private RatingBar rbStar1, rbStar2;
	private RelativeLayout rlEvalution, rlFouces;
	private LinearLayout llRb;
	private ListView lv;
	private Context mContext;
	private PicAdapter picAdapter = null;
	private SayAdapter sayAdapter = null;
	private UserEvalutionAdapter ueAdapter;
	private GridView gvPic;
	/**
	 * Holds the picture URLs for the photo carousel, filled from the detail response's pics list
	 * with at most four slots. The whole array also goes to the full-screen viewer.
	 */
	private String[] pic = {};
	private GiftAdapter giftAdapter, wishAdapter;
	/**
	 * Holds the image URLs for the received-gift and wish strips. Each response builds a new array
	 * and hands it to its adapter's `mTitles`.
	 */
	private String[] gift = {}, wish = {};

	private HorizontalListView hlReceivedGift, hlWish, hlPic;

	private UserNeedAdapter needAdapter;
	private UserSkillAdapter skillAdapter;

	private ListView lvNeed, lvSkill;

	public List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Both lists are replaced by the server's lists in the detail response. The adapters are given
	 * new `ArrayList` copies, so the rows do not follow later changes to these fields.
	 */
	public List<Map<String, Object>> needList = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> skillsList = new ArrayList<Map<String, Object>>();

	private SharedPreferences sp;
	MyScrollView sv;
	/**
	 * `uid` is the signed-in account read from preferences, and `user_id` is the profile being
	 * shown, taken from the `USER_ID` extra. Most requests send both. Comparing `user_id` with
	 * `ownUserId` is what blocks chatting with or gifting oneself.
	 */
	String head = "", uid = "", user_id = "", sex = "", star = "",
			isinterest = "";
	/**
	 * `toPhone` starts as the launch extra and is overwritten by the detail response's `Phone`. It
	 * becomes the chat address, so it must be at least three characters for chat to open.
	 */
	String userName, picurl2, nickName = "", SelfMp3 = "", toPhone = "";
	/**
	 * `sayContent`, `sayTime` and `sayID` hold the first private talk entry. The comments row
	 * passes them on, and they stay null until a detail reply with such an entry arrives.
	 */
	String to, sayContent, sayTime, sayID, chatPrice = "", chatRecordId = "",
			apperance = "", averageStars = "", remarksCount = "";
	private Button btReport1, btReport2, btCancel, btSure;
	private PopupWindow ReportWindow = null;
	private LinearLayout llNoDiary, llSay, llUE, llAboutTA, llMembers;
	private ImageView ivArrow;
	/**
	 * `on` is 1 while the evaluation panel is collapsed and 0 while it is expanded. `open` changes
	 * from 1 to 2 on the first collapse, so only the first expansion fetches remarks.
	 */
	int on = 1, open = 1;

	private LinearLayout llCharm, llWealth;

	private String[] say = {};
	private String[] sayArrey = {};
	AnimationDrawable rocketAnimation;
	/**
	 * `rst` starts at "0" and the four remark tabs set it to "1" through "4"; `first` is sent
	 * alongside it. When `isFirst` is "1", the remarks reply rewrites the four tab counts; when it
	 * is "2", it leaves them alone.
	 */
	String rst = "0", first = "1", isFirst = "1", times = "";
	private TextView tvOntime, tvIntune, tvOnthe, tvGeneral, tvTimes,
			tvSpecialNickName;

	private EvalationAdapter eAdapter = null;
	/**
	 * Replaced by each remarks reply. The adapter gets a copy, so this field only reflects the
	 * latest response.
	 */
	public List<HashMap<String, Object>> evalationList = new ArrayList<HashMap<String, Object>>();

	private RelativeLayout rlContent;

	/**
	 * These lists feed the carousel. `initialize` only ever appends to them.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private CycleViewPager cycleViewPager;
	ADInfo info;

	private FlowLayout hotFlow = null;
	private ArrayList<HashMap<String, Object>> lableList = new ArrayList<HashMap<String, Object>>();

	String ownUserId = "";

	/**
	 * Its only use is to post the scroll reset, so the reset runs on a later pass of the main loop
	 * after setup has returned.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * This is the setup hook from the base activity. It loads the layout, reads the signed-in ids
	 * from the `userInfo` preferences, wires the views, and starts the detail request inside
	 * `init`. `configImageLoader` runs after `init` and still comes first, because the detail
	 * reply goes through `handler`. The handler cannot process that reply until this call has
	 * returned.
	 */
	@Override
	protected void findViewById() {
		setContentView(R.layout.user_information);
		BasicString.isMySkillAndNeed = "1";
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownUserId = sp.getString("OWN_USER_ID", "");
		mContext = this;
		sv = (MyScrollView) findViewById(R.id.ui_my_scrollview);

		Runnable scrollViewRunable = new Runnable() {

			@Override
			public void run() {
				sv.scrollTo(0, 0);
			}
		};
		// Posting the reset rather than calling `scrollTo` directly lets it apply to the content
		// after the view tree has been set up.
		mHandler.post(scrollViewRunable);
		init();
		configImageLoader();

	}

	/**
	 * Binds every view and attaches adapters to the initially empty arrays and lists. It then
	 * reads the launch extras and starts `GetUserInfo`. The extras must exist and carry `USER_ID`:
	 * `getExtras` returning null would make the `getString` call throw.
	 */
	private void init() {
		llBack = (LinearLayout) findViewById(R.id.ui_ll_back);
		llFouces = (LinearLayout) findViewById(R.id.ui_ll_fouces);
		llReport = (LinearLayout) findViewById(R.id.ui_ll_report);
		llFreeChat = (LinearLayout) findViewById(R.id.ui_ll_free_chat);
		llSendGift = (LinearLayout) findViewById(R.id.ui_ll_send_gift);
		llShare = (LinearLayout) findViewById(R.id.ui_ll_share);
		llComments = (LinearLayout) findViewById(R.id.ui_ll_commetss);

		rlContent = (RelativeLayout) findViewById(R.id.ue_rl_content);
		llBack.setOnClickListener(this);
		llFouces.setOnClickListener(this);
		llReport.setOnClickListener(this);
		llFreeChat.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llSendGift.setOnClickListener(this);

		ivDefualt = (ImageView) findViewById(R.id.ui_defualt_img);
		ivHead = (RoundImageView) findViewById(R.id.ui_user_head);
		ivHead2 = (RoundImageView) findViewById(R.id.ui_iv_head2);
		ivFouces = (ImageView) findViewById(R.id.ui_iv_foucesOn);
		ivSexBg = (ImageView) findViewById(R.id.ui_iv_sex_bg);
		ivVioce = (ImageView) findViewById(R.id.ui_iv_voice);
		ivVioce.setOnClickListener(this);

		tvNickNme = (TextView) findViewById(R.id.ui_tv_nickname);
		tvNickName2 = (TextView) findViewById(R.id.ui_tv_nickname2);
		tvSpecialNickName = (TextView) findViewById(R.id.ui_tv_special_nickname);
		tvSign = (TextView) findViewById(R.id.ui_tv_signature);

		tvReceivedNum = (TextView) findViewById(R.id.ui_tv_gift_number);
		tvHeLable = (TextView) findViewById(R.id.ui_tv_he_lable);
		tvFoucesNum = (TextView) findViewById(R.id.ui_tv_fouces_num);
		tvCharmNum = (TextView) findViewById(R.id.ui_tv_charm);
		tvFans = (TextView) findViewById(R.id.ui_tv_fans);
		tvInfo = (TextView) findViewById(R.id.ui_tv_info);
		tvAddress = (TextView) findViewById(R.id.ui_tv_address);
		tvAverageStars1 = (TextView) findViewById(R.id.ui_tv_averageStars);
		tvAverageStars2 = (TextView) findViewById(R.id.ue_tv_averageStars2);

		tvremarksCount = (TextView) findViewById(R.id.ui_tv_remarksCount);

		tvTalkContent = (TextView) findViewById(R.id.ui_tv_content);
		tvDate = (TextView) findViewById(R.id.ui_tv_date);

		tvSkillNum = (TextView) findViewById(R.id.ui_tv_skills_number);
		rbStar1 = (RatingBar) findViewById(R.id.ui_rb1);
		rbStar2 = (RatingBar) findViewById(R.id.ue_rb2);
		lv = (ListView) findViewById(R.id.ue_lv);
		eAdapter = new EvalationAdapter(this, evalationList);
		// The evaluation list starts empty. Remarks replies swap in new rows through
		// `eAdapter.mList`.
		lv.setAdapter(eAdapter);
		rlEvalution = (RelativeLayout) findViewById(R.id.ui_rl_total_evalution);
		llRb = (LinearLayout) findViewById(R.id.ui_ll_rb);
		llNoDiary = (LinearLayout) findViewById(R.id.ui_ll_no_diray);
		llSay = (LinearLayout) findViewById(R.id.ui_ll_say);
		ivArrow = (ImageView) findViewById(R.id.ui_iv_arrow);
		llUE = (LinearLayout) findViewById(R.id.ue_page);

		gvPic = (GridView) findViewById(R.id.ui_iv_pic);

		tvPriaseNum = (TextView) findViewById(R.id.ui_tv_priase);

		tvOntime = (TextView) findViewById(R.id.ue_tv_ontime);
		tvIntune = (TextView) findViewById(R.id.ue_tv_intune);
		tvOnthe = (TextView) findViewById(R.id.ue_tv_onthe);
		tvGeneral = (TextView) findViewById(R.id.ue_tv_general);
		tvTimes = (TextView) findViewById(R.id.ui_tv_tiems);
		hotFlow = (FlowLayout) findViewById(R.id.ui_lable_hot_lable);

		rlEvalution.setOnClickListener(this);
		tvOntime.setOnClickListener(this);
		tvIntune.setOnClickListener(this);
		tvOnthe.setOnClickListener(this);
		tvGeneral.setOnClickListener(this);

		hlReceivedGift = (HorizontalListView) findViewById(R.id.ui_received_gift);
		hlWish = (HorizontalListView) findViewById(R.id.ui_wish);

		// Both strips start with empty arrays. The gift and wish replies later swap in new arrays.
		giftAdapter = new GiftAdapter(this, gift);
		wishAdapter = new GiftAdapter(this, wish);

		hlReceivedGift.setAdapter(giftAdapter);
		hlWish.setAdapter(wishAdapter);

		lvNeed = (ListView) findViewById(R.id.ui_lv_need);
		lvSkill = (ListView) findViewById(R.id.ui_lv_skills);

		needAdapter = new UserNeedAdapter(needList, this);
		lvNeed.setAdapter(needAdapter);

		skillAdapter = new UserSkillAdapter(skillsList, this);
		lvSkill.setAdapter(skillAdapter);

		lvSkill.setFocusable(false);
		lvNeed.setFocusable(false);

		lvNeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Reads the row from the adapter's own list, which is the copy set by the detail
				// reply. It then opens the need's detail with the profile owner's id.
				String DUserNeedsId = (String) needAdapter.mList.get(arg2).get(
						"DUserNeedsId");
				Bundle b = new Bundle();
				b.putString("needsId", DUserNeedsId);
				b.putString("userId", user_id);

				openActivity(DownNeedDetails.class, b);

			}
		});
		lvSkill.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Works like the needs list, but passes `DUserSkillsId` as `skillsId` to the skill
				// detail screen.
				String DUserSkillsId = (String) skillAdapter.mList.get(arg2)
						.get("DUserSkillsId");
				Bundle b = new Bundle();
				b.putString("skillsId", DUserSkillsId);
				b.putString("userId", user_id);

				openActivity(DownSkillsDetails.class, b);

			}
		});

		// get user id
		Bundle b = this.getIntent().getExtras();
		// `user_id` must be set before `GetUserInfo`, because its thread sends it as `userid`.
		user_id = b.getString("USER_ID");
		toPhone = b.getString("toPhone");
		GetUserInfo();

		// Tapping any gift in either strip opens the same gift screen for this user. The tapped
		// position is not used.
		hlReceivedGift.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Bundle b = new Bundle();
				b.putString("userId", user_id);
				openActivity(TaGiftTab.class, b);

			}
		});
		hlWish.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Bundle b = new Bundle();
				b.putString("userId", user_id);
				openActivity(TaGiftTab.class, b);
			}
		});

		// Opens the detail of the first private talk entry with whatever the last detail reply
		// stored. `sayArrey` is empty when that entry had no pictures.
		llComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle b = new Bundle();
				b.putString("TALKID", sayID);
				b.putString("NICKNAME", nickName);
				b.putString("HEADURL", head);
				b.putString("TALKTIME", sayTime);
				b.putString("TALKCONETNT", sayContent);
				b.putStringArray("SAYPIC", sayArrey);
				openActivity(FriendDetails.class, b);
			}
		});

	}

	/**
	 * Posts `userid` and `uid` to `GetUserDetail` on a new thread. Even when `sendPost` throws,
	 * code 1 is still sent, carrying an empty string.
	 */
	private void GetUserInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "GetUserDetail";
				String returnStr = "";

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userid", user_id);
				map.put("uid", uid);

				try {
					returnStr = HttpPostMethod.sendPost(urlPath, map,
							UserInformation.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// `obtainMessage` binds the message to `handler`, so `sendToTarget` runs the reply
				// on the main thread that created `handler`.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		}).start();
	}

	/**
	 * Fetches page 0 of gift type "0" for this user and hands the reply to code 2. `onResume`
	 * calls it every time the screen comes back.
	 */
	private void GetReceivedGift() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("gifttype", "0");
				params.put("page", "0");
				params.put("uid", uid);
				params.put("userid", user_id);

				String url = BasicString.baseUrl2 + "getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							UserInformation.this);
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
	 * Has the same shape as `GetReceivedGift`, but asks for gift type "2" and replies with code 3.
	 * It is started from the detail reply.
	 */
	private void getWish() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", "0");
				params.put("gifttype", "2");
				params.put("uid", uid);
				params.put("userid", user_id);

				String url = BasicString.baseUrl2 + "getgifts";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							UserInformation.this);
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
	 * Sends the current `isinterest` as `isblack`, so the server receives the state from before
	 * the toggle. The code 4 branch then flips `isinterest`. If `ConfigMap` throws, the three
	 * original parameters are sent unchanged. This request goes to `baseUrl`, while the other
	 * requests use `baseUrl2`.
	 */
	private void Attention() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("touid", user_id);
				params.put("isblack", isinterest);
				params.put("uid", uid);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
				}

				String url = BasicString.baseUrl + "attention";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							UserInformation.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Requests remarks for `user_id` with the current `rst` and `first`, skip 0 and limit 2, and
	 * replies with code 5. The filters are read on the background thread, so they must be set
	 * before the call, as `onClick` does.
	 */
	public void GetUserRemarks() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "GetUserRemarks";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", user_id);
				params.put("rst", rst);
				params.put("first", first);
				params.put("skip", "0");
				params.put("limit", "2");

				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							UserInformation.this);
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

	@Override
	public void onClick(View v) {
		// A new bundle is made for each click and filled only by the branches that open another
		// screen.
		Bundle b = new Bundle();
		switch (v.getId()) {
		// Each of the four tab cases highlights its own tab and clears the other three. It sets
		// `rst` to the tab's number, 1 to 4, sets `first` to "0", and sets `isFirst` to "2". The
		// reply therefore refreshes only the list and keeps the counts from the first load.
		case R.id.ue_tv_ontime:
			tvOntime.setBackgroundResource(R.drawable.evaluation_bg);
			tvIntune.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvOnthe.setBackgroundResource(R.drawable.evaluation_no_bg);
			tvGeneral.setBackgroundResource(R.drawable.evaluation_no_bg);
			rst = "1";
			first = "0";
			isFirst = "2";
			GetUserRemarks();

			break;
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

		case R.id.ui_ll_back:
			backActivity();

			break;
		case R.id.ui_ll_fouces:
			Attention();
			break;
		case R.id.ui_ll_free_chat:
			// Chat needs a different user, a non-empty stored `login_phone`, and an IM session. If
			// `BasicString.glIMLogin` is already set, the chat opens at once. Otherwise `IMLogin`
			// connects first and the `IM_LOGIN` success branch opens the chat.
			if (user_id.equals(ownUserId)) {
				disPlay("亲，你在和自己说话哟");
			} else {
				String login_phone = sp.getString("login_phone", "");
				SharedPreferences eimLoginSet = getSharedPreferences(
						"eim_login_set", MODE_PRIVATE);
				Boolean is_online = eimLoginSet
						.getBoolean("is_online", false);
				if (sp.getString("login_phone", "").length() < 1) {
					Toast.makeText(mContext, "请先登录您的账号", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (BasicString.glIMLogin) {
						getUserInfom2(nickName);
					} else {
						IMLogin();
					}
				}
			}

			break;
		case R.id.ui_ll_send_gift:
			if (user_id.equals(ownUserId)) {
				disPlay("亲，你不能给自己送礼哟");
			} else {
				// `TYPE` "1" and the receiver's id go to the shop screen.
				b.putString("TYPE", "1");
				b.putString("USER_ID", user_id);
				openActivity(Shop.class, b);
			}
			break;
		case R.id.ui_ll_share:
			b.putString("USER_ID", user_id);
			openActivity(DataSet.class, b);
			break;
		case R.id.ui_ll_report:
			b.putString("USER_ID", user_id);
			openActivity(Report.class, b);

			break;
		case R.id.ui_iv_voice:
			// `SelfMp3` is a path appended to `SayUrl`; a length of one or less counts as no
			// recording. Each tap builds a new `MediaPlayer` and replaces `rocketAnimation`, which
			// the completion listener in `playVoice` stops.
			if (SelfMp3.length() > 1) {
				MediaPlayer chartMp = new MediaPlayer();
				playVoice(BasicString.SayUrl + SelfMp3, chartMp);
				ivVioce.setBackgroundResource(R.drawable.play_voice);
				rocketAnimation = (AnimationDrawable) ivVioce.getBackground();
				rocketAnimation.start();
			} else {
				disPlay("no voice");
			}
			break;
		case R.id.ui_rl_total_evalution:
			// Expanding hides the star summary row and shows the remark panel with the average
			// copied in. `averageStars` is also parsed into the second rating bar. The first
			// expansion fetches remarks with `isFirst` "1" so the tab counts get filled;
			// collapsing sets `open` to 2.
			if (on != 0) {
				llRb.setVisibility(View.GONE);
				llUE.setVisibility(View.VISIBLE);
				ivArrow.setBackgroundResource(R.drawable.user_arrow_top);
				on = 0;
				tvAverageStars2.setText(averageStars);
				// averageStars is "" until the user-detail response arrives.
				if (averageStars.length() > 0) {
					rbStar2.setRating(Float.parseFloat(averageStars));
				}
				float ra2 = rbStar2.getRating();
				if (open == 1) {
					isFirst = "1";
					GetUserRemarks();
				}

			} else {
				// Collapsing restores the summary row. Later expansions reuse the list already
				// shown, including any tab filter that was chosen.
				llRb.setVisibility(View.VISIBLE);
				llUE.setVisibility(View.GONE);
				ivArrow.setBackgroundResource(R.drawable.user_arrow_down);
				on = 1;
				open = 2;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Opens the full-screen viewer with every carousel URL, but only in cycling mode. `initialize`
	 * enables cycling only for more than one picture, so with a single picture a tap opens
	 * nothing.
	 */
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			if (cycleViewPager.isCycle()) {
				Intent intent = new Intent(UserInformation.this,
						ImagePagerActivity.class);
				intent.putExtra("page", "2");
				intent.putExtra("idp_time", "");
				intent.putExtra("idp_content", "");
				intent.putExtra("idp_sayId", "");
				intent.putExtra("image_urls", pic);
				intent.putExtra("image_index", position - 1);
				UserInformation.this.startActivity(intent);
			}

		}

	};

	/**
	 * setDataSource and prepare block on network I/O, so they run off the main thread. start() is
	 * still called after a failed prepare. The completion listener is set on the calling thread,
	 * and it resets the icon, stops the animation and releases the player.
	 */
	private void playVoice(final String voiceHttp, final MediaPlayer chartMp) {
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
		chartMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				ivVioce.setBackgroundResource(R.drawable.yp_voice);
				rocketAnimation.stop();
				arg0.release();
			}
		});
	}

	// 打开与该用户的聊天界面
	private void getUserInfom2(String Nickname) {
		if (toPhone == null || toPhone.length() < 3) {
			disPlay("没有获取到用户名，无法聊天！");
		} else {
			try {

				String serviceName = "bars.local";
				String to = toPhone + "@" + serviceName;
				Intent chat = new Intent(this, BarChatActivity.class);
				chat.putExtra("to", to);

				chat.putExtra("picurl2", picurl2);
				chat.putExtra("sex", sex);
				chat.putExtra("Nickname", Nickname);
				chat.putExtra("userId", user_id);
				chat.putExtra("userName", toPhone);
				startActivity(chat);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Inflates one label chip showing `MarkName` and hides its selection icon. It colours the chip
	 * by position modulo 3: 0 yellow, 1 blue, 2 red. Position 4, for example, gives 1 and so blue.
	 * The chip is appended to `flowView`.
	 */
	private void addViewChild(int position, HashMap<String, Object> map,
			FlowLayout flowView) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.adapter_lable, null);
		final TextView tvLableName = (TextView) view
				.findViewById(R.id.ig_tv_lable);
		ImageView ivLableIv = (ImageView) view
				.findViewById(R.id.item_lable_iv_choose);
		ivLableIv.setVisibility(View.GONE);
		String maskName = (String) map.get("MarkName");
		tvLableName.setText(maskName);
		switch (position % 3) {
		case 0:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_yellow);
			break;
		case 1:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_blue);
			break;
		case 2:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_red);
			break;
		}

		flowView.addView(view);
	}

	/**
	 * Builds the carousel views from `pic`. With more than one URL, the list is padded with the
	 * last image in front and the first at the end: URLs a, b, c give views c, a, b, c, a. In that
	 * case cycling, auto-scroll every 5000 ms and a centred indicator are turned on. With one URL,
	 * a single view is shown with cycling and auto-scroll off.
	 */
	@SuppressLint("NewApi")
	private void initialize() {

		// The carousel is a fragment declared in the layout, looked up through the framework
		// fragment manager.
		cycleViewPager = (CycleViewPager) getFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content);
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
			views.add(ViewFactory.getImageView(this,
					infos.get(infos.size() - 1).getUrl()));
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
			}
			views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
		}

		if (infos.size() > 1) {
			cycleViewPager.setCycle(true);
			cycleViewPager.setData(views, infos, mAdCycleViewListener);
			cycleViewPager.setWheel(true);
			cycleViewPager.setTime(5000);
			cycleViewPager.setIndicatorCenter();
		} else {
			cycleViewPager.setCycle(false);
			cycleViewPager.setData(views, infos, mAdCycleViewListener);
			cycleViewPager.setWheel(false);
			cycleViewPager.setIndicatorCenter();
		}

	}

	/**
	 * `handler` is created with the activity on the main thread, so every request's reply is
	 * processed here on that thread. Each case parses its own response. An exception is printed
	 * and ends only that case.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// Only a response with a `userinfo` object fills the page; otherwise its `msg`
				// text is shown. Fields are applied in order. A missing key that is later
				// dereferenced, such as `Current_area` or `averageStars`, throws and skips
				// everything after it, including `getWish`.
				String returnStr = msg.obj.toString();

				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String msg1 = (String) dataMap.get("msg");
					if (dataMap.containsKey("userinfo")) {
						HashMap<String, Object> map = (HashMap<String, Object>) dataMap
								.get("userinfo");

						head = (String) map.get("headpic");
						picurl2 = head;
						nickName = (String) map.get("nickname");
						String Special_NickName = (String) map
								.get("Special_NickName");
						tvSpecialNickName.setText("ID:" + Special_NickName);
						sex = (String) map.get("sex");

						// The server's `Phone` replaces the `toPhone` extra, so once this reply
						// has arrived the chat address follows it.
						userName = (String) map.get("Phone");
						toPhone = (String) map.get("Phone");

						String UserTalkContent = (String) map
								.get("UserTalkContent");
						isinterest = (String) map.get("isinterest");
						star = (String) map.get("star");
						String city = (String) map.get("Current_area");
						chatRecordId = (String) map.get("recordid");

						apperance = (String) map.get("Apperance");
						averageStars = (String) map.get("averageStars");
						remarksCount = (String) map.get("total");
						String price = (String) map.get("hirePrize");
						String job = (String) map.get("Occupation");
						String Interset_num = (String) map.get("Interset_num");
						String concernnum = (String) map.get("concernnum");
						tvFans.setText(Interset_num);
						tvFoucesNum.setText(concernnum);

						tvNickNme.setText(nickName);
						tvSign.setText(UserTalkContent);
						// `sex` "0" picks the female icon; any other value picks the male one.
						if (sex.equals("0")) {
							ivSexBg.setBackgroundResource(R.drawable.public_female);
						} else {
							ivSexBg.setBackgroundResource(R.drawable.public_male);
						}

						// An empty `Current_area` shows a fixed placeholder text instead of a
						// blank.
						if (city.length() > 0) {
							tvAddress.setText(city);
						} else {
							tvAddress.setText("未知");
						}
						tvAverageStars1.setText(averageStars);
						tvremarksCount.setText(remarksCount);
						// `averageStars` must parse as a float here. The same string is reused
						// when the evaluation panel opens.
						rbStar1.setRating(Float.parseFloat(averageStars));
						float ra = rbStar1.getRating();

						String birthday = (String) map.get("birthday");
						SelfMp3 = (String) map.get("SelfMp3");
						// Both the literal text "null" and an empty string hide the voice button.
						if (SelfMp3.equals("null") || SelfMp3.length() == 0) {
							ivVioce.setVisibility(View.GONE);
						} else {
							ivVioce.setVisibility(View.VISIBLE);
						}

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						String ageAndConstellation = "";
						long ageNum = 0;
						// Age is the whole days since the first ten characters of `birthday`,
						// divided by 365 with leap days ignored and the remainder dropped: a gap
						// of 7304 days gives 20. Five characters or fewer, or a result of zero or
						// less, shows "0". A `ParseException` leaves the age text empty.
						if (birthday.length() > 5) {

							long currentdate = Calendar.getInstance()
									.getTimeInMillis();

							try {
								ageNum = (currentdate - sdf
										.parse(birthday.substring(0, 10)).getTime())
										/ 1000 / 60 / 60 / 24 / 365;

								if (ageNum > 0) {
									ageAndConstellation = String.valueOf(ageNum);
								} else {

									ageAndConstellation = "0";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							ageAndConstellation = "0";

						}

						String constellation = (String) map.get("star");
						String charm = (String) map.get("charming");
						String charm2 = (String) map.get("MySends");

						OfenMethod.loadHeadImage(UserInformation.this,
								BasicString.PicUrl + head, ivHead);
						// Age, star sign, appearance and occupation are joined with spaces. A
						// field missing from the map prints as the word null.
						tvInfo.setText("    " + ageAndConstellation + "岁     "
								+ constellation + "    " + apperance + "   " + job);
						// An empty or "null" charm value shows "0".
						if (charm.length() > 0 && !charm.equals("null")) {
							tvCharmNum.setText(charm);
						} else {
							tvCharmNum.setText("0");
						}

						// A non-empty skills list sets the count text around its size and gives
						// the adapter a copy. With an empty list, the adapter keeps its earlier
						// rows and the count text is left unchanged. Needs below follow the same
						// rule, without a count.
						skillsList = (List<Map<String, Object>>) map
								.get("skills");
						if (!skillsList.isEmpty()) {
							tvSkillNum.setText("共有"
									+ String.valueOf(skillsList.size()) + "个技能");
							skillAdapter.mList = new ArrayList<Map<String, Object>>(
									skillsList);
							OfenMethod.setListViewHeightBasedOnChildren(lvSkill);
							skillAdapter.notifyDataSetChanged();
						}

						needList = (List<Map<String, Object>>) map.get("needs");
						if (!needList.isEmpty()) {
							needAdapter.mList = new ArrayList<Map<String, Object>>(
									needList);
							OfenMethod.setListViewHeightBasedOnChildren(lvNeed);
							needAdapter.notifyDataSetChanged();
						}

						// Only the first `privateTalk` entry is shown. The talk section appears
						// when that entry has either picture data or text; otherwise the
						// empty-diary view is shown.
						List<HashMap<String, Object>> listprivateTalk = new ArrayList<HashMap<String, Object>>();
						HashMap<String, Object> privHashMap = new HashMap<String, Object>();
						listprivateTalk = (List<HashMap<String, Object>>) map
								.get("privateTalk");
						if (listprivateTalk.size() > 0
								&& !listprivateTalk.equals("")) {
							privHashMap = listprivateTalk.get(0);
							sayContent = (String) privHashMap.get("TalkContent");
							sayTime = (String) privHashMap.get("TalkTime");
							sayID = (String) privHashMap.get("TalkID");
							String sayFile = (String) privHashMap
									.get("SayFile");

							// `TalkTime` has its T replaced by a space, and characters 5 to 9 are
							// kept. A value shaped yyyy-MM-ddTHH:mm:ss therefore shows as MM-dd.
							tvDate.setText(sayTime.replace("T", " ").substring(
									5, 10));
							tvTalkContent.setText(sayContent);

							if (sayFile.length() > 0 || sayContent.length() > 0) {
								llNoDiary.setVisibility(View.GONE);
								llSay.setVisibility(View.VISIBLE);

								// Each element returned by `OfenMethod.convertStrToArray` is
								// prefixed with `SayUrl`. The grid and the comments screen both
								// get these full URLs through `sayArrey`.
								if (sayFile.length() > 0) {
									say = OfenMethod.convertStrToArray(sayFile);
									sayArrey = new String[say.length];
									if (sayFile.length() > 0) {
										for (int i = 0; i < say.length; i++) {
											String imgUrl = BasicString.SayUrl
													+ say[i];

											sayArrey[i] = imgUrl;
										}
									}
									sayAdapter = new SayAdapter(
											UserInformation.this, sayArrey);
									gvPic.setAdapter(sayAdapter);
									sayAdapter.notifyDataSetChanged();
								}

								tvNickName2.setText(nickName);
								OfenMethod.loadImage(UserInformation.this,
										BasicString.PicUrl + head, ivHead2);
							} else {
								llNoDiary.setVisibility(View.VISIBLE);
								llSay.setVisibility(View.GONE);
							}
						} else {
							llNoDiary.setVisibility(View.VISIBLE);
							llSay.setVisibility(View.GONE);
						}

						List<HashMap<String, Object>> picList = new ArrayList<HashMap<String, Object>>();
						HashMap<String, Object> picMap = new HashMap<String, Object>();
						picList = (List<HashMap<String, Object>>) map
								.get("pics");
						// With more than three pictures, only the first four are taken; otherwise
						// every one is. A blank `Pic_url` leaves a null slot at its index, because
						// `i` advances either way. For example, six pictures with the second one
						// blank give four slots with slot 1 null. With no pictures, the default
						// image shows and the carousel is not built.
						if (!picList.isEmpty() && picList.size() > 0) {
							picMap = new HashMap<String, Object>();
							int picLenth = picList.size();
							if (picLenth > 3) {
								pic = new String[4];
								int j = 0;
								for (int i = 0; i < 4 && j != 4; i++) {
									picMap = picList.get(i);
									String picUrl = (String) picMap
											.get("Pic_url");
									if (picUrl.length() > 0) {
										pic[i] = BasicString.SayUrl + picUrl;
										j = j + 1;
									}

								}
							} else {
								pic = new String[picLenth];
								int j = 0;
								for (int i = 0; i < picLenth && j != 4; i++) {
									picMap = picList.get(i);
									String picUrl = (String) picMap
											.get("Pic_url");
									if (picUrl.length() > 0) {
										pic[i] = BasicString.SayUrl + picUrl;
										j = j + 1;
									}
								}
							}
							initialize();

						} else {
							ivDefualt.setVisibility(View.VISIBLE);
						}

						// The wish list is requested only when a detail reply with `userinfo` gets
						// this far without throwing.
						getWish();

					} else {
						disPlay(msg1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 2:
				// Status "1" carries a `gifts` array whose entries are JSON texts holding
				// `GoodPic`. The count label always shows the array length, including 0. The strip
				// is updated only when at least one gift came back, so an empty reply keeps the
				// previous images.
				String returnStr2 = msg.obj.toString();

				try {

					JSONObject jsonObject = new JSONObject(
							returnStr2.toString());

					String status2 = jsonObject.getString("status");
					if (status2.equals("1")) {
						JSONArray array = new JSONArray(jsonObject
								.getString("gifts"));
						int len = array.length();
						tvReceivedNum.setText(String.valueOf(len));
						gift = new String[len];
						for (int i = 0; i < array.length(); i++) {
							String str = array.getString(i);
							JSONObject json = new JSONObject(str);
							String url = json.getString("GoodPic");
							gift[i] = url;
						}
						if (gift.length > 0) {
							giftAdapter.mTitles = gift;
							giftAdapter.notifyDataSetChanged();
						}
					} else {
						Log.d("ERROR", "获取礼物照片失败");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 3:
				// Follows the same rules as the received gifts, minus the count label. Any status
				// other than "1" is only logged.
				String returnStr3 = msg.obj.toString();

				try {

					JSONObject jsonObject = new JSONObject(
							returnStr3.toString());

					String status2 = jsonObject.getString("status");
					if (status2.equals("1")) {
						JSONArray array = new JSONArray(jsonObject
								.getString("gifts"));

						wish = new String[array.length()];
						for (int i = 0; i < array.length(); i++) {
							String str = array.getString(i);
							JSONObject json = new JSONObject(str);
							String url = json.getString("GoodPic");
							wish[i] = url;
						}
						if (wish.length > 0) {
							wishAdapter.mTitles = wish;
							wishAdapter.notifyDataSetChanged();
						}

					} else {
						Log.d("ERROR", "获取许愿清单失败");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 4:
				String str = msg.obj.toString();

				try {

					// A status other than "1" shows the server's `msg` and leaves `isinterest`
					// unchanged. Trace: the detail reply gives "1", the request sends `isblack`
					// "1", and success turns it into "false" with the unfollow notice. The next
					// tap sends "false", and success then sets "true".
					HashMap<String, Object> dataMap = JsonTool.parseJson(str);
					String status3 = (String) dataMap.get("status");
					String msg2 = (String) dataMap.get("msg");

					if (status3.equals("1")) {
						// After a successful toggle, isinterest is stored as "false" or "true",
						// which the next request sends as isblack: "1"/"true" was an unfollow.
						if (isinterest.equals("1") || isinterest.equals("true")) {
							isinterest = "false";
							disPlay("取消关注");
						} else {
							isinterest = "true";
							disPlay("关注成功");
						}

					} else {
						disPlay(msg2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
				String str2 = msg.obj.toString();
				try {

					// The counts `ts`, `fs`, `ms` and `os` fill the four tabs only when `isFirst`
					// is "1". The `data` list replaces the adapter rows, the content block hides
					// when the list is empty, and the list height is recomputed after each update.
					HashMap<String, Object> dataMap = JsonTool.parseJson(str2);
					String status3 = (String) dataMap.get("status");
					String msg2 = (String) dataMap.get("msg");

					if (status3.equals("1")) {
						if (isFirst.equals("1")) {
							tvOntime.setText("按时赴约（" + dataMap.get("ts") + "）");
							tvIntune.setText("合拍（" + dataMap.get("fs") + "）");
							tvOnthe.setText("气氛融洽（" + dataMap.get("ms") + "）");
							tvGeneral.setText("体验一般（" + dataMap.get("os") + "）");
						}

						evalationList = (List<HashMap<String, Object>>) dataMap
								.get("data");
						eAdapter.mList = new ArrayList<HashMap<String, Object>>(
								evalationList);
						if (evalationList.size() > 0) {
							rlContent.setVisibility(View.VISIBLE);
						} else {
							rlContent.setVisibility(View.GONE);
						}
						eAdapter.notifyDataSetChanged();
						OfenMethod.setListViewHeightBasedOnChildren(lv);
					} else {
						disPlay(msg2);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			// `arg1` 0 means the login succeeded. The config, now marked online, is saved, which
			// stores `is_online`. The chat, reconnect and system-message services are then started
			// and the chat opens. Values 3, 4 and 5 show the credential, server and general error
			// texts.
			case IM_LOGIN:

				switch (msg.arg1) {

				case 0:

					Intent main = new Intent();
					main.setClass(mContext, MainActivity.class);

					saveLoginConfig(loginConfig);
					Intent intent1 = new Intent(mContext, IMChatService.class);
					mContext.startService(intent1);
					Intent reConnectService = new Intent(mContext,
							ReConnectService.class);
					mContext.startService(reConnectService);
					Intent imSystemMsgService = new Intent(mContext,
							IMSystemMsgService.class);
					mContext.startService(imSystemMsgService);

					getUserInfom2(nickName);

					break;
				case 3:
					Toast.makeText(
							mContext,
							mContext.getResources()
									.getString(
											R.string.message_invalid_username_password),
							Toast.LENGTH_SHORT).show();
					break;

				case 4:
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.message_server_unavailable),
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.unrecoverable_error),
							Toast.LENGTH_SHORT).show();
					break;
				}

			}
		}

	};
	/**
	 * The value 10 is kept apart from the request codes 1 to 5, so the login reply never falls
	 * into a request case.
	 */
	protected static final int IM_LOGIN = 10;
	/**
	 * `IMLogin` sets this before its thread starts, and the `IM_LOGIN` case reads it. The login
	 * thread also marks it online.
	 */
	LoginConfig loginConfig;

	/**
	 * Logs in to XMPP with the phone and password stored in the `userInfo` preferences. The
	 * connection manager is initialised with the config on the calling thread. Connect, login and
	 * the available presence run on a new thread, and the outcome reaches `handler` as `IM_LOGIN`.
	 */
	private void IMLogin() {
		final String imPhone = sp.getString("login_phone", "");
		final String imPassword = sp.getString("login_pw", "");

		loginConfig = getLoginConfig();
		loginConfig.setPassword(imPassword);
		loginConfig.setUsername(imPhone);

		XmppConnectionManager.getInstance().init(loginConfig);

		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message;
				try {
					XMPPConnection connection = XmppConnectionManager
							.getInstance().getConnection();
					connection.connect();
					connection.login(imPhone, imPassword);

					// 更改在线状态
					Presence presence = new Presence(
							Presence.Type.available);
					connection.sendPacket(presence);
					loginConfig.setUsername(imPhone);
					loginConfig.setPassword(imPassword);
					loginConfig.setOnline(true);
					message = handler.obtainMessage(IM_LOGIN, 0, 0);
				} catch (Exception xee) {
					// XMPP error codes 401 and 403 both map to `arg1` 3. Any other XMPP code, or a
					// missing error read as 0, maps to 4. Every other exception maps to 5.
					if (xee instanceof XMPPException) {
						XMPPException xe = (XMPPException) xee;
						XMPPError error = xe.getXMPPError();
						int errorCode = 0;
						if (error != null) {
							errorCode = error.getCode();
						}

						if (errorCode == 401) {
							message = handler.obtainMessage(IM_LOGIN, 3, 0);
						} else if (errorCode == 403) {
							message = handler.obtainMessage(IM_LOGIN, 3, 0);
						} else {
							message = handler.obtainMessage(IM_LOGIN, 4, 0);
						}
					} else {
						message = handler.obtainMessage(IM_LOGIN, 5, 0);
					}
				}

				// Every path above assigns `message`, so exactly one reply is sent per attempt.
				message.sendToTarget();
			}
		}).start();

	}

	/**
	 * Reads each setting from `eim_login_set`, falling back to the app's resource values for host,
	 * port, service name and the three flags. Username and password default to null, and
	 * `isFirstStart` defaults to true. `IMLogin` overwrites the credentials afterwards.
	 */
	public LoginConfig getLoginConfig() {
		SharedPreferences preferences = this.getSharedPreferences(
				"eim_login_set", Context.MODE_PRIVATE);
		LoginConfig loginConfig = new LoginConfig();
		preferences.getString("xmpp_host", null);

		getResources().getString(R.string.xmpp_host);

		loginConfig.setXmppHost(preferences.getString("xmpp_host",
				getResources().getString(R.string.xmpp_host)));
		loginConfig.setXmppPort(preferences.getInt("xmpp_port", getResources()
				.getInteger(R.integer.xmpp_port)));
		loginConfig.setUsername(preferences.getString("username", null));
		loginConfig.setPassword(preferences.getString("password", null));
		loginConfig.setXmppServiceName(preferences.getString(
				"xmpp_service_name",
				getResources().getString(R.string.xmpp_service_name)));
		loginConfig
				.setAutoLogin(preferences.getBoolean("isAutoLogin",
						getResources().getBoolean(R.bool.is_autologin)));
		loginConfig.setNovisible(preferences.getBoolean("isNovisible",
				getResources().getBoolean(R.bool.is_novisible)));
		loginConfig.setRemember(preferences.getBoolean("isRemember",
				getResources().getBoolean(R.bool.is_remember)));
		loginConfig.setFirstStart(preferences.getBoolean("isFirstStart", true));

		return loginConfig;
	}

	/**
	 * Writes every field back to `eim_login_set`, one synchronous commit per key. The online flag
	 * goes to `is_online`, the key the free-chat branch reads; `getLoginConfig` reads the other
	 * keys back but not that one.
	 */
	public void saveLoginConfig(LoginConfig loginConfig) {
		SharedPreferences preferences = this.getSharedPreferences(
				"eim_login_set", Context.MODE_PRIVATE);
		preferences.edit().putString("xmpp_host", loginConfig.getXmppHost())
				.commit();
		preferences.edit().putInt("xmpp_port", loginConfig.getXmppPort())
				.commit();
		preferences.edit()
				.putString("xmpp_service_name", loginConfig.getXmppServiceName())
				.commit();
		preferences.edit().putString("username", loginConfig.getUsername())
				.commit();
		preferences.edit().putString("password", loginConfig.getPassword())
				.commit();
		preferences.edit().putBoolean("isAutoLogin", loginConfig.isAutoLogin())
				.commit();
		preferences.edit().putBoolean("isNovisible", loginConfig.isNovisible())
				.commit();
		preferences.edit().putBoolean("isRemember", loginConfig.isRemember())
				.commit();
		preferences.edit().putBoolean("is_online", loginConfig.isOnline())
				.commit();
		preferences.edit()
				.putBoolean("isFirstStart", loginConfig.isFirstStart()).commit();
	}

	/**
	 * Configures the process-wide `ImageLoader`. It sets stub, empty and error drawables and
	 * caches images in memory and on disk, with MD5 file names on disk and one cached size per
	 * image in memory. Loading threads get a priority two below normal, and LIFO order makes the
	 * newest requests load first.
	 */
	private void configImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_stub)
				.showImageForEmptyUri(R.drawable.icon_empty)
				.showImageOnFail(R.drawable.icon_error)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Requests received gifts on every resume, the first one included. The count and strip
	 * therefore reload after returning from other screens, such as the gift shop opened by the
	 * send-gift button.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GetReceivedGift();
	}
}
