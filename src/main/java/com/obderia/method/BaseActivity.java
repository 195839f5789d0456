/*
 * Gives screens shared helpers for starting activities (with or without a result), finishing,
 * toasts, the soft keyboard and a single progress dialog. The parameterless findViewById()
 * overloads, and does not override, Activity.findViewById(int), so subclasses can still look up
 * views by id inside it.
 */
package com.obderia.method;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Base of the app's screens: onCreate calls the subclass's findViewById() hook, which sets the
 * layout and looks up the views; the helpers open, close and report.
 */
public abstract class BaseActivity extends Activity {
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById();
	}

	protected abstract void findViewById();

	protected void disPlay(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	public void openActivity(Class<?> cls) {
		// Same as passing a null bundle: the intent then carries no extras.
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	public void openReturnActivity(Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, requestCode);
	}

	public void backActivity() {
		finish();
	}

	public void openKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
		// already shown may hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public void backActivityKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard against, so the
		// activity just finishes.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		activity.finish();
	}

	public void showProgressDialog(String str) {
		// Closing any earlier dialog first keeps at most one on screen before the field is
		// replaced.
		dissProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(str);
		progressDialog.show();
	}

	public void dissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
}
