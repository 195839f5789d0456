/*
 * Shows the speed-dating screen with two actions: starting a chat swaps the static image for the
 * progress bar, and grabbing a single opens Order. Nothing here hides the bar again or sends a
 * request, so the swap is purely visual.
 */
package com.obderia.bars;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obderia.SpeedDating.Order;
import com.obderia.method.BaseActivity;
import com.obderia.method.ProgressBarItem;

public class SpeedDating extends BaseActivity {
	private ProgressBarItem pb;
	private ImageView ivPB;
	private Button btStartChat,btGrabASingle;

	@Override
	protected void findViewById() {
		setContentView(R.layout.main_speed_dating);

		this.pb=(ProgressBarItem) findViewById(R.id.msd_pb);
		this.ivPB=(ImageView) findViewById(R.id.msd_iv_pb);
		this.btStartChat=(Button) findViewById(R.id.msd_bt_chat);
		this.btGrabASingle=(Button) findViewById(R.id.msd_bt_grab_a_single);

		this.btStartChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting VISIBLE and GONE together means only one of the two views takes the
				// space at a time.
				pb.setVisibility(View.VISIBLE);
				ivPB.setVisibility(View.GONE);
			}
		});
		this.btGrabASingle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(Order.class);
			}
		});
	}
}
