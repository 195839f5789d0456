/*
 * A tab screen with two tabs, the Need activity ("msg") and the Skills activity ("ft"), switched
 * by a radio group whose checked button selects the tab and recolours the labels. An edit label is
 * visible only on the second tab. Tapping it alternates between calling editSkill(1) and
 * editSkill(2) on a static listener, which must be registered through setSkillModeListen before
 * the first tap.
 */
package com.obderia.bars;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.obderia.needandskills.Need;
import com.obderia.needandskills.Skills;

public class RequirementsAndSkills extends TabActivity {

	/**
	 * 1 means the "msg" tab is current and 2 the "ft" tab; setTabColor is driven by this value.
	 */
	private int currentView = 1;
	private RadioGroup radioGroup;
	private RadioButton rb1;
	private RadioButton rb2;
	private TabHost tabHost;
	private TextView tvEdit;
	/**
	 * 1 means the next tap enters edit mode with editSkill(1); 0 means the next tap finishes with
	 * editSkill(2).
	 */
	int isClick =1;

	/**
	 * Static, so it is shared by every instance; each call to setSkillModeListen replaces the
	 * previous listener.
	 */
	private static ISkillModeListen skillModeListen = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.requirements_ands_kills);

		tabHost = this.getTabHost();
		// The tags "msg" and "ft" are the ones checkedChangeListener selects by.
		tabHost.addTab(tabHost.newTabSpec("msg").setIndicator("MSG")
				.setContent(new Intent(RequirementsAndSkills.this, Need.class)));
		tabHost.addTab(tabHost
				.newTabSpec("ft")
				.setIndicator("FT")
				.setContent(new Intent(RequirementsAndSkills.this, Skills.class)));

		radioGroup = (RadioGroup) findViewById(R.id.ras_radio_group);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);

		rb1 = (RadioButton) findViewById(R.id.ras_rb1);
		rb2 = (RadioButton) findViewById(R.id.ras_rb2);
		tvEdit = (TextView) findViewById(R.id.ras_tv_edit);
		// Hidden at start because the first tab shown is the Need tab.
		tvEdit.setVisibility(View.GONE);
		tvEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Example: the first tap shows the finish text and sends 1, and the second shows
				// the edit text and sends 2. The label and isClick always change together.
				if(isClick==1){
					tvEdit.setText("完成");
					skillModeListen.editSkill(1);	
					isClick =0;
				}else{
					tvEdit.setText("编辑");
					skillModeListen.editSkill(2);	
					isClick =1;
				}
				
			}
		});
	}

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other checked id leaves the tab and currentView as they were, but the colours
			// are still reapplied.
			if (checkedId == R.id.ras_rb1) {
				tabHost.setCurrentTabByTag("msg");
				currentView = 1;
			} else if (checkedId == R.id.ras_rb2) {
				tabHost.setCurrentTabByTag("ft");
				currentView = 2;
			}
			setTabColor(currentView);
		}
	};

	private void setTabColor(int which) {
		int color1 = getResources().getColor(R.color.gray);
		int color2 = getResources().getColor(R.color.white);
		// Both buttons are reset to gray first, so only the current one ends up white. A value
		// other than 1 or 2 leaves both gray and the edit label unchanged.
		rb1.setTextColor(color1);
		rb2.setTextColor(color1);
		switch (which) {
		case 1:
			rb1.setTextColor(color2);
			tvEdit.setVisibility(View.GONE);
			break;
		case 2:
			rb2.setTextColor(color2);
			tvEdit.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	public static void setSkillModeListen(ISkillModeListen listen) {
		skillModeListen = listen;
	}

	public interface ISkillModeListen {
		public void editSkill(int i);
	}

}
