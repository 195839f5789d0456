/*
 * Shows the user agreement; tapping the back bar finishes the activity and returns to the screen
 * that opened it.
 */
package com.obderia.bars;

import android.view.View;
import android.widget.LinearLayout;

import com.obderia.method.BaseActivity;

public class UserAgreement extends BaseActivity {
	private LinearLayout llBack;

	@Override
	protected void findViewById() {
		setContentView(R.layout.user_agreement);

		llBack=(LinearLayout) findViewById(R.id.ua_ll_back);

		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
