/*
 * Screen whose findViewById override only sets the exchange_gold layout, with no other logic.
 */
package com.obderia.my;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 兑换金币页
 */
public class ExchangeGold extends BaseActivity 
{

	@Override
	protected void findViewById() 
	{
		setContentView(R.layout.exchange_gold);
	}

}
