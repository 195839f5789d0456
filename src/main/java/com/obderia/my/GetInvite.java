/*
 * Fetches, stores and shares the user's invite code. On start it reads uid, the user's own id and
 * any saved code from the userInfo preferences; with a saved code the fetch row is disabled and
 * the share button enabled, otherwise the reverse. A fetch posts uid to GetMyIvCode on a worker
 * thread. handler, on the main thread, saves the returned code under ICODE and updates the views.
 * Sharing opens a popup whose entries either start an SMS draft or build a OnekeyShare request for
 * the named platform.
 */
package com.obderia.my;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;

import java.util.HashMap;

/**
 * 获取并分享邀请码
 */
public class GetInvite extends BaseActivity implements View.OnClickListener
{

	private LinearLayout llBack;
	private LinearLayout llGetInvite;
	private Button btShare;
	private TextView tvName, tvMyInvite;
	private PopupWindow shareWindow = null;
	/**
	 * iCode is shared by the initial read, the fetch reply and every share text; an empty value
	 * means there is no code yet.
	 */
	String uid,userId, iCode = "";
	private SharedPreferences sp;
	private LinearLayout llQQ, llMsg, llFriend, llWechat;//分享布局
	private ImageView ivCancel;
	private String shareContent="你走运了！获得“夜蒲达人”APP注册邀请码!";//分享内容
	private String shareTitle="夜蒲达人"; //分享标题
	/**
	 * Every share link is this prefix followed by userId, not by the invite code.
	 */
	private String shareUrl="http://share.example:8089/picshare/picshare_sun?userid=";//链接地址
	private String shareLogo="http://203.0.113.10:8089/logo.png";//分享图标
	@Override
	protected void findViewById() 
	{
		setContentView(R.layout.get_invite);
		sp=getSharedPreferences("userInfo", MODE_PRIVATE);
		uid=sp.getString("UID","");
		userId=sp.getString("OWN_USER_ID","");
		iCode=sp.getString("ICODE", "");
		llBack = (LinearLayout) findViewById(R.id.gi_ll_back);
		llGetInvite = (LinearLayout) findViewById(R.id.gi_ll_get_invite);
		btShare = (Button) findViewById(R.id.gi_bt_share);
		tvName = (TextView) findViewById(R.id.gi_tv_name);
		tvMyInvite = (TextView) findViewById(R.id.gi_tv_my_invite);
		llBack.setOnClickListener(this);
		llGetInvite.setOnClickListener(this);
		btShare.setOnClickListener(this);
		if (iCode.length()>0)
		{
			tvMyInvite.setVisibility(View.VISIBLE);
			tvName.setText("我的邀请码为：");
			tvMyInvite.setText(iCode);
			// Disabling the fetch row stops a second request once a code is saved.
			llGetInvite.setEnabled(false);
			btShare.setEnabled(true);
			llGetInvite.setBackgroundResource(R.drawable.bm_gray_bg);
			btShare.setBackgroundResource(R.drawable.exchage_bt_bg);
		}else 
		{
			tvMyInvite.setVisibility(View.GONE);
			llGetInvite.setEnabled(true);
			btShare.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.gi_ll_back:
			backActivity();
			break;
		case R.id.gi_ll_get_invite:
			getInvite();
			break;
		case R.id.gi_bt_share: 
			// Checked again because the share texts built later append iCode.
			if (iCode.length()>0)
			{
				showShare();
			}
			break;
		default:
			break;
		}
	}

	Handler handler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 1:
				String returnStr=msg.obj.toString();
				try 
				{
					HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
					// A reply without status throws at the equals call below and lands in the
					// catch, which only prints the trace.
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");
					if (status.equals("1")) 
					{
						iCode = (String) dataMap.get("code");
						// Saving under ICODE lets the next visit start in the has-code state from
						// findViewById.
						sp.edit().putString("ICODE",iCode).commit();
						tvMyInvite.setText(iCode);
						tvName.setText("我的邀请码为：");
						tvMyInvite.setVisibility(View.VISIBLE);
						llGetInvite.setBackgroundResource(R.drawable.bm_gray_bg);
						btShare.setBackgroundResource(R.drawable.exchage_bt_bg);
						btShare.setEnabled(true);
					} 
					else 
					{
						disPlay(error);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 获取邀请码
	 */
	private void getInvite()
	{
		new Thread(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				String url = BasicString.baseUrl2 + "GetMyIvCode";
				String returnStr = "";
				try 
				{
					returnStr = HttpPostMethod.sendPost(url, params, GetInvite.this);
				} catch (Exception e) 
				{
				}
				// The message is sent even when the post failed, and then it carries an empty
				// string.
				Message msg=handler.obtainMessage();
				msg.what=1;
				msg.obj=returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	/***
	 * 打开分享选择对话框
	 */
	private void showShare() 
	{
		// Builds a fresh view and PopupWindow on each call; shareWindow keeps only the latest one,
		// which the cancel icon dismisses.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.share_my_invite, null);
		llQQ = (LinearLayout) view.findViewById(R.id.smi_ll_qq);
		llMsg = (LinearLayout) view.findViewById(R.id.smi_ll_msg);
		llFriend = (LinearLayout) view.findViewById(R.id.smi_ll_friend);
		llWechat = (LinearLayout) view.findViewById(R.id.smi_ll_wechat);
		ivCancel = (ImageView) view.findViewById(R.id.smi_iv_cancel);
		llQQ.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				sharSdk("QQ");
			}
		});
		llMsg.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// The SMS body is shareContent followed by the link with userId; the invite code
				// itself is not included here.
				sendIntent.putExtra("sms_body", shareContent+shareUrl+userId);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
		});

		llFriend.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				shareWX("WechatMoments");
			}
		});

		llWechat.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				shareWX("Wechat");
			}
		});

		ivCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
			}
		});

		// Focusable popup, full width and content height, centred over the page root gi_page.
		shareWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, true);
		// Setting a background lets the popup close on outside touches and on the back key on
		// older platform versions.
		shareWindow.setBackgroundDrawable(new BitmapDrawable());
		shareWindow.showAtLocation((View) findViewById(R.id.gi_page), Gravity.CENTER, 0,0);
	}

	/***
	 * 授权分享：qq
	 */
	private void sharSdk(String wbType)
	{
		// Unlike shareWX, this also sets the title link, site and site URL; the text is
		// shareContent followed by the invite code, and every link ends with userId.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setImageUrl(shareLogo);
		oks.setTitle(shareTitle);
		oks.setTitleUrl(shareUrl+userId);
		oks.setText(shareContent+iCode);
		oks.setUrl(shareUrl+userId);
		oks.setSite(shareTitle);
		oks.setSiteUrl(shareUrl+userId);
		// 是否直接分享
		oks.setSilent(false);
		// 指定分享平台，和slient一起使用可以直接分享
		oks.setPlatform(wbType);
		// 启动分享GUI
		oks.show(this);
	}
	/***
	 * weChat,wechatMoments
	 */
	private void shareWX(String wbType) 
	{
		// Sets only title, text, image and link, the fields used for the two platform names passed
		// in from the popup.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(shareTitle);
		oks.setText(shareContent+iCode);
		oks.setImageUrl(shareLogo);
		oks.setUrl(shareUrl+userId);
		// 是否直接分享
		oks.setSilent(false);
		// 指定分享平台，和slient一起使用可以直接分享
		oks.setPlatform(wbType);
		oks.show(this);
	}
}
