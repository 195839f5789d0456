/*
 * Shows the app's settings screen. findViewById() inflates the layout, opens the "userInfo"
 * preferences, wires every clickable view to this activity and fills in the installed version
 * name. onClick() then routes each tap: back, rate in an app market, open the intro or help
 * screens, or log out. Log out blanks the stored user fields and then opens the login screen.
 * Clicks can only arrive after findViewById() has run, because that is where sp and the listeners
 * are set.
 */
package com.obderia.my;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.LoginNew;
import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 关于
 * 
 */
public class About extends BaseActivity implements View.OnClickListener {

	private TextView tvVersion;
	private LinearLayout llBack;
	private SharedPreferences sp;
	private Button btLoginOut;
	private LinearLayout llScore, llIntroduce, llHelp;

	@Override
	protected void findViewById() {
		setContentView(R.layout.about);
		// The logout branch in onClick writes to this same private "userInfo" file, so sp must be
		// set here before any click.
		sp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		llBack = (LinearLayout) findViewById(R.id.about_ll_back);
		tvVersion = (TextView) findViewById(R.id.about_tv_version);
		btLoginOut = (Button) findViewById(R.id.about_login_out);
		llBack.setOnClickListener(this);
		btLoginOut.setOnClickListener(this);
		llScore = (LinearLayout) findViewById(R.id.about_ll_score);
		llScore.setOnClickListener(this);
		llIntroduce = (LinearLayout) findViewById(R.id.about_ll_introduce);
		llIntroduce.setOnClickListener(this);
		llHelp = (LinearLayout) findViewById(R.id.about_ll_help);
		llHelp.setOnClickListener(this);
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		try {
			// Flags 0 asks only for basic package data about this app. If the lookup or the text
			// update throws, the empty catch leaves the version view showing its layout default.
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String version = packInfo.versionName;
			tvVersion.setText("夜蒲达人" + version);
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_ll_back:
			backActivity();
			break;
		case R.id.about_ll_score:
			// The market URI carries this app's own package name. If no installed app handles it,
			// startActivity throws ActivityNotFoundException, which is caught below and turned
			// into a message.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				disPlay("没有在您的手机找到相关市场，无法启动市场");
			}
			break;
		case R.id.about_ll_introduce:
			openActivity(Introduce.class);
			break;
		case R.id.about_ll_help:
			openActivity(Help.class);
			break;
		case R.id.about_login_out:
			// Each key is overwritten with an empty string rather than removed, so later readers
			// get "" instead of a missing value. Each commit is a separate synchronous write.
			sp.edit().putString("USER_HEAD", "").commit();
			sp.edit().putString("UID", "").commit();
			sp.edit().putString("OWN_USER_ID", "").commit();
			sp.edit().putString("login_pw", "").commit();
			sp.edit().putString("ICODE", "").commit();
			openActivity(LoginNew.class);
			break;
		}
	}

}
