/*
 * Inflates the progress bar layout into this LinearLayout and centres it, so that the layout can
 * be placed in XML as one ready-made widget.
 */
package com.obderia.method;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obderia.bars.R;

/**
 * Waiting indicator of the speed-dating page: a spinning progress bar (layout progressbar_item),
 * shown while a chat partner is being looked for.
 */
public class ProgressBarItem extends LinearLayout {

	/**
	 * Only the XML constructor exists, so the view is built by layout inflation; passing true
	 * attaches the inflated content as a child of this view.
	 */
	public ProgressBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(android.view.Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.progressbar_item, this, true);
	}
}
