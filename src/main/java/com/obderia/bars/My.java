/*
 * Shows the signed-in user's profile page. It reads stored ids and city from preferences, then
 * fetches the user's details on a background thread each time the page resumes, and fills the
 * views from the reply on the main thread through a handler. Clicks on the profile rows open other
 * screens, passing nickname and identity state where needed. The share row opens a popup with
 * several share targets. Nickname and identity state are set by the handler and read by the click
 * code, so they stay null until the first reply arrives.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.list.SentimentList;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.my.About;
import com.obderia.my.AddressBook;
import com.obderia.my.GetInvite;
import com.obderia.my.MyGiftTab;
import com.obderia.my.MyOrderTab;
import com.obderia.my.MyWeallet;
import com.obderia.my.PersonalInformation;
import com.obderia.my.RealName;
import com.obderia.my.SellOneSelf;
import com.obderia.my.mooddiary.MoodDiary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class My extends BaseActivity implements OnClickListener{
	private RoundImageView ivHead;
	private ImageView ivSex;
	private TextView tvNickName;
	private TextView tvAge;
	private TextView tvAddress;
	private TextView tvTalentNo;
	private TextView tvFriendNum;
	private TextView tvGiftNum;
	private TextView tvSentimentNum;
	private TextView tvBalance;
	
	private RelativeLayout rlEditor;
	private RelativeLayout rlOrder;
	private RelativeLayout rlWallet;
	private RelativeLayout rlSellOneSelf;
	private RelativeLayout rlMyPictrue;
	private RelativeLayout rlRealName;
	private RelativeLayout rlInviteCode;
	private RelativeLayout rlAbout;
	private RelativeLayout rlInvite;
	private RelativeLayout rlMood;
	private LinearLayout llSentiment;
	private LinearLayout llEditor;
	private LinearLayout llFriend;
	private LinearLayout llGift;
	private LinearLayout llShare;
	private LinearLayout llSexBg;
	private LinearLayout llQQ,llMsg,llFriends,llWechat;
	private ImageView ivCancel;
	/**
	 * uid and userId come from preferences and are sent as the request parameters; userId is also
	 * appended to every share link.
	 */
	String uid, userId,city;
	private SharedPreferences sp;
	private PopupWindow shareWindow = null;
	/**
	 * Raw values from the last server reply. Values read through String.valueOf become the text
	 * "null" when the key is missing, while those cast directly stay null.
	 */
	String picUrl,sex,birthday,nickName,balance,identityState,charmValue,frendscount,giftCount;
	private String shareContent = "这是我的夜蒲达人主页，若是对我感兴趣，怎么能不进来瞧瞧？";
	private String shareTitle = "夜蒲达人";
	private String shareUrl = "http://share.example:8089/picshare/picshare_sun?userid=";
	private String shareLogo = "http://203.0.113.10:8089/logo.png";
	
	@Override
	protected void findViewById() {
		// The layout must be set before any view lookup below, or each lookup returns null.
		setContentView(R.layout.main_my);
		// Missing preference keys fall back to empty strings, which are then sent to the server as
		// they are.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		userId = sp.getString("OWN_USER_ID", "");
		city = sp.getString("CITY", "");
		ivHead = (RoundImageView) findViewById(R.id.my_iv_head);
		ivSex = (ImageView) findViewById(R.id.my_iv_sex);
		tvNickName = (TextView) findViewById(R.id.my_tv_nickname);
		tvAge = (TextView) findViewById(R.id.my_tv_age);
		tvAddress = (TextView) findViewById(R.id.my_tv_address);
		tvTalentNo = (TextView) findViewById(R.id.my_tv_talent_no);
		tvFriendNum = (TextView) findViewById(R.id.my_tv_friend_num);
		tvGiftNum = (TextView) findViewById(R.id.my_tv_gift);
		tvSentimentNum = (TextView) findViewById(R.id.my_tv_sentiment_num);
		tvBalance = (TextView) findViewById(R.id.my_tv_balance);
		// The city comes from local preferences, not from the server reply, so it shows before any
		// data loads.
		tvAddress.setText(city);
		llEditor = (LinearLayout) findViewById(R.id.my_ll_editor);
		llFriend = (LinearLayout) findViewById(R.id.my_ll_my_friend);
		llGift = (LinearLayout) findViewById(R.id.my_ll_gift);
		llSentiment = (LinearLayout) findViewById(R.id.my_ll_sentiment);
		llSexBg = (LinearLayout) findViewById(R.id.my_ll_sex_bg);
		llShare = (LinearLayout) findViewById(R.id.my_ll_share);
		rlInvite = (RelativeLayout) findViewById(R.id.my_rl_invite);
		rlEditor = (RelativeLayout) findViewById(R.id.my_rl_editor);
		rlOrder = (RelativeLayout) findViewById(R.id.my_rl_order);
		rlWallet = (RelativeLayout) findViewById(R.id.my_rl_wallet);
		rlSellOneSelf = (RelativeLayout) findViewById(R.id.my_rl_selling_oneself);
		rlMyPictrue = (RelativeLayout) findViewById(R.id.my_rl_my_pic);
		rlRealName = (RelativeLayout) findViewById(R.id.my_rl_real_name);
		rlInviteCode = (RelativeLayout) findViewById(R.id.my_rl_invite_code);
		rlAbout = (RelativeLayout) findViewById(R.id.my_rl_about);
		// Every clickable profile view routes to this activity's onClick; the popup views in
		// showShare get their own listeners instead.
		ivHead.setOnClickListener(this);
		rlEditor.setOnClickListener(this);
		llFriend.setOnClickListener(this);
		llEditor.setOnClickListener(this);
		llGift.setOnClickListener(this);
		llSentiment.setOnClickListener(this);
		llShare.setOnClickListener(this);
		rlWallet.setOnClickListener(this);
		rlOrder.setOnClickListener(this);
		rlSellOneSelf.setOnClickListener(this);
		rlMyPictrue.setOnClickListener(this);
		rlRealName.setOnClickListener(this);
		rlInviteCode.setOnClickListener(this);
		rlAbout.setOnClickListener(this);
		rlInvite.setOnClickListener(this);
	}
	
	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread and may
	 * touch views directly. Any exception while reading the reply is printed, and the rest of the
	 * update is skipped.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// getData always posts a string, which is empty when the post failed.
			String returnStr = msg.obj.toString();
			switch (msg.what) {
			case 1:
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
					// Status is turned into text, so only a value that prints as "1" fills the
					// views.
					String status = String.valueOf(dataMap.get("status")),
							message = String.valueOf(dataMap.get("msg"));
					if (status.equals("1") && dataMap != null) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> userData = (HashMap<String, Object>) dataMap.get("userinfo");
						picUrl = String.valueOf(userData.get("headpic"));
						sex = String.valueOf(userData.get("sex"));
						birthday = String.valueOf(userData.get("birthday"));
						nickName = String.valueOf(userData.get("nickname"));
						balance = String.valueOf(userData.get("gem"));
						identityState = (String) userData.get("IdentityState");
						charmValue = (String) userData.get("charming");
						giftCount = (String) userData.get("giftCount");
						frendscount = (String) userData.get("frendscount");
						String Special_NickName = (String) userData.get("Special_NickName");
						OfenMethod.loadHeadImage(My.this, BasicString.PicUrl+picUrl,ivHead);
						tvFriendNum.setText(frendscount);
						tvGiftNum.setText(giftCount);
						// A missing charm value shows "0". Values of more than four digits are cut
						// to ten-thousands, e.g. "123456" keeps "12" and shows "12万".
						if(!charmValue.equals("null")&&charmValue.length()>0)
						{
							if(charmValue.length()>4)
							{
								tvSentimentNum.setText(charmValue.substring(0, charmValue.length()-4)+"万");
							}
							else
							{
								tvSentimentNum.setText(charmValue);
							}
						}
						else
						{
							tvSentimentNum.setText("0");
						}
						tvNickName.setText(nickName);
						tvTalentNo.setText("ID："+Special_NickName);
						tvBalance.setText("账户余额："+balance);
						String age = "";
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
				        // Birthdays of five characters or fewer, such as the text "null" from a
				        // missing key, show age "0".
				        if(birthday.length()>5){
				     // 当前时间 
							Calendar cal = Calendar.getInstance(); 
							long l = cal.getTimeInMillis();
							Date date;
							try {
								// Only the first ten characters are parsed, as yyyy-MM-dd, so any
								// time part after the date is ignored.
								date = format.parse(birthday.subSequence(0, 10).toString());
								 long t = date.getTime();
					             // Whole 365-day years between now and the birthday, truncated. A
					             // birthday 3652 days ago gives 3652/365 = 10. A result of zero or
					             // less leaves the age blank.
					             long S = (l-t)/1000/60/60/24/365;
					             if(S>0)
					            	 age = String.valueOf(S);
					             else
					            	 age = "";
							} catch (ParseException e) {
								// A parse failure keeps age empty, and the rest of the profile
								// still updates.
								e.printStackTrace();
							}  
				         }else{
				        	 age = "0";  
				         } 
						
						// Only "0" picks the female style; any other value, including "null",
						// picks the male style.
						if(sex.equals("0"))
						{
							llSexBg.setBackgroundResource(R.drawable.my_sex_female);
							ivSex.setBackgroundResource(R.drawable.yp_sex);
						}
						else
						{
							llSexBg.setBackgroundResource(R.drawable.my_sex_male);
							ivSex.setBackgroundResource(R.drawable.yp_male_icon);
						}
						tvAge.setText(age);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * The POST runs off the main thread. A message is posted even when it fails, so the handler
	 * always receives a reply string.
	 */
	private void getData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userId);
				params.put("uid", uid);
				String url = BasicString.baseUrl2 + "GetUserDetail",returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, My.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// obtainMessage binds the message to the handler, so sendToTarget delivers it back
				// on the handler's thread.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// One bundle per click; only the branches that open a screen with extras fill it.
		Bundle b = new Bundle();
		switch (v.getId()) 
		{
		case R.id.my_ll_editor:
			openActivity(PersonalInformation.class);
			break;
		case R.id.my_rl_editor:
			openActivity(PersonalInformation.class);
			break;
		case R.id.my_rl_wallet:
			// Without a usable identity state, "10" is stored into the field and sent instead.
			// Later clicks then reuse "10" until the next reply replaces it. This includes clicks
			// made before the first reply arrives.
			if(identityState != null&&!identityState.equals("null")&&identityState.length()>0)
			{
				b.putString("NICK_NAME", nickName);
				b.putString("IdentityState",identityState);
				openActivity(MyWeallet.class,b);
			}
			else
			{
				identityState = "10";
				b.putString("NICK_NAME", nickName);
				b.putString("IdentityState",identityState);
				openActivity(MyWeallet.class,b);
			}
			break;
		case R.id.my_rl_selling_oneself:
			openActivity(SellOneSelf.class);
			break;
		case R.id.my_ll_my_friend:
			openActivity(AddressBook.class);
			break;
		case R.id.my_ll_gift:
			openActivity(MyGiftTab.class);
			break;
		case R.id.my_ll_share:
			showShare();
			break;
		case R.id.my_ll_sentiment:
			openActivity(SentimentList.class);
			break;
		case R.id.my_rl_my_pic:
			openActivity(MoodDiary.class);
			break;
		case R.id.my_rl_real_name:
			// Same fallback as the wallet row: a missing or "null" identity state is replaced by
			// "10" before opening the screen.
			if(identityState != null&&!identityState.equals("null")&&identityState.length()>0)
			{
				b.putString("IdentityState",identityState);
				b.putString("NICK_NAME", nickName);
				openActivity(RealName.class,b);
			}
			else
			{
				identityState = "10";
				b.putString("NICK_NAME", nickName);
				b.putString("IdentityState",identityState);
				openActivity(RealName.class,b);
			}
			break;
		case R.id.my_rl_invite_code:
			openActivity(GetInvite.class);
			break;
		case R.id.my_rl_about:
			openActivity(About.class);
			break;
		case R.id.my_rl_order:
			openActivity(MyOrderTab.class);
			break;
		case R.id.my_rl_invite:
			// This screen reads the nickname under the key "nickName", unlike the "NICK_NAME" key
			// used above.
			b.putString("nickName", nickName);
			openActivity(InviteWthdrawal.class, b);
			break;
		}
	}
	
	/**
	 * Builds a new popup on each call. The field keeps the latest one so the cancel button
	 * dismisses the popup that is showing.
	 */
	private void showShare() {
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflate.inflate(R.layout.share_my_invite, null);
		llQQ = (LinearLayout) ll.findViewById(R.id.smi_ll_qq);
		llMsg = (LinearLayout) ll.findViewById(R.id.smi_ll_msg);
		llFriends = (LinearLayout) ll.findViewById(R.id.smi_ll_friend);
		llWechat = (LinearLayout) ll.findViewById(R.id.smi_ll_wechat);
		ivCancel = (ImageView) ll.findViewById(R.id.smi_iv_cancel);
		llQQ.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						sharSdk("QQ");
					}
					
				});
		llMsg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Opens a messaging compose screen with the share text, link and user id placed in
				// the body.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("sms_body", shareContent+shareUrl+userId);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
			
		});
		llFriends.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				shareWX("WechatMoments");
			}
			
		});
		llWechat.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				shareWX("Wechat");
			}
			
		});
		ivCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				shareWindow.dismiss();
			}
			
		});

		// The popup fills the screen and takes focus, so touches go to it while it is showing.
		shareWindow = new PopupWindow(ll, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		// A background drawable is set so the focusable popup can be dismissed by the back key or
		// outside touches on older platform versions.
		shareWindow.setBackgroundDrawable(new BitmapDrawable());
		shareWindow.showAtLocation((View) findViewById(R.id.mmy_page), Gravity.CENTER, 0,0);
	}
	
	/**
	 * Share dialog for the platform name given. Unlike shareWX, it also sets the title link, site
	 * name and site link to the profile link. Silent mode is off, so the user sees an editing page
	 * before sending.
	 */
	private void sharSdk(String wbType) {
		OnekeyShare oks = new OnekeyShare();
		// Turns off single sign-on during authorization for the chosen platform.
		oks.disableSSOWhenAuthorize();
		oks.setImageUrl(shareLogo);
		oks.setTitle(shareTitle);
		oks.setTitleUrl(shareUrl+userId);
		oks.setText(shareContent);
		oks.setUrl(shareUrl+userId);
		oks.setSite(shareTitle);
		oks.setSiteUrl(shareUrl+userId);
		oks.setSilent(false);
		oks.setPlatform(wbType);
		oks.show(this);
	}
	
	/**
	 * Shorter share setup used for the two chat-style targets: title, text, logo and profile link
	 * only.
	 */
	private void shareWX(String wbType)
	{
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(shareTitle);
		oks.setText(shareContent);
		oks.setImageUrl(shareLogo);
		oks.setUrl(shareUrl+userId);
		oks.setSilent(false);
		oks.setPlatform(wbType);
		oks.show(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getData();
	}
}
