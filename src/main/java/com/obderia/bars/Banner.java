/*
 * Shows the adv_banner layout as a BaseActivity screen whose only interaction is the back row,
 * which finishes the activity and returns to the previous screen.
 */
package com.obderia.bars;

import android.view.View;
import android.widget.LinearLayout;

import com.obderia.method.BaseActivity;

public class Banner extends BaseActivity{
	private LinearLayout llBack;
	@Override
	protected void findViewById() {
		this.setContentView(R.layout.adv_banner);
		llBack=(LinearLayout)this.findViewById(R.id.adv_ll_back);
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Banner.this.finish();
			}
		});
	}
	
}
