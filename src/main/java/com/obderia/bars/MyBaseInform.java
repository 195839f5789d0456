/*
 * Shows the signed-in user's profile page: it reads the stored IDs and city from the "userInfo"
 * preferences, binds the views and click listeners, and draws a QR code built from the user's uid.
 * Each time the screen resumes, a background thread posts the user IDs to the "GetUserDetail"
 * endpoint and hands the raw reply to the main-thread handler. The handler parses the reply and
 * fills in the head image, signature, counts, nickname, age and sex views. It also keeps the
 * nickname and identity state for onClick to pass on to later screens. Share helpers build a popup
 * and ShareSDK calls whose links end in the user's ID.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.zxing.WriterException;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.list.SentimentList;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.my.About;
import com.obderia.my.AddressBook;
import com.obderia.my.EncodingHandler;
import com.obderia.my.GetInvite;
import com.obderia.my.MyGiftTab;
import com.obderia.my.MyInformation;
import com.obderia.my.MyOrderTab;
import com.obderia.my.MyWeallet;
import com.obderia.my.PersonalInformation;
import com.obderia.my.RealName;
import com.obderia.my.mooddiary.MoodDiary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class MyBaseInform extends BaseActivity implements android.view.View.OnClickListener {
	@Override
	protected void findViewById() {
		// The layout must be set before any lookup below, or every findViewById returns null.
		// mContext is set here because the request thread and the handler use it later.
		setContentView(R.layout.activity_my_base_inform);
		mContext = this;
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Both IDs fall back to an empty string when missing, so the request and the QR payload
		// still get built, just with empty values.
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
		// City comes only from local preferences; the server reply never overwrites this view.
		tvAddress.setText(city);

		llEditor = (LinearLayout) findViewById(R.id.my_ll_editor);
		llFriend = (LinearLayout) findViewById(R.id.my_ll_my_friend);
		llGift = (LinearLayout) findViewById(R.id.my_ll_gift);
		llSentiment = (LinearLayout) findViewById(R.id.my_ll_sentiment);
		llSexBg = (LinearLayout) findViewById(R.id.my_ll_sex_bg);
		llQzen = (LinearLayout) findViewById(R.id.my_ll_qzone);
		rlInvite = (RelativeLayout) findViewById(R.id.my_rl_invite);
		rlOrder = (RelativeLayout) findViewById(R.id.my_rl_order);
		rlWallet = (RelativeLayout) findViewById(R.id.my_rl_wallet);
		rlMyPictrue = (RelativeLayout) findViewById(R.id.my_rl_my_pic);
		rlRealName = (RelativeLayout) findViewById(R.id.my_rl_real_name);
		rlAbout = (RelativeLayout) findViewById(R.id.my_rl_about);
		flTwo = (FrameLayout) findViewById(R.id.myinform_rl_two);
		ivScan = (ImageView) findViewById(R.id.ms_iv_qr);
		tvSignature = (TextView) findViewById(R.id.myinform_tv_signature);
		tvSignature.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		llFriend.setOnClickListener(this);
		llEditor.setOnClickListener(this);
		llGift.setOnClickListener(this);
		llSentiment.setOnClickListener(this);
		rlWallet.setOnClickListener(this);
		rlOrder.setOnClickListener(this);
		rlMyPictrue.setOnClickListener(this);
		rlRealName.setOnClickListener(this);
		rlAbout.setOnClickListener(this);
		rlInvite.setOnClickListener(this);
		llQzen.setOnClickListener(this);
		flTwo.setOnClickListener(this);
		// Must run after ivScan is bound, since setZxing draws straight into it.
		setZxing();
	}

	/**
	 * Runs the request off the main thread because sendPost blocks. The result always goes back
	 * through the handler, even after a failure.
	 */
	private void getData() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userId);
				params.put("uid", uid);
				String url = BasicString.baseUrl2 + "GetUserDetail";
				String returnStr = "";
				// On any exception returnStr stays "", and that empty string is still sent with
				// what = 1; the handler's own try block then absorbs the parse outcome.
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		});
		thread.start();
	}

	private PopupWindow shareWindow = null;
	// 分享
	// 定义评语分享内容
	private String shareContent = "这是我的夜蒲达人主页，若是对我感兴趣，怎么能不进来瞧瞧？";
	// 定义分享的标题
	private String shareTitle = "夜蒲达人";
	// 定义分享的网址
	private String shareUrl = "http://www.share-host.example:8089/picshare/picshare_sun?userid=";

	// 定义app图标路径
	private String shareLogo = "http://203.0.113.10:8089/logo.png";

	private ImageView ivCancel;
	private TextView tvGiftNum;
	private TextView tvFriendNum;
	private LinearLayout llQQ;
	private LinearLayout llMsg;
	private LinearLayout llFriends;
	private LinearLayout llWechat;
	private Context mContext = null;

	/**
	 * Shared click handler for every view registered in findViewById; each case opens a screen,
	 * some with a Bundle. nickName and identityState come from the last handled reply, so they are
	 * null if tapped before the first reply arrives.
	 */
	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.my_rl_invite: // 邀请提现
			b.putString("nickName", nickName);
			openActivity(InviteWthdrawal.class, b);
			break;
		case R.id.my_ll_editor: // 编辑信息
			openActivity(PersonalInformation.class);
			break;
		case R.id.myinform_rl_two: // 扫一扫
			openActivity(MyScan.class);
			break;
		case R.id.myinform_tv_signature: // 编辑签名信息
			Bundle bundle = new Bundle();
			bundle.putBoolean("signature", true);
			openActivity(PersonalInformation.class, bundle);
			break;
		case R.id.my_ll_my_friend: // 好友人数
			openActivity(AddressBook.class);
			break;
		case R.id.my_ll_gift: // 礼物
			openActivity(MyGiftTab.class);
			break;
		case R.id.my_ll_sentiment: // 魅力值
			openActivity(SentimentList.class);
			break;
		case R.id.my_rl_real_name: // 实名认证
			// A missing, empty or literal "null" state is replaced by "10" and written back to the
			// field, so later taps on this row or the wallet row send "10" without checking again.
			if (identityState == null || identityState.equals("null") || identityState.length() <= 0) {
				identityState = "10";
				b.putString("NICK_NAME", nickName);
				b.putString("IdentityState", identityState);
				openActivity(RealName.class, b);
			} else {
				b.putString("IdentityState", identityState);
				b.putString("NICK_NAME", nickName);
				openActivity(RealName.class, b);
			}
			break;
		case R.id.my_ll_qzone: // qzone空间
			openActivity(MyInformation.class);
			break;
		case R.id.my_rl_my_pic: // 我的心情或说说

			openActivity(MoodDiary.class);
			break;
		case R.id.my_rl_about: // 关于我们
			openActivity(About.class);
			break;
		case R.id.my_rl_wallet: // 钱包
			// Same default as the real-name case; both branches put the same two keys, so
			// MyWeallet always receives NICK_NAME and IdentityState.
			if (identityState == null || identityState.equals("null") || identityState.length() <= 0) {
				identityState = "10";
				b.putString("NICK_NAME", nickName);
				b.putString("IdentityState", identityState);
				openActivity(MyWeallet.class, b);
			} else {
				b.putString("NICK_NAME", nickName);
				b.putString("IdentityState", identityState);
				openActivity(MyWeallet.class, b);
			}

			break;
		case R.id.my_rl_order:// 订单
			openActivity(MyOrderTab.class);
			break;
		case R.id.my_rl_invite_code: // 获取邀请码
			openActivity(GetInvite.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates the share sheet and wires each option. The popup fills the screen, is focusable,
	 * and is centred over the R.id.mmy_page view. The cancel button dismisses the same shareWindow
	 * field that this method sets.
	 */
	private void showShare() {
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.share_my_invite, null);
		llQQ = (LinearLayout) view.findViewById(R.id.smi_ll_qq);
		llMsg = (LinearLayout) view.findViewById(R.id.smi_ll_msg);
		llFriends = (LinearLayout) view.findViewById(R.id.smi_ll_friend);
		llWechat = (LinearLayout) view.findViewById(R.id.smi_ll_wechat);
		ivCancel = (ImageView) view.findViewById(R.id.smi_iv_cancel);
		llQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharSdk("QQ");
			}
		});
		llMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// The SMS body is the share text directly followed by the share URL and the user
				// ID, with no separator, so the link is glued onto the end of the sentence.
				sendIntent.putExtra("sms_body", shareContent
						+ shareUrl
						+ userId);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
		});
		llFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWX("WechatMoments");
			}
		});
		llWechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWX("Wechat");
			}
		});
		ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
			}
		});
		shareWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		// A background drawable is set so the focusable popup can be closed with the back key or a
		// tap outside it.
		shareWindow.setBackgroundDrawable(new BitmapDrawable());

		shareWindow.showAtLocation((View) findViewById(R.id.mmy_page), Gravity.CENTER,
				0, 0);
	}

	// 分享布局控制
	private void sharSdk(String wbType) {
		// Builds a one-platform share. The title link, the main link and the site link all use
		// shareUrl + userId, and the image is shareLogo. wbType names the ShareSDK platform to
		// open directly instead of the platform picker.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setImageUrl(shareLogo);
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle(shareTitle);

		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl(shareUrl + userId);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(shareContent);
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(shareUrl + userId);
		// site 是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(shareTitle);
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(shareUrl + userId);
		oks.setSilent(false);
		// 直接指定一个平台来调用分享
		oks.setPlatform(wbType);
		// 启动分享GUI
		oks.show(MyBaseInform.this);
	}

	// 微信相关的分享
	private void shareWX(String wbType) {
		// A shorter form of sharSdk with only title, text, image and URL set; the callers pass the
		// two platform names used for friend and moments sharing.
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(shareTitle);
		oks.setText(shareContent);
		oks.setImageUrl(shareLogo);
		oks.setUrl(shareUrl + userId);
		oks.setSilent(false);
		oks.setPlatform(wbType);
		oks.show(MyBaseInform.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume lets the counts and signature update after the user returns
		// from the edit or gift screens.
		getData();
	}

	String nickName, frendscount, userId, giftCount, sex, picUrl, uid,
			birthday, city, balance, charmValue, identityState;
	private RoundImageView ivHead;
	private ImageView ivSex, ivScan;
	private TextView tvNickName, tvAge, tvAddress, tvTalentNo,
			tvSentimentNum;
	private LinearLayout llEditor, llFriend, llGift, llSentiment, llSexBg,
	llQzen;
	private RelativeLayout rlInvite;
	private RelativeLayout rlOrder;
	private RelativeLayout rlWallet;
	private RelativeLayout rlMyPictrue;
	private RelativeLayout rlRealName;
	private RelativeLayout rlAbout;
	private FrameLayout flTwo;
	private TextView tvSignature;
	private SharedPreferences sp;
	/**
	 * Created while the activity is being built, so it is tied to the main thread's looper and may
	 * touch views. Only what = 1 is handled. Any parse or cast error is caught at the bottom,
	 * which skips the rest of the view updates.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String returnStr = msg.obj.toString();
			switch (msg.what) {
			case 1:
				try {

					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = String.valueOf(dataMap.get("status"));
					String.valueOf(dataMap.get("msg"));

					if (status.equals("1") && dataMap != null) {
						HashMap<String, Object> userData = (HashMap<String, Object>) dataMap
								.get("userinfo");
						picUrl = String.valueOf(userData.get("headpic"));
						sex = String.valueOf(userData.get("sex"));
						birthday = String.valueOf(userData.get("birthday"));
						nickName = String.valueOf(userData.get("nickname"));
						balance = String.valueOf(userData.get("gem"));
						// These fields are cast straight to String, so a non-string JSON value
						// throws ClassCastException into the outer catch. A missing key gives
						// null, and charmValue.equals below would then throw.
						identityState = (String) userData
								.get("IdentityState");
						charmValue = (String) userData.get("charming");
						giftCount = (String) userData.get("giftCount");
						frendscount = (String) userData.get("frendscount");
						String UserTalkContent = (String) userData
								.get("UserTalkContent");
						String Special_NickName = (String) userData
								.get("Special_NickName");
						OfenMethod.loadHeadImage(mContext, BasicString.PicUrl
								+ picUrl, ivHead);
						// 个性签名
						tvSignature.setText(UserTalkContent);
						// 好友
						tvFriendNum.setText(frendscount);
						// 礼物
						tvGiftNum.setText(giftCount);
						// 魅力值
						if (!charmValue.equals("null")
								&& charmValue.length() > 0) {
							// Values longer than four digits drop their last four digits and get
							// the ten-thousand suffix: "12345" becomes "1" + "万". This truncates
							// rather than rounds, so "19999" also shows as "1".
							if (charmValue.length() > 4) {
								tvSentimentNum.setText(charmValue.substring(0,
										charmValue.length() - 4) + "万");
							} else {
								tvSentimentNum.setText(charmValue);
							}
						} else {
							tvSentimentNum.setText("0");
						}
						// 昵称
						tvNickName.setText(nickName);
						// 达人号
						tvTalentNo.setText("达人号：" + Special_NickName);

						// 年龄
						String age = "";
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd");
						// Only the first ten characters, taken as yyyy-MM-dd, are parsed; a value
						// of 6 to 9 characters makes subSequence throw. Age is the elapsed
						// milliseconds divided by a 365-day year, truncated. For example, a
						// birthday 30 years and 10 days back gives 30, and an age of 0 or less
						// shows as empty.
						if (birthday.length() > 5) {
							long longForDate = Calendar.getInstance()
									.getTimeInMillis();
							try {
								long b = (longForDate - format.parse(
										(String) birthday.subSequence(0, 10))
										.getTime())
										/ (1000L * 60 * 60 * 24 * 365);
								if (b > 0) {
									age = String.valueOf(b);
								} else {
									age = "";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							// A birthday of five characters or fewer, including "" and "null",
							// shows as "0".
							age = "0";
						}

						// 性别
						if (sex.equals("0")) {
							llSexBg.setBackgroundResource(R.drawable.my_sex_female);
							ivSex.setBackgroundResource(R.drawable.yp_sex);
						} else {
							llSexBg.setBackgroundResource(R.drawable.my_sex_male);
							ivSex.setBackgroundResource(R.drawable.yp_male_icon);
						}
						// 年龄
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
	 * Builds the QR payload from uid with type "0" and empty content. The result is never empty
	 * even when uid is "", because the keys are always written.
	 */
	public String petToJson() {
		String jsonresult = "";
		JSONObject object = new JSONObject();
		try {
			object.put("QROwner", uid);
			object.put("QRType", "0");
			object.put("QRContent", "");
			jsonresult = object.toString();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return jsonresult;
	}

	private void setZxing() {
		Bitmap qrCodeBitmap;
		try {
			String contentString = petToJson();

			if (contentString != null && !contentString.trim().equals("")) {

				// The 1200 is passed to EncodingHandler.createQRCode along with the JSON; if
				// encoding throws WriterException, ivScan keeps whatever image the layout gave it.
				qrCodeBitmap = EncodingHandler.createQRCode(contentString, 1200);
				ivScan.setImageBitmap(qrCodeBitmap);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}

	}
}
