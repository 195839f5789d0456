/*
 * Discover menu: tapping the friend, scan, nearby, list or shop row opens the matching screen
 * through openActivity.
 */
package com.obderia.bars;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obderia.found.NearbyPersoal;
import com.obderia.found.Shop;
import com.obderia.list.SentimentList;
import com.obderia.method.BaseActivity;
import com.obderia.my.MipcaActivityCapture;
import com.obderia.my.mooddiary.FriendsCircle;

public class Found extends BaseActivity implements View.OnClickListener {
	private RelativeLayout rlFriend;
	private RelativeLayout rlScan;
	private RelativeLayout rlNearby;
	private RelativeLayout rlList;
	private RelativeLayout rlTask;
	private RelativeLayout rlShop;

	@Override
	protected void findViewById() {
		this.setContentView(R.layout.main_found);
		rlFriend = (RelativeLayout) this.findViewById(R.id.mf_rl_friend);
		rlScan = (RelativeLayout) this.findViewById(R.id.mf_rl_scan);
		rlNearby = (RelativeLayout) this.findViewById(R.id.mf_rl_nearby);
		rlList = (RelativeLayout) this.findViewById(R.id.mf_rl_list);
		rlTask = (RelativeLayout) this.findViewById(R.id.mf_rl_task);
		rlShop = (RelativeLayout) this.findViewById(R.id.mf_rl_shop);
		rlFriend.setOnClickListener(this);
		rlScan.setOnClickListener(this);
		rlNearby.setOnClickListener(this);
		rlList.setOnClickListener(this);
		rlTask.setOnClickListener(this);
		rlShop.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A fresh bundle is built on every click, but only the shop branch fills it and passes it
		// on.
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.mf_rl_friend:

			this.openActivity(FriendsCircle.class);
			break;
		case R.id.mf_rl_scan:
			this.openActivity(MipcaActivityCapture.class);

			break;
		case R.id.mf_rl_nearby:
			this.openActivity(NearbyPersoal.class);

			break;
		case R.id.mf_rl_list:

			this.openActivity(SentimentList.class);
			break;
		case R.id.mf_rl_shop:
			// The shop screen receives TYPE "0" as its only extra.
			b.putString("TYPE", "0");
			this.openActivity(Shop.class,b);

			break;
		}
	}

}
