/*
 * Holds one static touch listener that any number of buttons can share to look dimmed while
 * pressed.
 */
package com.obderia.method;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * 按钮按下效果: 按下时变暗, 松开或取消时恢复. 不消费事件, 点击照常触发.
 */
public class TouchedAnimation {

	public static OnTouchListener buttonOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				break;
			}
			// Returning false leaves the event to the view's own handling, so clicks and pressed
			// states still work alongside the alpha change.
			return false;
		}
	};
}
