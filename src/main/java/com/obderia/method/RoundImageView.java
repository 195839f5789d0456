/*
 * Supplies MaskedImageView with a circular mask so that the image shows as a circle.
 */
package com.obderia.method;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageView drawn as a circle (head pictures): the picture is drawn as usual and everything outside
 * the largest centred circle is cleared.
 */
public class RoundImageView extends MaskedImageView {

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The circle is centred and its radius is half the shorter side. A 200×120 view gets a circle
	 * of radius 60 at (100, 60), and the two ends of the longer side are cut off.
	 */
	@Override
	protected void addShape(Path mask, RectF bounds, int w, int h) {
		mask.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}
}
