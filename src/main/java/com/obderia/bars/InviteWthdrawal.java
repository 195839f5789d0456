/*
 * Shows the user's own invitation code and reward, and lets the user share them. On creation the
 * stored UID is sent to the server on a worker thread. The handler then fills the code and amount
 * labels and builds the share text, which embeds the code and a link from shareLink. The share
 * button opens a popup whose entries send that text by SMS, or through OnekeyShare to QQ or to the
 * two WeChat targets. iCode, shareContent and nickName are shared state: the share actions read
 * whatever the handler last wrote.
 */
package com.obderia.bars;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.my.RewardDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class InviteWthdrawal extends BaseActivity implements OnClickListener {

	private LinearLayout llBack;
	private LinearLayout llDetails;
	private Button btShare;
	private TextView tvCode;
	private TextView tvMoney;
	private LinearLayout llQQ, llMsg, llFriend, llWechat;
	private ImageView ivCancel;
	private SharedPreferences sp;
	/**
	 * Read from the "userInfo" preferences under "UID". If the key is absent it is "", and that
	 * value is still sent to the server and put into share links.
	 */
	String uid;
	
	/**
	 * Starts empty and is replaced only by a successful response, which is what the share button
	 * checks.
	 */
	String iCode = "";
	String nickName = "";
	String ownId = "";
	
	private PopupWindow shareWindow = null;
	private String shareTitle = "夜蒲达人";
	private String shareContent = "";
	private String shareUrl = "http://www.app.example:8089/Picshare/Cashback?";
	private String shareLogo = "http://203.0.113.10:8089/logo.png";
	
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String returnStr;
			switch (msg.what) {
			case 1:
				returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");

					// On status "1" both labels are updated and shareContent is built once, here.
					// On any other status the server's msg is shown.
					if (status.equals("1")) {
						iCode = (String)dataMap.get("code");
						String prize = (String)dataMap.get("prize");
						tvCode.setText(iCode);
						tvMoney.setText(prize);
						// shareLink reads nickName when the reply is handled, not when the request
						// started.
						shareContent = "使用我的“夜蒲达人”邀请码"+iCode+",即可在您的“夜蒲达人”首次邀约男神女神陪玩服务中节省￥30。可在"+shareLink()+"兑换。";
					} else {
						disPlay(error);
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

	@SuppressWarnings("deprecation")
	@Override
	protected void findViewById() {
		setContentView(R.layout.invite_withdrawal);
		
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack = (LinearLayout)findViewById(R.id.iw_ll_back);
		llDetails = (LinearLayout)findViewById(R.id.iw_ll_details);
		btShare = (Button)findViewById(R.id.iw_bt_share);
		tvCode = (TextView)findViewById(R.id.iw_tv_code);
		tvMoney = (TextView)findViewById(R.id.iw_tv_money);
		
		llBack.setOnClickListener(this);
		btShare.setOnClickListener(this);
		llDetails.setOnClickListener(this);
		
		// getInvite only starts the worker. The labels and share text are filled in later by the
		// handler.
		getInvite();
		nickName = getIntent().getExtras().getString("nickName");
		
	}
	
	private void getInvite(){
		new Thread(new Runnable() {
			public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				String url = BasicString.baseUrl2 + "GetMyIvCode";
				String returnStr = "";
				try {
					// The request carries only uid. If the post throws, an empty reply is still
					// delivered as message 1.
					returnStr = HttpPostMethod.sendPost(url, params,
							InviteWthdrawal.this);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			
			}
		}).start();
	}
	
	/**
	 * Builds the share URL by appending URL-encoded nickname and userid parameters. For example,
	 * nickname "x y" and uid "42" give "...Cashback?nickname=x+y&userid=42". String.valueOf turns
	 * null into the text "null". If UTF-8 were unsupported, the raw values are appended instead.
	 */
	private String shareLink() {
		try {
			return shareUrl + "nickname=" + URLEncoder.encode(String.valueOf(nickName), "UTF-8")
					+ "&userid=" + URLEncoder.encode(String.valueOf(uid), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return shareUrl + "nickname=" + nickName + "&userid=" + uid;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showShare() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.share_my_invite, null);
		llQQ = (LinearLayout) view.findViewById(R.id.smi_ll_qq);
		llMsg = (LinearLayout) view.findViewById(R.id.smi_ll_msg);
		llFriend = (LinearLayout) view.findViewById(R.id.smi_ll_friend);
		llWechat = (LinearLayout) view.findViewById(R.id.smi_ll_wechat);
		ivCancel = (ImageView) view.findViewById(R.id.smi_iv_cancel);

		llQQ.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sharSdk("QQ");
			}
		});
		llMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the SMS composer with shareContent prefilled through the sms_body extra,
				// without going through OnekeyShare.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("sms_body", shareContent);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
		});
		llFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWX("WechatMoments");
			}
		});
		llWechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWX("Wechat");
			}
		});
		ivCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
			}
		});

		// The popup is full width, content height and focusable, centred on the page. The
		// background lets back or an outside touch close it.
		shareWindow = new PopupWindow(view,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		shareWindow.setBackgroundDrawable(new BitmapDrawable());
		shareWindow.showAtLocation((View) findViewById(R.id.iw_page), Gravity.CENTER,
				0, 0);
	}
	
	/**
	 * Used for QQ. The title URL, link and site URL are all set from shareLink, which is
	 * recomputed on each call.
	 */
	private void sharSdk(String wbType) {
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setImageUrl(shareLogo);

		oks.setTitle(shareTitle);
		oks.setTitleUrl(shareLink());
		oks.setText(shareContent);

		oks.setUrl(shareLink());
		oks.setSite(shareTitle);
		oks.setSiteUrl(shareLink());

		oks.setSilent(false);

		oks.setPlatform(wbType);

		oks.show(this);
	}
	
	/**
	 * WeChat variant: the same title, text, logo and link, but no title or site URLs. wbType picks
	 * the chat or moments target.
	 */
	private void shareWX(String wbType){
		 OnekeyShare oks = new OnekeyShare();
		 oks.disableSSOWhenAuthorize();
		 oks.setTitle(shareTitle);
		 oks.setText(shareContent);
		 oks.setImageUrl(shareLogo);
		 oks.setUrl(shareLink());
		 oks.setSilent(false);
		 oks.setPlatform(wbType);
		 oks.show(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iw_ll_back:
			backActivity();
			break;
		case R.id.iw_ll_details:
			openActivity(RewardDetails.class);
			break;
		case R.id.iw_bt_share:
			// iCode is non-empty only after a status "1" reply, so sharing waits until the code
			// and share text exist.
			if(iCode.length()>0){
				showShare();
			}else{
				disPlay("邀请码获取失败");
			}
			
			break;
		default:
			break;
		}
	}

}
