/*
 * Only displays the label settings layout; this class adds no behavior.
 */
package com.obderia.my;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 标签设置界面
 */
public class LableSet extends BaseActivity {

	@Override
	protected void findViewById() {
		setContentView(R.layout.lable_set);
	}

}
