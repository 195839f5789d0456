/*
 * Decides interception per gesture: the down position is recorded, and each move compares
 * horizontal and vertical travel from that point.
 */
package com.obderia.method;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView of the profile and details pages. It takes over a drag only when the drag is more
 * vertical than horizontal, so the horizontal lists and the picture pager inside it keep their
 * sideways drags.
 */
public class MyScrollView extends ScrollView {

	private float mDownX, mDownY;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// For example, a move of 30 px sideways and 10 px down returns false and leaves the
			// event to the child; ties go to the ScrollView.
			if (Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
