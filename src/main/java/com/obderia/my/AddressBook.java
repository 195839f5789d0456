/*
 * Hosts three tabs, each showing its own activity (AttentionMe, OrderFriend, MyFocusOn) under the
 * tags "am", "of" and "mf". The tabs are switched from a custom radio group. Checking a radio
 * button selects the matching tab by tag, records its number in currentView and recolours the
 * buttons. A back bar closes the screen and an add bar opens AddFriend. onResume and onPause
 * report the screen to the Umeng analytics agent.
 */
package com.obderia.my;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.obderia.bars.R;
import com.obderia.news.OrderFriend;
import com.umeng.analytics.MobclickAgent;

public class AddressBook extends TabActivity{
	private TabHost tabHost;
	private RadioGroup radioGroup;
	private RadioButton rb1,rb2,rb3;
	private LinearLayout llBack,llAdd;
	/**
	 * Number of the shown tab, 1 to 3, matching rb1 to rb3; it is passed to setTabColor after
	 * every check change.
	 */
	private int currentView = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_book);
		tabHost = getTabHost();
		// tab标签一
        TabSpec am_tab = tabHost.newTabSpec("am"); 
        am_tab.setIndicator("AM");
        Intent am = new Intent(this,AttentionMe.class);
        am_tab.setContent(am);
        tabHost.addTab(am_tab);
        
     // tab标签二
        TabSpec of_tab = tabHost.newTabSpec("of"); 
        of_tab.setIndicator("OF");
        Intent pru = new Intent(this,OrderFriend.class);
        of_tab.setContent(pru);
        tabHost.addTab(of_tab); 
        
        // tab标签三
        TabSpec mf_tab = tabHost.newTabSpec("mf"); 
        mf_tab.setIndicator("MF");
        Intent more = new Intent(this,MyFocusOn.class);
        mf_tab.setContent(more);
        tabHost.addTab(mf_tab);
        
        // The listener is wired only after all three tabs are added, so every tag it switches to
        // already exists.
        radioGroup = (RadioGroup)findViewById(R.id.ab_radio_group);
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
        
        rb1=(RadioButton) findViewById(R.id.ab_rb1);
        rb2=(RadioButton) findViewById(R.id.ab_rb2);
        rb3=(RadioButton) findViewById(R.id.ab_rb3);
        
        llBack = (LinearLayout) findViewById(R.id.ab_ll_back);
        llBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        llAdd = (LinearLayout) findViewById(R.id.ab_ll_add);
        llAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddressBook.this, AddFriend.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Resets all three buttons to white, then paints only the chosen one in the protein colour.
	 * For example, wh = 2 leaves rb1 and rb3 white and highlights rb2, and a value outside 1 to 3
	 * leaves all three white.
	 */
	private void setTabColor(int wh){
		int pt = getResources().getColor(R.color.protein);
		int wit = getResources().getColor(R.color.white);
		
		rb1.setTextColor(wit);
		rb2.setTextColor(wit);
		rb3.setTextColor(wit);
		
		switch (wh) {
		case 1:
			rb1.setTextColor(pt);
			break;
		case 2:
			rb2.setTextColor(pt);
			break;
		case 3:
			rb3.setTextColor(pt);
			break;
		}
	}
	
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId==R.id.ab_rb1) {
				tabHost.setCurrentTabByTag("am");
				currentView = 1;
			}else  if (checkedId==R.id.ab_rb2){
				tabHost.setCurrentTabByTag("of");
				currentView = 2;
			}
			else  if (checkedId==R.id.ab_rb3){
				tabHost.setCurrentTabByTag("mf");
				currentView = 3;
			}
			setTabColor(currentView);
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent sees a matching start and end for
		// each visit.
		MobclickAgent.onResume(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
}
