/*
 * Lets the user enter height and weight and pick one of six figure types, then hands them back to
 * the calling screen as a result with code 4 and the extras "H", "W" and "F". Tapping a figure row
 * stores its label in figure, shows it, and marks only that row's indicator. Saving returns the
 * typed values and the last picked figure. The back bar or back key returns all three as empty
 * strings.
 */
package com.obderia.my;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 编辑个人资料界面
 */
public class Appearance extends BaseActivity implements OnClickListener {
	private LinearLayout llBack, llSave;
	private EditText etHeight, etWeight;
	private ImageView iv1, iv2, iv3, iv4, iv5, iv6;
	private TextView tvHeight, tvWeight, tvFigure;
	private RelativeLayout rlBony, rlSymmetry, rlPlump, rlSmallFat, rlRobust, rlSlim;
	private LinearLayout llContent;
	private boolean flag = true;
	
	String hwfStr, height, weight;
	String figure = "";

	@Override
	protected void findViewById() {
		setContentView(R.layout.appearance);
		llBack = (LinearLayout) findViewById(R.id.appearance_ll_back);
		llSave = (LinearLayout) findViewById(R.id.appearance_ll_save);
		iv1 = (ImageView) findViewById(R.id.appearance_iv1);
		iv2 = (ImageView) findViewById(R.id.appearance_iv2);
		iv3 = (ImageView) findViewById(R.id.appearance_iv3);
		iv4 = (ImageView) findViewById(R.id.appearance_iv4);
		iv5 = (ImageView) findViewById(R.id.appearance_iv5);
		iv6 = (ImageView) findViewById(R.id.appearance_iv6);
		
		etHeight = (EditText) findViewById(R.id.appearance_et_height);
		etWeight = (EditText) findViewById(R.id.appearance_et_weight);
		tvFigure = (TextView) findViewById(R.id.appearance_tv_figure);
		
		rlBony = (RelativeLayout) findViewById(R.id.appearance_rl_bony);
		rlSymmetry = (RelativeLayout) findViewById(R.id.appearance_rl_symmetry);
		rlPlump = (RelativeLayout) findViewById(R.id.appearance_rl_plump);
		rlSmallFat = (RelativeLayout) findViewById(R.id.appearance_rl_small_fat);
		rlRobust = (RelativeLayout) findViewById(R.id.appearance_rl_robust);
		rlSlim = (RelativeLayout) findViewById(R.id.appearance_rl_slim);
		
		llBack.setOnClickListener(this);
		llSave.setOnClickListener(this);

		rlBony.setOnClickListener(this);
		rlSymmetry.setOnClickListener(this);
		rlPlump.setOnClickListener(this);
		rlSmallFat.setOnClickListener(this);
		rlRobust.setOnClickListener(this);
		rlSlim.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// All six indicators are cleared before any case runs, so a figure tap ends with exactly
		// its own indicator marked; back and save taps also clear them.
		iv1.setBackgroundResource(R.drawable.figure_no_seletor);
		iv2.setBackgroundResource(R.drawable.figure_no_seletor);
		iv3.setBackgroundResource(R.drawable.figure_no_seletor);
		iv4.setBackgroundResource(R.drawable.figure_no_seletor);
		iv5.setBackgroundResource(R.drawable.figure_no_seletor);
		iv6.setBackgroundResource(R.drawable.figure_no_seletor);
		
		Intent intent;
		switch (v.getId()) {
		case R.id.appearance_ll_back:
			// Leaving by back discards any input: the caller gets empty strings, never the current
			// field values.
			height = "";
			weight = "";
			figure = "";
			intent = new Intent();
			intent.putExtra("H", height);
			intent.putExtra("W", weight);
			intent.putExtra("F", figure);
			setResult(4, intent);
			backActivity();
			break;

		case R.id.appearance_ll_save:
			height = etHeight.getText().toString();
			weight = etWeight.getText().toString();
			
			// Empty text and the literal text "null" are both sent as an empty string.
			if (height.equals("null") || height.length() <= 0) {
				height = "";
			}
			if (weight.equals("null") || weight.length() <= 0) {
				weight = "";
			}
			intent = new Intent();
			intent.putExtra("H", height);
			intent.putExtra("W", weight);
			// figure stays "" if no row was tapped since the screen opened.
			intent.putExtra("F", figure);
			setResult(4, intent);
			finish();
			break;

		case R.id.appearance_rl_bony:
			figure = "骨感";
			tvFigure.setText(figure);
			iv1.setBackgroundResource(R.drawable.figure_seletored);
			break;

		case R.id.appearance_rl_symmetry:
			figure = "匀称";
			tvFigure.setText(figure);
			iv2.setBackgroundResource(R.drawable.figure_seletored);
			break;

		case R.id.appearance_rl_plump:
			figure = "丰满";
			tvFigure.setText(figure);
			iv3.setBackgroundResource(R.drawable.figure_seletored);
			break;

		case R.id.appearance_rl_small_fat:
			figure = "微胖";
			tvFigure.setText(figure);
			iv4.setBackgroundResource(R.drawable.figure_seletored);
			break;

		case R.id.appearance_rl_robust:
			figure = "健壮";
			tvFigure.setText(figure);
			iv5.setBackgroundResource(R.drawable.figure_seletored);
			break;

		case R.id.appearance_rl_slim:
			figure = "苗条";
			tvFigure.setText(figure);
			iv6.setBackgroundResource(R.drawable.figure_seletored);
			break;
		}
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled; it returns the same empty result as the back
		// bar and consumes the key. Repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			height = "";
			weight = "";
			figure = "";
			Intent intent = new Intent();
			intent.putExtra("H", height);
			intent.putExtra("W", weight);
			intent.putExtra("F", figure);
			setResult(4, intent);
			backActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
