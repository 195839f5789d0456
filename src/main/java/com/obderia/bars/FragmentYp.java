/*
 * Hosts two fragments, YePu and YpList, in one container and lets the user toggle between them,
 * run a search, or open the Filtrate screen. flag records which is visible: 1 for YePu, 0 for
 * YpList. Search text and filters are passed through GftVariable, and after a search or a
 * confirmed filter the visible fragment is replaced by a new instance.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obderia.variable.GftVariable;
import com.umeng.analytics.MobclickAgent;

public class FragmentYp extends FragmentActivity implements View.OnClickListener {

	private LinearLayout llFiltrate;
	private LinearLayout llSwitch;
	private LinearLayout llGo;
	private ImageView ivSwitch;
	private EditText etContent;
	private SharedPreferences sp;

	FragmentManager fm;
	YpList yl;
	YePu yp;
	int flag = 0;
	String seachContent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means no fragment state is restored after
		// recreation; yp and yl start null and showFragment(1) adds a fresh YePu.
		super.onCreate(null);
		this.setContentView(R.layout.fragment_yp);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		init();
		fm = getSupportFragmentManager();
		showFragment(1);
		flag = 1;
	}

	private void init() {
		llFiltrate = (LinearLayout) this.findViewById(R.id.fy_ll_filtrate);
		llSwitch = (LinearLayout) this.findViewById(R.id.fy_ll_switch);
		llGo = (LinearLayout) this.findViewById(R.id.fy_ll_go);
		ivSwitch = (ImageView) this.findViewById(R.id.fy_iv_switch);
		etContent = (EditText) findViewById(R.id.fy_et_seach_content);
		llFiltrate.setOnClickListener(this);
		llSwitch.setOnClickListener(this);
		llGo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fy_ll_filtrate:
			Intent intent = new Intent(this, Filtrate.class);
			startActivityForResult(intent, 66);
			break;
		case R.id.fy_ll_switch:
			// flag 0 means YpList is showing, so show YePu and set flag to 1; otherwise the
			// reverse, with the icon swapped to match.
			if (flag == 0) {
				ivSwitch.setBackgroundResource(R.drawable.yp_iv_switch_card);
				showFragment(1);
				flag = 1;
			} else {
				ivSwitch.setBackgroundResource(R.drawable.yp_iv_switch_list);
				showFragment(2);
				flag = 0;
			}
			break;
		case R.id.fy_ll_go:
			seachContent = etContent.getText().toString();
			// An empty search box does nothing; otherwise the text is stored in GftVariable.marks
			// and the visible fragment is recreated.
			if (!seachContent.equals("")) {
				GftVariable.marks = seachContent;
				if (flag == 0) {
					showFragment(2);
				} else {
					showFragment(1);
				}
			}
			break;
		}
	}

	/**
	 * Hides both fragments, then removes and re-adds a new instance of the requested one, so
	 * showing a fragment always restarts it; the other stays hidden in the container.
	 */
	public void showFragment(int index) {
		FragmentTransaction transaction = fm.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case 1:
			if (yp == null) {
				yp = new YePu();
				transaction.add(R.id.fy_fragment, yp);
			} else {
				transaction.remove(yp);
				yp = new YePu();
				transaction.add(R.id.fy_fragment, yp);
			}
			break;
		case 2:
			if (yl == null) {
				yl = new YpList();
				transaction.add(R.id.fy_fragment, yl);
			} else {
				transaction.remove(yl);
				yl = new YpList();
				transaction.add(R.id.fy_fragment, yl);
			}
			break;

		}
		// commit schedules the transaction on the main thread instead of running it immediately.
		transaction.commit();

	}

	private void hideFragments(FragmentTransaction transaction) {
		if (yp != null) {
			transaction.hide(yp);
		}
		if (yl != null) {
			transaction.hide(yl);
		}
	}

	// 搜索监听
	private static seachListen marksListen = null;

	public interface seachListen {
		public void secah(String content);
	}

	/**
	 * Stores the listener in a static field, so it is shared by all instances and stays referenced
	 * until replaced.
	 */
	public static void setSeachListen(seachListen listen) {
		marksListen = listen;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs paired onResume and onPause calls to measure time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			Bundle bundle = data.getExtras();
			String ok = bundle.getString("complete");
			switch (requestCode) {
			case 66:
				// Only a result whose complete extra is "ok", as Filtrate sets on confirm,
				// rebuilds the visible fragment; leaving Filtrate by back sends no data and is
				// ignored.
				if (!ok.equals("null")) {
					if (ok.equals("ok")) {
						if (flag==0) {
							showFragment(2);
						}else {
							showFragment(1);
						}
					}
				}
				break;
			}
		}
	}
}
