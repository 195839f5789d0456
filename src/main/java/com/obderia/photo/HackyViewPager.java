/*
 * ViewPager that never lets IllegalArgumentException escape from its intercept step.
 */
package com.obderia.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for the zoomable photos: a pinch on a PhotoView can make ViewPager's intercept code
 * throw IllegalArgumentException (pointer index out of range); it is swallowed and the event is
 * left to the child.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false means this pager does not take the gesture, so the child keeps
			// getting its events.
			e.printStackTrace();
			return false;
		}
	}
}
