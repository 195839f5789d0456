/*
 * Lets the user enter a price and pick its billing unit, then returns both to the calling screen
 * as an activity result. The launching intent sets the title (skill price or willing-to-pay) and,
 * through "flag", whether hourly pricing is allowed. The radio group keeps payType and the unit
 * label in step. Save and back both finish with result code 103, so the caller tells them apart
 * only by the extras.
 */
package com.obderia.needandskills;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

public class WillPay extends BaseActivity {

	private LinearLayout llBack;
	private TextView tvTitle;
	private TextView tvSave;
	private TextView tvUnit;
	private TextView tvLeft;
	private EditText etNumber;
	private RadioGroup rg;
	private RadioButton rb1,rb2,rb3,rb4;
	//0--元/单  1--元/小时  2--元/半天  3--元/天
	String payType = "0";
	String flag;
	@Override
	protected void findViewById() {
		setContentView(R.layout.will_pay);
		llBack = (LinearLayout) findViewById(R.id.wp_ll_back);
		tvTitle = (TextView) findViewById(R.id.wp_tv_title);
		tvSave = (TextView) findViewById(R.id.wp_tv_save);
		tvUnit = (TextView) findViewById(R.id.wp_tv_unit);
		tvLeft = (TextView) findViewById(R.id.wp_tv_left);
		etNumber = (EditText) findViewById(R.id.wp_et_number);
		rg = (RadioGroup) findViewById(R.id.wp_rg);
		rb1 = (RadioButton) findViewById(R.id.wp_rb1);
		rb2 = (RadioButton) findViewById(R.id.wp_rb2);
		rb3 = (RadioButton) findViewById(R.id.wp_rb3);
		rb4 = (RadioButton) findViewById(R.id.wp_rb4);
		Bundle b = getIntent().getExtras();
		String title = b.getString("NEEDANDSKILL");
		//技能状态0为不固定上课时间 1为固定上课 技能在不固定状态，你不能设置小时计价，自动取消选中
		flag = b.getString("flag");
		if (title.equals("skill")) {
			tvTitle.setText("技能价格");
			tvLeft.setText("技能价格");
		}else {
			tvTitle.setText("愿意支付");
			tvLeft.setText("愿意支付");
		}

		//更改显示值
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rb1.getId()) {
					tvUnit.setText("元/单");
					payType = "0";
				}else if (checkedId == rb2.getId()) {
					// When hourly pricing is refused, rb2 is unchecked and neither the unit label
					// nor payType changes, so the unit chosen before still goes out on save.
					if (flag.equals("0")) {
						rb2.setChecked(false);
						disPlay("您选择了不固定时间，不能按小时计价") ;
					}else {
						tvUnit.setText("元/小时");
						payType = "1";	
					}
				}else if (checkedId == rb3.getId()) {
					tvUnit.setText("元/半天");
					payType = "2";
				}else if (checkedId == rb4.getId()) {
					tvUnit.setText("元/天");
					payType = "3";
				}
			}
		});
		tvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String num = etNumber.getText().toString();
				// Only emptiness is checked; the text goes back unparsed, and result_type carries
				// the unit label's text, which matches payType.
				if (num.length()>0) {
					Intent intent = new Intent();
					intent.putExtra("result_num",num+ "");
					intent.putExtra("result_pay_type", payType) ;  //  0--元/单  1--元/小时  2--元/半天  3--元/天
					intent.putExtra("result_type", tvUnit.getText().toString()) ;
					setResult(103, intent);
					finish();
				}else {
					disPlay("愿意支付金额还未填写");
				}
			}
		});
		
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Back also uses code 103 but sends only "result" and no result_num, which is how
				// the caller can see that nothing was entered.
				intent.putExtra("result", "");
				setResult(103, intent);
				finish();
			}
		});
		
	}
}
