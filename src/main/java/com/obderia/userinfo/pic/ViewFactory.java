/*
 * Builds one banner page view from a picture address; the view is returned at once and the shared
 * loader fills in the picture afterwards.
 */
package com.obderia.userinfo.pic;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obderia.bars.R;

/**
 * Makes the page views of a CycleViewPager banner.
 */
public class ViewFactory {

	/**
	 * An ImageView (layout view_banner) showing the picture at url, loaded by Universal Image
	 * Loader; the calling screen has initialised the ImageLoader.
	 */
	public static ImageView getImageView(Context context, String url) {
		// No parent is given, so the root's layout attributes are dropped and the pager's own
		// params apply.
		ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(
				R.layout.view_banner, null);
		ImageLoader.getInstance().displayImage(url, imageView);
		return imageView;
	}
}
