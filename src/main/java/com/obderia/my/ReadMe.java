/*
 * Shows an instructions screen by inflating the pull_to_refresh layout.
 */
package com.obderia.my;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 使用说明
 */
public class ReadMe extends BaseActivity {
    
	@Override
	protected void findViewById() {
		setContentView(R.layout.pull_to_refresh);
	}
	
	
}
