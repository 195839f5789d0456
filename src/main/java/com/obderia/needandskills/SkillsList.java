/*
 * Activity whose view setup is empty and sets no layout.
 */
package com.obderia.needandskills;

import com.obderia.method.BaseActivity;

/**
 * 我的订单技能管理(暂没有用到)
 */
public class SkillsList extends BaseActivity {

	@Override
	protected void findViewById() {
	}

}
