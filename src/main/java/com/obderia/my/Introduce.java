/*
 * Shows the static introduction layout; the back row closes the activity.
 */
package com.obderia.my;

import android.view.View;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 我的——介绍页面
 */
public class Introduce extends BaseActivity {

	@Override
	protected void findViewById() {
		setContentView(R.layout.introduce);

		findViewById(R.id.introduce_ll_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
