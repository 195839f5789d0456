/*
 * Hosts three child activities as tabs and switches between them from a radio group instead of the
 * tab widget's own indicators. Each checked button selects a tab by tag and records its index in
 * currentView. It then repaints the three buttons so only that one shows the selected background.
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

public class OrderDetailsTab extends TabActivity{
 
    private RadioGroup radioGroup;
    private TabHost tabHost;
    private RadioButton rb1,rb2,rb3;
    private LinearLayout llBack,llAdd;
    private int currentView = 1;//当前显示的是那个页面，一般默认为1

    /**
     * RadioGroup状态改变监听器
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public  void onCheckedChanged(RadioGroup arg0, int checkedId) {

            // Buttons do not follow the order in which tabs were added: rb1 shows "gd", rb2 "oa"
            // and rb3 "od".
            if(checkedId == R.id.odt_rb1) {
                tabHost.setCurrentTabByTag("gd");
                currentView = 1;
            }
            else if(checkedId == R.id.odt_rb2) {
                tabHost.setCurrentTabByTag("oa");
                currentView = 2;
            }
            else if(checkedId == R.id.odt_rb3) {
                tabHost.setCurrentTabByTag("od");
                currentView = 3;
            }
			setTabColor(currentView);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState);   
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.order_details_tab);
        
        tabHost=this.getTabHost();   
      
        // These tags are the keys the radio listener switches on. "oa" is added first, so it is
        // the tab shown before any button is checked.
        tabHost.addTab(tabHost.newTabSpec("oa").setIndicator("OA").setContent(new Intent(this,OrderAll.class)));
        tabHost.addTab(tabHost.newTabSpec("gd").setIndicator("GD").setContent(new Intent(this,GiftDetails.class)));
        tabHost.addTab(tabHost.newTabSpec("od").setIndicator("OD").setContent(new Intent(this,OrderDetails.class)));
        
        radioGroup = (RadioGroup) this.findViewById(R.id.odt_radio_group);
        // setTabColor uses rb1 to rb3, which are looked up below. They must be assigned before the
        // first check change reaches the listener.
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
        
        rb1 = (RadioButton) findViewById(R.id.odt_rb1);
        rb2 = (RadioButton) findViewById(R.id.odt_rb2);
        rb3 = (RadioButton) findViewById(R.id.odt_rb3);
        
        
        llBack = (LinearLayout) findViewById(R.id.odt_ll_back);
        llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    /**
     * Resets all three backgrounds, then highlights the button for wh (1 to 3). Any other value
     * leaves none highlighted.
     */
    private void setTabColor(int wh){
    	rb1.setBackgroundResource(R.drawable.order_details_no);
    	rb2.setBackgroundResource(R.drawable.order_details_no);
    	rb3.setBackgroundResource(R.drawable.order_details_no);
    	switch (wh) {
		case 1:
			rb1.setBackgroundResource(R.drawable.order_details_yes);
			break;
		case 2:
			rb2.setBackgroundResource(R.drawable.order_details_yes);
			break;
		case 3:
			rb3.setBackgroundResource(R.drawable.order_details_yes);
			break;
		}
    }
}
