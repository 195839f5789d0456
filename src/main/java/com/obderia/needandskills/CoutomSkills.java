/*
 * Lets the user type a custom entry and hands it back to the calling screen with result code 104.
 * It also returns the "isLine" value it was started with, unchanged.
 */
package com.obderia.needandskills;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

public class CoutomSkills extends BaseActivity {

	private LinearLayout llBack; 
	private EditText etSkills;
	private TextView tvSave;
	String isOnline="";
	@Override
	protected void findViewById() {
		setContentView(R.layout.coutom_skills);
		llBack=(LinearLayout) findViewById(R.id.cs_ll_back);
		etSkills=(EditText) findViewById(R.id.cs_et_coutom);
		tvSave=(TextView) findViewById(R.id.cs_tv_save);
		// The caller must supply an "isLine" string extra; this screen only echoes it back in the
		// result.
		isOnline=getIntent().getExtras().getString("isLine");
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backActivity();
			}
		});
		tvSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String skills = etSkills.getText().toString();
				// Rejects empty text and the literal word "null". There is no trimming, so
				// whitespace such as "  " is accepted.
				if(!skills.equals("null")&&skills.length()>0){
					Intent intent=new Intent();
					intent.putExtra("isLine", isOnline);
					intent.putExtra("result", skills);
					// The caller receives code 104, with the typed text under "result" and its own
					// isLine value under "isLine".
					setResult(104, intent);
					finish();
				}else{
					disPlay("需求不能为空");
				}
			}
		});
	}
	
}
