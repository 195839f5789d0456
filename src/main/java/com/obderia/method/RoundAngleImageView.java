/*
 * Clips an image view to a rounded rectangle by handing MaskedImageView a rounded-rect shape whose
 * corner radius is fixed in dp.
 */
package com.obderia.method;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageView with rounded corners: the corners outside a rounded rectangle of the view's size are
 * cleared after the picture is drawn.
 */
public class RoundAngleImageView extends MaskedImageView {

	/** corner radius in dp */
	private static final float RADIUS_DP = 8;

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * dp are turned into pixels each time the mask is built, so at density 2.0 the 8 dp radius
	 * becomes 16 px. Both radii are equal, so each corner is a circular arc.
	 */
	@Override
	protected void addShape(Path mask, RectF bounds, int w, int h) {
		float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		mask.addRoundRect(bounds, radius, radius, Path.Direction.CW);
	}
}
