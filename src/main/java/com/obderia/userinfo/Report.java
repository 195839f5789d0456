/*
 * A SubmitActivity screen for reporting a user. findViewById sets up the layout, reads the
 * reporter's UID from the userInfo preferences and the reported id from the intent extras, and
 * wires the click targets. Tapping a reason sets type and redraws the ticks. Send requires a
 * reason, then posts uid, userid, type and content through submit on a background thread while a
 * progress dialog shows.
 */
package com.obderia.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.SubmitActivity;

import java.util.HashMap;

/**
 * 举报用户：选一个举报原因，可写补充说明，提交到服务器。
 * 被举报人编号来自 USER_ID（UserInformation、DataSet）或 userId（DownNeedDetails、DownSkillsDetails）。
 */
public class Report extends SubmitActivity implements View.OnClickListener {
	private LinearLayout llBack, llSend;
	private TextView tvBrowse;
	private EditText etContent;
	private RelativeLayout[] rlTypes = new RelativeLayout[5];
	private ImageView[] ivTicks = new ImageView[5];
	private SharedPreferences sp;
	/**
	 * uid is the reporter, userId the reported user (empty when no extras arrive), and content the
	 * note read when send is tapped.
	 */
	String uid, userId = "", content;
	/** 举报类型 1色情 2欺诈 3广告 4政治 5违禁，0 为未选 */
	int type = 0;

	@Override
	protected void findViewById() {
		setContentView(R.layout.report);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// USER_ID is tried first and userId only when that key is missing; if both are absent,
			// userId ends up null.
			userId = b.getString("USER_ID");
			if (userId == null) {
				userId = b.getString("userId");
			}
		}

		llBack = (LinearLayout) findViewById(R.id.report_ll_back);
		llSend = (LinearLayout) findViewById(R.id.report_ll_send);
		tvBrowse = (TextView) findViewById(R.id.report_tv_browse);
		etContent = (EditText) findViewById(R.id.report_tv_content);
		rlTypes[0] = (RelativeLayout) findViewById(R.id.report_rl_porn);
		rlTypes[1] = (RelativeLayout) findViewById(R.id.report_rl_cheating);
		rlTypes[2] = (RelativeLayout) findViewById(R.id.report_rl_adv);
		rlTypes[3] = (RelativeLayout) findViewById(R.id.report_rl_political);
		rlTypes[4] = (RelativeLayout) findViewById(R.id.report_rl_taboo);
		ivTicks[0] = (ImageView) findViewById(R.id.report_iv_tick1);
		ivTicks[1] = (ImageView) findViewById(R.id.report_iv_tick2);
		ivTicks[2] = (ImageView) findViewById(R.id.report_iv_tick3);
		ivTicks[3] = (ImageView) findViewById(R.id.report_iv_tick4);
		ivTicks[4] = (ImageView) findViewById(R.id.report_iv_tick5);

		llBack.setOnClickListener(this);
		llSend.setOnClickListener(this);
		tvBrowse.setOnClickListener(this);
		// All five reason rows share this listener, and onClick tells them apart by view id.
		for (int i = 0; i < rlTypes.length; i++) {
			rlTypes[i].setOnClickListener(this);
		}
		// Draws the starting state with every tick off, since type starts at 0.
		setTick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_ll_back:
			backActivity();
			break;
		case R.id.report_tv_browse:// 举报须知
			openActivity(BrowseReport.class);
			break;
		case R.id.report_rl_porn:
			type = 1;
			setTick();
			break;
		case R.id.report_rl_cheating:
			type = 2;
			setTick();
			break;
		case R.id.report_rl_adv:
			type = 3;
			setTick();
			break;
		case R.id.report_rl_political:
			type = 4;
			setTick();
			break;
		case R.id.report_rl_taboo:
			type = 5;
			setTick();
			break;
		case R.id.report_ll_send:
			// The note is read on the UI thread before the worker starts, and an empty note is
			// sent as an empty string.
			content = etContent.getText().toString();
			if (type == 0) {
				disPlay("请选择举报原因");
			} else {
				send();
			}
			break;
		}
	}

	/** 只有选中的原因打勾 */
	private void setTick() {
		for (int i = 0; i < ivTicks.length; i++) {
			// type runs 1 to 5 and the ticks 0 to 4, so type 3 ticks ivTicks[2]; type 0 matches no
			// index and clears them all.
			if (i == type - 1) {
				ivTicks[i].setBackgroundResource(R.drawable.report_tick);
			} else {
				ivTicks[i].setBackgroundResource(R.drawable.report_tick0);
			}
		}
	}

	/** 提交举报 */
	private void send() {
		showProgressDialog("正在提交...");
		// The request runs off the UI thread, and submit receives the Report endpoint under
		// BasicString.baseUrl2, the params, uid and the success message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("userid", userId);
				params.put("type", String.valueOf(type));
				params.put("content", content);
				submit(BasicString.baseUrl2 + "Report", params, uid, null, "举报成功");
			}
		}).start();
	}
}
