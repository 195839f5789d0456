/*
 * Tab content for the ef tab: its findViewById override only sets the exchange_female layout.
 */
package com.obderia.my;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 兑换EF页	
 */
public class ExchangeFemale extends BaseActivity 
{

	@Override
	protected void findViewById() 
	{
		setContentView(R.layout.exchange_female);
	}

}
