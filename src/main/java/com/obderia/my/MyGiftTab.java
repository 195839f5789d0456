/*
 * Hosts three activities as tabs, MyReceivedGift, MyWishGift and MySendGift, and switches among
 * them with a radio group. Checking a button selects a tab by its tag and records the button's
 * number in currentView. setTabColor uses that number to highlight the button. The back row
 * finishes the activity, and resume and pause are reported to the Umeng analytics agent.
 */
package com.obderia.my;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.obderia.bars.R;
import com.umeng.analytics.MobclickAgent;

public class MyGiftTab extends TabActivity{
	private RadioGroup radioGroup;
	private RadioButton rb1,rb2,rb3;
	private TabHost tabHost;
	private LinearLayout llAdd,llBack;
	/**
	 * Number of the highlighted button, 1 to 3; it starts at 1 and keeps its value when an unknown
	 * id is checked.
	 */
	private int currentView=1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_gift_tab);
        tabHost=getTabHost();
        // As the first tab added, "mrg" is the one TabHost shows before any button is checked.
        tabHost.addTab(tabHost.newTabSpec("mrg")
			   .setIndicator("MRG")
			   .setContent(new Intent(this, MyReceivedGift.class)) 
			   );
        tabHost.addTab(tabHost.newTabSpec("wg")
        				.setIndicator("WG")
        				.setContent(new Intent(this, MyWishGift.class)) 
        				);
        
        tabHost.addTab(tabHost.newTabSpec("msg")
        				.setIndicator("MSG")
        				.setContent(new Intent(this, MySendGift.class)) 
        				);
		
        radioGroup=(RadioGroup)findViewById(R.id.mgt_radio_group);
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
        rb1=(RadioButton)findViewById(R.id.mgt_rb1);  
        rb2=(RadioButton)findViewById(R.id.mgt_rb2);  
        rb3=(RadioButton)findViewById(R.id.mgt_rb3);  
        llBack=(LinearLayout)findViewById(R.id.mgt_ll_back);
        llBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });
	}
	private RadioGroup.OnCheckedChangeListener  checkedChangeListener=new RadioGroup.OnCheckedChangeListener(){
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Tabs are chosen by tag, not by the order they were added: rb1 opens "wg", rb2 opens
			// "mrg" and rb3 opens "msg".
			if(checkedId == R.id.mgt_rb1){
				tabHost.setCurrentTabByTag("wg"); 
				currentView=1;
			} else if(checkedId == R.id.mgt_rb2){
				tabHost.setCurrentTabByTag("mrg"); 
				currentView=2;
			} else if(checkedId == R.id.mgt_rb3){
				tabHost.setCurrentTabByTag("msg"); 
				currentView=3;
			}
			setTabColor(currentView);
		}
	};
	/**
	 * All three backgrounds are cleared before the chosen one is set, so at most one button is
	 * highlighted; a value outside 1–3 highlights none.
	 */
	private void setTabColor(int wh){
		rb1.setBackgroundResource(R.drawable.odt_no);
		rb2.setBackgroundResource(R.drawable.odt_no);
		rb3.setBackgroundResource(R.drawable.odt_no);
		switch(wh){
		case 1:
			rb1.setBackgroundResource(R.drawable.odt_yes);
			break;
		case 2 :
			rb2.setBackgroundResource(R.drawable.odt_yes);
			break;
		case 3:
			rb3.setBackgroundResource(R.drawable.odt_yes);
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can time the visible session.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    
}
