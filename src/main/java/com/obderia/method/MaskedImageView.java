/*
 * Clips an ImageView's drawing to a subclass shape. onDraw draws the picture into an offscreen
 * layer, asks addShape for the shape, and erases the rest before the layer is merged back.
 */
package com.obderia.method;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of the ImageViews with a shape (RoundAngleImageView, RoundImageView): the picture is drawn
 * as usual and everything outside the shape the subclass adds to the mask is cleared.
 */
public abstract class MaskedImageView extends ImageView {

	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mMask = new Path();
	private final RectF mBounds = new RectF();

	public MaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// DST_OUT removes whatever the paint covers, and INVERSE_WINDING makes the path cover
		// everything outside the shape, so only the shape's interior survives.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		mMask.setFillType(Path.FillType.INVERSE_WINDING);
	}

	/** Adds the shape that stays, for a view of w by h (bounds), to the mask. */
	protected abstract void addShape(Path mask, RectF bounds, int w, int h);

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		mBounds.set(0, 0, w, h);
		// The separate layer keeps the erasing to this view's own pixels instead of the background
		// beneath it.
		int saved = canvas.saveLayer(mBounds, null);
		super.onDraw(canvas);
		mMask.reset();
		addShape(mMask, mBounds, w, h);
		canvas.drawPath(mMask, mMaskPaint);
		canvas.restoreToCount(saved);
	}
}
