/*
 * FrameLayout subclass with only the XML constructor, so list-row layouts can name it as their
 * root.
 */
package com.obderia.method;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container of a list row (AttentionAdapter's holder names it); it lays its children out as a
 * FrameLayout.
 */
public class SwipeLayout extends FrameLayout {

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
