/*
 * Hosts three child activities, AttentionMe, OrderFriend and MyFocusOn, as tabs tagged am, of and
 * mf. A RadioGroup, rather than the tab indicators, chooses which tab is shown. Each checked
 * change switches the tab, records its index in currentView and recolors the buttons so the chosen
 * one takes the protein color.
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
import com.obderia.my.AttentionMe;
import com.obderia.my.MyFocusOn;

public class FriendTab extends TabActivity {
	private TabHost tabHost;
	private RadioGroup radioGroup;
	private RadioButton rb1, rb2, rb3;
	
	private LinearLayout llAdd, llBack;
	/**
	 * Index 1 to 3 of the shown tab, matching the button order; only setTabColor reads it.
	 */
	private int currentView = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_tab);

		tabHost = this.getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("am")
				.setIndicator("AM")
				.setContent(
						new Intent(this, AttentionMe.class)));
		tabHost.addTab(tabHost
				.newTabSpec("of")
				.setIndicator("OF")
				.setContent(
						new Intent(this, OrderFriend.class)));
		tabHost.addTab(tabHost
				.newTabSpec("mf")
				.setIndicator("MF")
				.setContent(
						new Intent(this, MyFocusOn.class)));

		radioGroup = (RadioGroup) findViewById(R.id.ft_radio_group);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		rb1 = (RadioButton) findViewById(R.id.ft_rb1);
		rb2 = (RadioButton) findViewById(R.id.ft_rb2);
		rb3 = (RadioButton) findViewById(R.id.ft_rb3);

	}



	// 监听RadioGroup切换的动作处理
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A checkedId outside the three buttons keeps the previous tab and just reapplies its
			// color.
			if (checkedId == R.id.ft_rb1) {
				tabHost.setCurrentTabByTag("am");
				currentView = 1;
			} else if (checkedId == R.id.ft_rb2) {
				tabHost.setCurrentTabByTag("of");
				currentView = 2;
			} else if (checkedId == R.id.ft_rb3) {
				tabHost.setCurrentTabByTag("mf");
				currentView = 3;
			}
			setTabColor(currentView);
		}
	};

	/**
	 * Uses the opposite scheme to FriendFragment: all buttons turn white, then the chosen one
	 * takes the protein color. Any wh outside 1 to 3 leaves all three white.
	 */
	private void setTabColor(int wh) {
		int bj = getResources().getColor(R.color.protein);
		int tc = getResources().getColor(R.color.white);
		rb1.setTextColor(tc);
		rb2.setTextColor(tc);
		rb3.setTextColor(tc);
		switch (wh) {
		case 1:
			rb1.setTextColor(bj);
			break;
		case 2:
			rb2.setTextColor(bj);
			break;
		case 3:
			rb3.setTextColor(bj);
			break;
		default:
			break;
		}
	}

	
	
	
	
}
