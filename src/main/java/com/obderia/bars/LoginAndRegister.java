/*
 * Entry screen with two buttons, one opening Register1 and one opening LoginNew. A first back
 * press exits the whole app through AppManager.
 */
package com.obderia.bars;

import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.obderia.method.AppManager;
import com.obderia.method.BaseActivity;

public class LoginAndRegister extends BaseActivity {

	Button btRegister, btLogin;

	@Override
	protected void findViewById() {
		setContentView(R.layout.login_and_register);
		btRegister = (Button) findViewById(R.id.lar_bt_register);
		btLogin = (Button) findViewById(R.id.lar_bt_login);
		btRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(Register1.class);
			}
		});
		btLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(LoginNew.class);
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the initial back event exits. Repeated back events and other keys go to the default
		// handling. The exit branch returns true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AppManager.getAppManager().AppExit(getApplication());
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
