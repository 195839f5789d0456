/*
 * Shows another user's gifts in two tabs, received (HeReceivedGift) and wished (HeWishGift),
 * switched by a radio group rather than the tab widget. The user id from the launch extras is
 * saved to the "userInfo" preferences as HE_USER_ID before the tabs are added. Checking a radio
 * button selects the matching tab by tag and recolours both buttons. Resume and pause are reported
 * to MobclickAgent.
 */
package com.obderia.userinfo;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.obderia.bars.R;
import com.umeng.analytics.MobclickAgent;

/**  ta的礼物
 */
public class TaGiftTab extends TabActivity {
	private RadioGroup radioGroup;
	private RadioButton rb1;
	private RadioButton rb2;
	private TabHost tabHost;
	private LinearLayout llBack,llAdd;
	/**
	 * 1 means the received tab and 2 the wished tab. The radio listener sets it before calling
	 * setTabColor.
	 */
	private int currentView=1;
	private SharedPreferences sp;
	String userId="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ta_gift_tab);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		 // A missing extras bundle is caught and logged, leaving userId as "" and HE_USER_ID
		 // unchanged.
		 try {
			Bundle bunlde=getIntent().getExtras();
			userId=bunlde.getString("userId");
		    // commit() writes synchronously, so the value is stored before the tab activities
		    // below are created.
		    sp.edit().putString("HE_USER_ID", userId).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("eo")
				.setIndicator("EO")
				.setContent(new Intent(this, HeReceivedGift.class)));// 分组1
		tabHost.addTab(tabHost.newTabSpec("oe")
				.setIndicator("OE")
				.setContent(new Intent(this, HeWishGift.class)));// 分组2
		radioGroup = (RadioGroup) findViewById(R.id.tgt_radio_group);
		// setTabColor is not called here, so button colours come from the layout until the first
		// check change.
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		rb1=(RadioButton) findViewById(R.id.tgt_rb1);
		rb2 = (RadioButton) findViewById(R.id.tgt_rb2);
		llBack=(LinearLayout) findViewById(R.id.tgt_ll_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	//  监听事件
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.tgt_rb1) { // EO
				tabHost.setCurrentTabByTag("eo");
				currentView = 1;
			} else if (checkedId == R.id.tgt_rb2) { // OE
				tabHost.setCurrentTabByTag("oe");
				currentView = 2;
			}
			setTabColor(currentView);
		}
	};

	/**
	 * Resets both buttons to gray3, then paints the selected one green3. Any value other than 1 or
	 * 2 leaves both gray.
	 */
	private void setTabColor(int wh) {
		int color=getResources().getColor(R.color.green3);
		int color2=getResources().getColor(R.color.gray3);
		rb1.setBackgroundColor(color2);
		rb2.setBackgroundColor(color2);
			switch (wh) {
			case 1: // eo
				rb1.setBackgroundColor(color);
				break;
			case 2:
				rb2.setBackgroundColor(color);
				break;
			default:
				break;
			}
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// Together with MobclickAgent.onPause below, this brackets the time the activity is in the
		// foreground.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
