/*
 * Shows the browse report layout and returns via backActivity when the back row is tapped.
 */
package com.obderia.userinfo;

import android.view.View;
import android.widget.LinearLayout;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

public class BrowseReport extends BaseActivity {
	private LinearLayout llBack; 
	@Override
	protected void findViewById() {
		// The layout must be set first, or findViewById finds no br_ll_back.
		setContentView(R.layout.browse_report);
		llBack = (LinearLayout) findViewById(R.id.br_ll_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backActivity();
			}
		});
	}

}
