/*
 * Zooms and pans an ImageView's picture by rewriting its image matrix: a fitted base matrix
 * followed by a user matrix that only ever gets uniform scales and translations. Pinch, drag,
 * double tap and the zoom animation all change the user matrix and then call
 * checkAndDisplayMatrix. That call pulls the picture back into place, records which horizontal
 * edges show and pushes the combined matrix to the view. A layout size change or setScaleType
 * rebuilds the base matrix and drops the zoom.
 */
package com.obderia.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable through its image Matrix: pinch to zoom (1x to 3x), double tap to
 * zoom in and back out, drag to move a zoomed picture. A drag that reaches the picture's edge is
 * handed to the parent (the pager). A single tap on the picture goes to the OnPhotoTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Zoom bounds and the double-tap target are factors of the user matrix over the fitted
	 * picture; ZOOM_DURATION is in milliseconds.
	 */
	static final float MIN_SCALE = 1.0f;
	static final float MID_SCALE = 1.75f;
	static final float MAX_SCALE = 3.0f;
	static final int ZOOM_DURATION = 200;

	/**
	 * These record which horizontal edges of the picture are inside the view after the last check,
	 * and onScroll reads them to decide when the parent may take the drag.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];
	private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
	private OnPhotoTapListener mPhotoTapListener;
	private int mEdgeX = EDGE_BOTH;
	private int mViewWidth, mViewHeight;

	/**
	 * Takes over the view's touch listener. If the view has no size yet, update leaves the base
	 * matrix as identity and the real fit comes later from onGlobalLayout.
	 */
	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				// Removing before adding keeps a single registration after the view is reattached.
				v.getViewTreeObserver().removeGlobalOnLayoutListener(PhotoViewAttacher.this);
				v.getViewTreeObserver().addOnGlobalLayoutListener(PhotoViewAttacher.this);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(PhotoViewAttacher.this);
			}
		});
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), mScaleListener);
		mGestureDetector = new GestureDetector(imageView.getContext(), mGestureListener);
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/** How the unzoomed picture sits in the view (MATRIX is ignored: the matrix is ours). */
	public void setScaleType(ImageView.ScaleType scaleType) {
		// MATRIX is refused because the image matrix belongs to this class; an unchanged type
		// skips the rebuild, so the current zoom is kept.
		if (scaleType != ImageView.ScaleType.MATRIX && scaleType != mScaleType) {
			mScaleType = scaleType;
			update();
		}
	}

	/** Recomputes the fitted matrix for the current drawable and drops any zoom. */
	public void update() {
		updateBaseMatrix(mImageView.getDrawable());
		resetMatrix();
	}

	/** Back to the unzoomed picture. */
	public void resetMatrix() {
		mSuppMatrix.reset();
		checkAndDisplayMatrix();
	}

	/**
	 * Because mSuppMatrix holds only uniform scales and translations, MSCALE_X is the zoom over
	 * the fitted picture: 1 unzoomed, 3 at the limit.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private int viewWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int viewHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}

	private void updateBaseMatrix(Drawable d) {
		mBaseMatrix.reset();
		// With no drawable, no view size yet or no intrinsic size, the base matrix stays identity.
		if (d == null) {
			return;
		}
		float vw = viewWidth(), vh = viewHeight();
		int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		if (vw <= 0 || vh <= 0 || dw <= 0 || dh <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, dw, dh);
		RectF dst = new RectF(0, 0, vw, vh);
		switch (mScaleType) {
		// Covers the view and centres the overflow. Example: view 1080x1920 and picture 1000x1000
		// give s = max(1.08, 1.92) = 1.92, a 1920x1920 picture shifted by (1080 - 1920) / 2 = -420
		// horizontally.
		case CENTER_CROP:
			float s = Math.max(vw / dw, vh / dh);
			mBaseMatrix.postScale(s, s);
			mBaseMatrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
			break;
		case FIT_START:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
			break;
		case FIT_END:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
			break;
		case FIT_XY:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
			break;
		default:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			break;
		}
	}

	/**
	 * postConcat applies the user matrix after the base, so pinch focus and drag distances are in
	 * view pixels; the same Matrix instance comes back on every call.
	 */
	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/** The picture's rectangle on screen, or null without a picture. */
	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/** Keeps the picture centred when smaller than the view and without gaps when larger. */
	private void checkAndDisplayMatrix() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			float vw = viewWidth(), vh = viewHeight();
			float dx = 0, dy = 0;
			// A picture no taller than the view is centred; a taller one only moves when a gap
			// shows. Example: view height 1000 and picture height 600 at top 50 give dy = (1000 -
			// 600) / 2 - 50 = 150.
			if (rect.height() <= vh) {
				dy = (vh - rect.height()) / 2f - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < vh) {
				dy = vh - rect.bottom;
			}
			// The same rules apply horizontally, and the branch taken also sets mEdgeX.
			if (rect.width() <= vw) {
				dx = (vw - rect.width()) / 2f - rect.left;
				mEdgeX = EDGE_BOTH;
			} else if (rect.left >= 0) {
				dx = -rect.left;
				mEdgeX = EDGE_LEFT;
			} else if (rect.right <= vw) {
				dx = vw - rect.right;
				mEdgeX = EDGE_RIGHT;
			} else {
				mEdgeX = EDGE_NONE;
			}
			mSuppMatrix.postTranslate(dx, dy);
		}
		mImageView.setImageMatrix(getDrawMatrix());
	}

	@Override
	public void onGlobalLayout() {
		int w = mImageView.getWidth(), h = mImageView.getHeight();
		// Layout callbacks come on every layout pass, so only a new raw width or height rebuilds
		// the fit and resets the zoom.
		if (w != mViewWidth || h != mViewHeight) {
			mViewWidth = w;
			mViewHeight = h;
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (mImageView.getDrawable() == null) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// the picture gets the gesture first; a drag at the edge gives it back to the parent
			setParentIntercept(false);
		}
		// Both detectors see every event, and onScroll checks isInProgress so that a pinch does
		// not also pan; returning true keeps the rest of the gesture coming here.
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return true;
	}

	private void setParentIntercept(boolean allow) {
		ViewParent parent = mImageView.getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(!allow);
		}
	}

	private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = getScale();
			float factor = detector.getScaleFactor();
			// Clamps the step so the zoom lands exactly on a bound. Example: scale 2.8 with factor
			// 1.2 would give 3.36, so the factor becomes 3 / 2.8 ≈ 1.071 and the zoom ends at 3.
			if (scale * factor > MAX_SCALE) {
				factor = MAX_SCALE / scale;
			} else if (scale * factor < MIN_SCALE) {
				factor = MIN_SCALE / scale;
			}
			mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			checkAndDisplayMatrix();
			return true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mScaleDetector.isInProgress()) {
				return false;
			}
			// GestureDetector reports the previous position minus the current one, so the
			// distances are negated to follow the finger.
			mSuppMatrix.postTranslate(-distanceX, -distanceY);
			checkAndDisplayMatrix();
			// The drag goes to the parent when the picture fits the width, when the finger moves
			// right (distanceX at most -1) with the left edge showing, or when it moves left with
			// the right edge showing.
			if (mEdgeX == EDGE_BOTH || (mEdgeX == EDGE_LEFT && distanceX <= -1f)
					|| (mEdgeX == EDGE_RIGHT && distanceX >= 1f)) {
				setParentIntercept(true);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Below MID_SCALE the tap zooms in to it; at or above, including after a pinch to 3,
			// it returns to 1.
			float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
			animateZoom(target, e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			RectF rect = getDisplayRect();
			if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
				// Example: with rect left 100 and width 800, a tap at x 500 gives (500 - 100) /
				// 800 = 0.5.
				float x = (e.getX() - rect.left) / rect.width();
				float y = (e.getY() - rect.top) / rect.height();
				mPhotoTapListener.onPhotoTap(mImageView, x, y);
				return true;
			}
			return false;
		}
	};

	private void animateZoom(final float target, final float focusX, final float focusY) {
		final float from = getScale();
		final long start = SystemClock.uptimeMillis();
		Runnable step = new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) ZOOM_DURATION);
				float scale = from + (target - from) * mInterpolator.getInterpolation(t);
				// postScale multiplies, so the step is the wanted zoom over the current one.
				// Example: going from 1 to 1.75 at interpolation 0.5 wants 1.375, and with the
				// current zoom at 1.2 the step is about 1.146.
				float delta = scale / getScale();
				mSuppMatrix.postScale(delta, delta, focusX, focusY);
				checkAndDisplayMatrix();
				if (t < 1f) {
					postOnAnimation(this);
				}
			}
		};
		postOnAnimation(step);
	}

	private void postOnAnimation(Runnable r) {
		// Before API 16 the step is posted 16 ms later, about one frame at 60 frames per second.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			SDK16.postOnAnimation(mImageView, r);
		} else {
			mImageView.postDelayed(r, 16);
		}
	}

	/** A single tap on the picture; x and y are fractions (0..1) of the picture's width and height. */
	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}
}
