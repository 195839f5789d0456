/*
 * Shows actions about another user, whose id arrives as the USER_ID intent extra: one row toggles
 * a share panel, and the panel's entries share a per-user link to QQ, WeChat chats or Moments
 * through OnekeyShare, by SMS, or in-app via ShareFriend, while another row opens Report. Every
 * share path builds its link as shareUrl followed by userId, so those two fields are read by all
 * channels. findViewById must run before onClick, since it binds the views and loads userId.
 */
package com.obderia.userinfo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

public class DataSet extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack, llShare, llyp, llQQ, llMsg, llFriend,
			llWechat, llAdd;
	private RelativeLayout rlTA, rlReport;
	private ImageView ivArrow, ivFouces;
	private TextView tvIsAdd;
	/**
	 * True while the share panel is closed; each tap on the TA row flips it along with the arrow
	 * image.
	 */
	boolean flag = true;
	private SharedPreferences sp;
	String uid = "";
	String userId = "";
	String isLove = "";
	String isAttention = "0";

	// 分享信息
	private String shareContent = "这就是我心仪的那个女神男神，快来围观！";
	private String shareTitle = "夜蒲达人";
	/**
	 * Prefix for every share link; userId is appended directly, so an empty userId leaves just the
	 * prefix.
	 */
	private String shareUrl = "http://share.example:8089/picshare/picshare_sun?userid=";
	private String shareLogo = "http://203.0.113.10:8089/logo.png";

	@Override
	protected void findViewById() {
		setContentView(R.layout.data_set);
		// Private mode; the name must match how "userInfo" is written elsewhere to read the same
		// file.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty string when no UID was stored.
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.ds_ll_back);
		rlTA = (RelativeLayout) findViewById(R.id.ds_rl_ta);
		rlReport = (RelativeLayout) findViewById(R.id.ds_rl_report);
		llShare = (LinearLayout) findViewById(R.id.ds_ll_share);
		llyp = (LinearLayout) findViewById(R.id.ds_ll_yp);
		llQQ = (LinearLayout) findViewById(R.id.ds_ll_qq);
		llMsg = (LinearLayout) findViewById(R.id.ds_ll_msg);
		llFriend = (LinearLayout) findViewById(R.id.ds_ll_friend);
		llWechat = (LinearLayout) findViewById(R.id.ds_ll_wechat);
		llAdd = (LinearLayout) findViewById(R.id.ds_ll_add);
		ivArrow = (ImageView) findViewById(R.id.ds_iv_arrow);
		ivFouces = (ImageView) findViewById(R.id.ds_iv_fouces);
		tvIsAdd = (TextView) findViewById(R.id.ds_tv_isadd);
		// llShare gets no listener of its own; onClick only changes its visibility.
		llBack.setOnClickListener(this);
		rlTA.setOnClickListener(this);
		rlReport.setOnClickListener(this);
		llAdd.setOnClickListener(this);
		llyp.setOnClickListener(this);
		llQQ.setOnClickListener(this);
		llFriend.setOnClickListener(this);
		llWechat.setOnClickListener(this);
		llMsg.setOnClickListener(this);
		try {
			// getExtras() is null when the intent carries no extras; the resulting exception is
			// swallowed and userId stays empty.
			userId = getIntent().getExtras().getString("USER_ID");
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		// Only the ShareFriend and Report branches put anything into this bundle.
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.ds_ll_back:
			backActivity();
			break;
		case R.id.ds_rl_ta:
			if (flag) {
				llShare.setVisibility(View.VISIBLE);
				ivArrow.setBackgroundResource(R.drawable.public_top_arrow);
				flag = false;
			} else {
				llShare.setVisibility(View.GONE);
				ivArrow.setBackgroundResource(R.drawable.public_down_arrow);
				flag = true;
			}
			break;
		case R.id.ds_ll_yp:
			b.putString("page", "2");
			openActivity(ShareFriend.class, b);
			break;
		case R.id.ds_ll_qq:
			 sharSdk("QQ");
			break;
		case R.id.ds_ll_msg:
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// The body is the text, the prefix and the id run together with no separator, e.g. id
			// 42 ends the body in "userid=42".
			sendIntent.putExtra("sms_body", shareContent + shareUrl + userId);
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
			break;
		case R.id.ds_ll_friend:
			 shareWX("WechatMoments");
			break;
		case R.id.ds_ll_wechat:
			shareWX("Wechat");
			break;
		case R.id.ds_rl_report:
			b.putString("USER_ID", userId);
			openActivity(Report.class, b);
			break;

		default:
			break;
		}
	}

	// 分享到指定平台
	private void sharSdk(String wbType) {
		// Unlike shareWX, this also fills the title link, site and site link, each pointing at the
		// same per-user link.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setImageUrl(shareLogo);
		// title标题，微信、人人网和QQ空间使用
		oks.setTitle(shareTitle);
		// titleUrl是标题的网络链接，仅在人人网、QQ和QQ空间使用
		oks.setTitleUrl(shareUrl + userId);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(shareContent);
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(shareUrl + userId);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(shareTitle);
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(shareUrl + userId);

		// 启动分享GUI
		oks.setSilent(false);
		// Restricts the share to the one named platform; onClick only passes "QQ".
		oks.setPlatform(wbType);
		oks.show(this);
	}

	/**
	 * 分享固定链接至微信
	 * @param wbType
	 */
	private void shareWX(String wbType) {
		// Called with "Wechat" for chats and "WechatMoments" for Moments, and sets only the fields
		// those platforms read.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题，微信、人人网和QQ空间使用
		oks.setTitle(shareTitle);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(shareContent);
		oks.setImageUrl(shareLogo);
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(shareUrl + userId);
		// 启动分享GUI
		oks.setSilent(false);
		oks.setPlatform(wbType);
		oks.show(this);
	}
}
