/*
 * Two-tab host whose tabs run MeAbout under "eo" and AboutMe under "oe". Radio buttons select the
 * tabs by tag, and setTabColor marks the chosen button by its text color. The back row finishes
 * the activity.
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

public class MyOrderTab extends TabActivity{
	private RadioGroup radioGroup;
	private RadioButton rb1,rb2;
	private TabHost tabHost;
	@SuppressWarnings("unused")
	private LinearLayout llAdd,llBack;
	private int currentView=1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_order_tab);
        tabHost=getTabHost();
        // As the first tab added, MeAbout is shown until a button is checked.
        tabHost.addTab(tabHost.newTabSpec("eo")
			   .setIndicator("EO")
			   .setContent(new Intent(this, MeAbout.class)) 
			   );
        tabHost.addTab(tabHost.newTabSpec("oe")
        				.setIndicator("OE")
        				.setContent(new Intent(this, AboutMe.class)) 
        				);
        
		
        radioGroup=(RadioGroup)findViewById(R.id.mot_radio_group);
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
        rb1=(RadioButton)findViewById(R.id.mot_rb1);  
        rb2=(RadioButton)findViewById(R.id.mot_rb2);  
        llBack=(LinearLayout)findViewById(R.id.mot_ll_back);
        llBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });
	}
	/**
	 * rb1 selects "eo" and rb2 selects "oe". An unknown id leaves currentView unchanged but still
	 * triggers a repaint.
	 */
	private RadioGroup.OnCheckedChangeListener  checkedChangeListener=new RadioGroup.OnCheckedChangeListener(){
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == R.id.mot_rb1){
				tabHost.setCurrentTabByTag("eo"); 
				currentView=1;
			} else if(checkedId == R.id.mot_rb2){
				tabHost.setCurrentTabByTag("oe"); 
				currentView=2;
			}
			setTabColor(currentView);
		}
	};
	/**
	 * Paints both labels in the protein color, then the selected one in white; a value other than
	 * 1 or 2 leaves both labels in protein.
	 */
	private void setTabColor(int wh){
		int wd = getResources().getColor(R.color.protein);
		int wd1 = getResources().getColor(R.color.white);
		rb1.setTextColor(wd);
		rb2.setTextColor(wd);
		switch(wh){
		case 1:
			rb1.setTextColor(wd1);
			break;
		case 2 :
			rb2.setTextColor(wd1);
			break;
		}
	}
    
}
