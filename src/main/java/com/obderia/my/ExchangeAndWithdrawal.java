/*
 * Hosts two tabs, tagged ef and wf, whose content is the ExchangeFemale and WithdrawalFemale
 * activities, and uses a radio group to switch between them. Checking either radio button selects
 * the tab by its tag, records which one is current in currentView and recolours both buttons. The
 * back row finishes the activity.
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
import android.widget.TabHost.TabSpec;

import com.obderia.bars.R;

/**
 * 提现兑换金币页
 */
public class ExchangeAndWithdrawal extends TabActivity 
{
	private TabHost tabHost;
	private RadioGroup radioGroup;
	private RadioButton rb1,rb2;
	private LinearLayout llBack;
	/**
	 * 1 for the ef tab, 2 for the wf tab; these match the case values that setTabColor switches
	 * on.
	 */
	private int currentView=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the platform throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.tab_exchange_withdrawal);
		
		tabHost = getTabHost();
		
		TabSpec t1 = tabHost.newTabSpec("ef").setIndicator("EF").setContent(new Intent(this, ExchangeFemale.class));
		tabHost.addTab(t1);
        
        TabSpec t2 = tabHost.newTabSpec("wf").setIndicator("WF").setContent(new Intent(this, WithdrawalFemale.class));
        tabHost.addTab(t2);
        
        radioGroup=(RadioGroup) findViewById(R.id.tew_radio_group);
        // Colours are only set when the check changes, so the first state on screen comes from the
        // layout.
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
        rb1=(RadioButton) findViewById(R.id.tew_rb1);
        rb2=(RadioButton) findViewById(R.id.tew_rb2);
        llBack=(LinearLayout) findViewById(R.id.tew_ll_back);
        llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * If checkedId matches neither button, currentView keeps its old value and setTabColor
	 * reapplies the same highlight.
	 */
	private RadioGroup.OnCheckedChangeListener  checkedChangeListener= new RadioGroup.OnCheckedChangeListener() 
	{   
		@Override  
           public void onCheckedChanged(RadioGroup group, int checkedId)   
           {  
			if (checkedId == R.id.tew_rb1)   
           	{
				tabHost.setCurrentTabByTag("ef");  
				    currentView=1;  
           	}
			   else if (checkedId == R.id.tew_rb2)   
           	{
				tabHost.setCurrentTabByTag("wf"); 
				   currentView=2;
           	}
			setTabColor(currentView);
		   }  
	 };
	/**
	 * Resets both buttons to white first so that only one is highlighted; for wh 2, rb1 ends white
	 * and rb2 protein. Any other value leaves both white.
	 */
	private void setTabColor(int wh)
		 {
			 int protein=getResources().getColor(R.color.protein);
			 int white=getResources().getColor(R.color.white);
			 rb1.setTextColor(white);
			 rb2.setTextColor(white);
			 switch (wh) 
			 {
			case 1:
				rb1.setTextColor(protein);
				break;
			case 2:
				rb2.setTextColor(protein);
				break;
			default:
				break;
			}
		 }
}
