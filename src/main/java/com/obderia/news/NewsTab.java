/*
 * Hosts two tabs, messages and friends, inside one activity, and each tab's content is an activity
 * started from an intent. A radio group drives tab switching. Each check change selects the tab by
 * tag, records which tab is current and recolors the buttons. The add-friend button is shown only
 * while the second tab is current and opens the add-friend screen.
 */
package com.obderia.news;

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
import com.obderia.my.AddFriend;

public class NewsTab extends TabActivity{
	private TabHost tabHost;
	private RadioGroup radioGroup;
	private RadioButton rb1,rb2;
	private LinearLayout llAdd;
	
	//设置当前标签界面
	private int currentView=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		
		setContentView(R.layout.news_tab);
		
		tabHost=getTabHost();
		
		// The tags "msg" and "ft" must match the tags used in the checked-change listener, or
		// switching tabs will not find them.
		tabHost.addTab(tabHost.newTabSpec("msg").setIndicator("MSG").setContent(new Intent(this, MsgFragment.class)));
		tabHost.addTab(tabHost.newTabSpec("ft").setIndicator("FT").setContent(new Intent(this, FriendFragment.class)));
		
		radioGroup=(RadioGroup)findViewById(R.id.nt_radio_group);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		
		rb1=(RadioButton)findViewById(R.id.nt_rb1);
		rb2=(RadioButton)findViewById(R.id.nt_rb2);
		llAdd=(LinearLayout)findViewById(R.id.nt_ll_add);
		llAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsTab.this, AddFriend.class);
				startActivity(intent);
			}
		});
	}
	
	/**标签切换监听*/
	private RadioGroup.OnCheckedChangeListener checkedChangeListener=new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.nt_rb1:
				tabHost.setCurrentTabByTag("msg");
				currentView=1;
				break;
			case R.id.nt_rb2:
				tabHost.setCurrentTabByTag("ft");
				currentView=2;
				break;
			default:
				break;
			}
			setTabColor(currentView);
		}
	};
	
	/**
	 * Both buttons are reset to gray first, so only the current one ends up white. Colors change
	 * only after a check change; until then the layout's own colors apply.
	 */
	private void setTabColor(int currentView){
		int c1=getResources().getColor(R.color.gray);
		int c2=getResources().getColor(R.color.white);
		rb1.setTextColor(c1);
		rb2.setTextColor(c1);
		switch (currentView) {
		case 1:
			llAdd.setVisibility(View.GONE);
			rb1.setTextColor(c2);
			break;
		case 2:
			llAdd.setVisibility(View.VISIBLE);
			rb2.setTextColor(c2);
			break;
		default:
			break;
		}
	}
}
