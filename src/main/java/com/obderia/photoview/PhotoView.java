/*
 * Image view whose zoom and pan are handled by a PhotoViewAttacher. It fixes the view in matrix
 * scale mode and forwards the scale type, tap listener and reset to the attacher.
 */
package com.obderia.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.obderia.method.OfenMethod;

/**
 * ImageView that can be zoomed and moved (see PhotoViewAttacher); the scale type set on it says
 * how the unzoomed picture is fitted.
 */
public class PhotoView extends ImageView {

	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		super(context);
		// super is called because the overridden setScaleType would reach mAttacher, which is
		// still null at this point.
		super.setScaleType(ScaleType.MATRIX);
		mAttacher = new PhotoViewAttacher(this);
	}

	/** Loads the picture at url into this view. */
	public void loadImage(Context context, String url) {
		OfenMethod.loadImage(context, url, this);
	}

	/** Drops the zoom: the picture is shown unzoomed again. */
	public void clearZoom() {
		mAttacher.resetMatrix();
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mAttacher.setOnPhotoTapListener(listener);
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// The requested type goes to the attacher instead of the view, whose own type stays the
		// one set in the constructor.
		mAttacher.setScaleType(scaleType);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// mAttacher is null until the constructor has created it; after that, update is told about
		// each new picture.
		if (mAttacher != null) {
			mAttacher.update();
		}
	}
}
