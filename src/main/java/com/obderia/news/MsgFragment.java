/*
 * Hosts three tabs (chat, orders and messages) in one container and switches between them with
 * three radio buttons. Every switch goes through showFragment, which hides each existing fragment
 * and replaces the chosen one with a new instance, so a tab reloads its contents each time it is
 * shown. Usage statistics go to MobclickAgent on resume and pause.
 */
package com.obderia.news;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;

import com.obderia.bars.R;
import com.umeng.analytics.MobclickAgent;

public class MsgFragment extends FragmentActivity implements View.OnClickListener{

	MyMsgFragment mmf;
	MyOrderFragment mof;
	MyChatFragMent mfm;
	
	FragmentManager fm;

	private RadioButton rbtn1;
	private RadioButton rbtn2;
	private RadioButton rbtn3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state stops FragmentActivity from restoring old
		// fragments, which would otherwise sit in mf_fragment next to the new chat tab.
		super.onCreate(null);
		setContentView(R.layout.msg_fragment);
		fm = getSupportFragmentManager();
		// The chat tab is shown first. fm must be assigned before this call.
		showFragment(1);
		init();
	}
	
	private void init(){
		rbtn1 = (RadioButton) findViewById(R.id.mf_rb01);
		rbtn2 = (RadioButton) findViewById(R.id.mf_rb02);
		rbtn3 = (RadioButton) findViewById(R.id.mf_rb03);
		
		rbtn1.setOnClickListener(this);
		rbtn2.setOnClickListener(this);
		rbtn3.setOnClickListener(this);
	}

	//===========监听=========
	@Override
	public void onClick(View v) {
		// All three labels are reset to the protein color, then only the tapped one turns white.
		int c1 = getResources().getColor(R.color.protein);
		int c2 = getResources().getColor(R.color.white);
		rbtn1.setTextColor(c1);
		rbtn2.setTextColor(c1);
		rbtn3.setTextColor(c1);
		switch (v.getId()) {
		case R.id.mf_rb01:
			showFragment(1);
			rbtn1.setTextColor(c2);
			break;
		case R.id.mf_rb02:
			showFragment(2);
			rbtn2.setTextColor(c2);
			break;
		case R.id.mf_rb03:
			showFragment(3);
			rbtn3.setTextColor(c2);
			break;

		default:
			break;
		}
		
		
	}
	
	//============切换===========
	public void showFragment(int index) {
		FragmentTransaction transaction = fm.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case 1:
			if (mfm == null) {
				mfm = new MyChatFragMent();
				transaction.add(R.id.mf_fragment, mfm);
			} else {
				// The old instance is removed and a fresh one added in the same transaction, so
				// the container never holds two chat fragments.
				transaction.remove(mfm);
				mfm = new MyChatFragMent();
				transaction.add(R.id.mf_fragment, mfm);
			}
			break;
		case 2:
			if (mof == null) {
				mof = new MyOrderFragment();
				transaction.add(R.id.mf_fragment, mof);
			} else {
				transaction.remove(mof);
				mof = new MyOrderFragment();
				transaction.add(R.id.mf_fragment, mof);
			}
			break;
		case 3:
			if (mmf == null) {
				mmf = new MyMsgFragment();
				transaction.add(R.id.mf_fragment, mmf);
			} else {
				transaction.remove(mmf);
				mmf = new MyMsgFragment();
				transaction.add(R.id.mf_fragment, mmf);
			}
			break;

		default:
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (mfm != null) {
			transaction.hide(mfm);
		}
		if (mof != null) {
			transaction.hide(mof);
		}
		if (mmf != null) {
			transaction.hide(mmf);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
