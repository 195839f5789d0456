/*
 * Shows a match-success screen. It binds the layout's text and image views and registers itself as
 * click listener on the back layout and all six images. Only the back layout and ivCancel act,
 * both by calling backActivity. Taps on ivPlay, ivPriase, ivVoice, ivHead and ivInfo reach the
 * default branch and do nothing. The three text views are bound but given no text here.
 */
package com.obderia.SpeedDating;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 速配成功
 *
 */
public class SDSuccess extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack ;
	private TextView tvNickName;
	private TextView tvAge;
	private TextView tvStar;
	
	private ImageView ivPlay;
	private ImageView ivPriase;
	private ImageView ivVoice;
	private ImageView ivHead;
	private ImageView ivInfo;
	private ImageView ivCancel;

	@Override
	protected void findViewById() {
		setContentView(R.layout.speed_dating_success);
		llBack=(LinearLayout) findViewById(R.id.sds_ll_back);
		tvNickName=(TextView) findViewById(R.id.sds_tv_nickname);
		tvAge=(TextView) findViewById(R.id.sds_tv_age);
		tvStar=(TextView) findViewById(R.id.sds_tv_star);
		
		ivPlay=(ImageView) findViewById(R.id.sds_iv_play);
		ivPriase=(ImageView) findViewById(R.id.sds_iv_priase);
		ivVoice=(ImageView) findViewById(R.id.sds_iv_voice);
		ivHead=(ImageView) findViewById(R.id.sds_iv_head);
		ivInfo=(ImageView) findViewById(R.id.sds_iv_info);
		// The id spelled "cancle" must match both the layout and the case in onClick.
		ivCancel=(ImageView) findViewById(R.id.sds_iv_cancle);
		
		llBack.setOnClickListener(this);
		ivPlay.setOnClickListener(this);
		ivPriase.setOnClickListener(this);
		ivVoice.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		ivInfo.setOnClickListener(this);
		ivCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sds_ll_back:
			backActivity();
			break;
		case R.id.sds_iv_cancle:
			backActivity();
			break;
		default:
			break;
		}
		
	}

}
