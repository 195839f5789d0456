/*
 * Network status helper; NetWorkStatus always returns true and never reads the stored Context.
 */
package com.obderia.db;

import android.content.Context;

public class DetectionNetwork { //检查网络情况
	private Context _context;
	
	public DetectionNetwork(Context context) {
		this._context = context;
	}
	
	public boolean NetWorkStatus(){
		boolean netSataus=true;
		return netSataus;
	}
	
	
}
