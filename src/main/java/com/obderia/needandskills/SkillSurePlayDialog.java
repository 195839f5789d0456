/*
 * Shows a confirmation dialog with sure and cancel buttons and reports the choice to a listener as
 * isSure(true) or isSure(false). The listener starts null, so setSkillSurePlayLIsten must be
 * called before either button can be tapped. Neither button dismisses the dialog, so the caller
 * closes it.
 */
package com.obderia.needandskills;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obderia.bars.R;

public class SkillSurePlayDialog extends Dialog {

	private ISkillSurePlayListen iListen = null;


	protected SkillSurePlayDialog(Context context) {
		super(context);
	}

	protected SkillSurePlayDialog(Context context, int theme) {
		super(context, theme);
	}

	protected SkillSurePlayDialog(Context context, int theme, String title) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sure_play_skill);
		final Button btSure = (Button) findViewById(R.id.notic_bt_sure);
		final Button btCancel = (Button) findViewById(R.id.notic_bt_cancel);

		// The layout must contain both notic_bt_sure and notic_bt_cancel.
		btSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iListen.isSure(true);
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iListen.isSure(false);
			}
		});
	}

	public void setSkillSurePlayLIsten(ISkillSurePlayListen listen) {
		this.iListen = listen;
	}

	public interface ISkillSurePlayListen {
		void isSure(Boolean sure);
	}
}
