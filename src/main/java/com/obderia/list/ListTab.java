/*
 * Hosts two ranking screens, CharmList and WealthList, as tabs under tags "cl" and "wl". A radio
 * group chooses the tab: checking a button switches the tab host by tag, records which tab is
 * shown, and recolours both buttons so only the selected one is white. The back area finishes the
 * activity.
 */
package com.obderia.list;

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

public class ListTab extends TabActivity {
	private TabHost tabHost;
	private RadioGroup radioGroup;
	/**
	 * Holds 1 for the charm tab and 2 for the wealth tab, and starts at 1.
	 */
	private int currentView = 1;
	private LinearLayout llBack;
	private RadioButton rb1, rb2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list);
		tabHost = getTabHost();
		// Each tab's content is a separate activity launched from an Intent, and the tag given
		// here is what setCurrentTabByTag looks up.
		tabHost.addTab(tabHost.newTabSpec("cl").setIndicator("CL").setContent(new Intent(this, CharmList.class)));
		tabHost.addTab(tabHost.newTabSpec("wl").setIndicator("WL").setContent(new Intent(this, WealthList.class)));
		radioGroup = (RadioGroup) findViewById(R.id.list_radio_group);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		rb1 = (RadioButton) findViewById(R.id.list_rb1);
		rb2 = (RadioButton) findViewById(R.id.list_rb2);
		llBack = (LinearLayout) findViewById(R.id.list_tab_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListTab.this.finish();
			}
		});

	}

	/**
	 * Maps the checked radio button to its tab tag and number, and an unknown id leaves both the
	 * tab and currentView unchanged.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.list_rb1) {
				tabHost.setCurrentTabByTag("cl");
				currentView = 1;
			} else if (checkedId == R.id.list_rb2) {
				tabHost.setCurrentTabByTag("wl");
				currentView = 2;
			}
			setTabColor(currentView);
		}
	};

	/*更改按钮颜色*/
	private void setTabColor(int wh) {
		// Both buttons are reset to gray first, then the selected one is set to white, so values
		// other than 1 or 2 leave both gray.
		int color1 = getResources().getColor(R.color.gray);
		int color2 = getResources().getColor(R.color.white);
		rb1.setTextColor(color1);
		rb2.setTextColor(color1);
		switch (wh) {
		case 1:
			rb1.setTextColor(color2);
			break;
		case 2:
			rb2.setTextColor(color2);
			break;
		}
	}
}
