/*
 * Hosts three message screens as tabs under the tags am, of and mf: MessageIM, Messages and
 * MessageSysem. A radio group acts as the tab bar. Checking a button switches to its tab, and
 * setTabColor highlights that button's text. currentView records which button was checked last.
 */
package com.obderia.news;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.obderia.bars.R;

public class MessageTab extends TabActivity
{

	private TabHost tabHost;
	private RadioGroup radioGroup;
	private RadioButton rb1, rb2, rb3;
	private LinearLayout llBack, llAdd;
	private int currentView = 1;
	/**
	 * An unknown id leaves the tab unchanged, and the buttons are still recolored using the
	 * previous currentView.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (checkedId == R.id.ft_rb1)
			{
				tabHost.setCurrentTabByTag("am");
				currentView = 1;  
			} else if (checkedId == R.id.ft_rb2)
			{
				tabHost.setCurrentTabByTag("of");
				currentView = 2;
			}else if (checkedId == R.id.ft_rb3)
			{
				tabHost.setCurrentTabByTag("mf");
				currentView = 3;
			}
			setTabColor(currentView);
		}
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, as Android requires for
		// window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_tab);
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("am").setIndicator("AM").setContent(new Intent(this, MessageIM.class)));
		tabHost.addTab(tabHost.newTabSpec("of").setIndicator("OF").setContent(new Intent(this, Messages.class)));
		tabHost.addTab(tabHost.newTabSpec("mf").setIndicator("MF").setContent(new Intent(this, MessageSysem.class)));
		radioGroup = (RadioGroup) findViewById(R.id.ft_radio_group);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		rb1 = (RadioButton) findViewById(R.id.ft_rb1);
		rb2 = (RadioButton) findViewById(R.id.ft_rb2);
		rb3 = (RadioButton) findViewById(R.id.ft_rb3);
	}
	
	/**
	 * All three buttons are reset to white before one is colored protein, so at most one is
	 * highlighted. A value outside 1 to 3 leaves all of them white.
	 */
	private void setTabColor(int wh)
	{
		int protein = getResources().getColor(R.color.protein);
		int white = getResources().getColor(R.color.white);
		rb1.setTextColor(white);
		rb2.setTextColor(white);
		rb3.setTextColor(white);
		
		switch (wh)
		{
		case 1:
			rb1.setTextColor(protein);
			break;
		case 2:
			rb2.setTextColor(protein);
			break;
		case 3:
			rb3.setTextColor(protein);
			break;
        default:
			break;
		}
	}
}
