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
 * ImageView with rounded corners: the corners outside a rounded rectangle of the view's size are
 * cleared after the picture is drawn.
 */
public class RoundAngleImageView extends ImageView {

	/** corner radius in dp */
	private static final float RADIUS_DP = 8;

	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mMask = new Path();
	private final RectF mBounds = new RectF();
	private float mRadius;

	public RoundAngleImageView(Context context) {
		super(context);
		init(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRadius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		mMask.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		mBounds.set(0, 0, w, h);
		int saved = canvas.saveLayer(mBounds, null);
		super.onDraw(canvas);
		mMask.reset();
		mMask.addRoundRect(mBounds, mRadius, mRadius, Path.Direction.CW);
		canvas.drawPath(mMask, mMaskPaint);
		canvas.restoreToCount(saved);
	}
}
