/*
 * Keeps bitmaps in memory for Volley's ImageLoader, keyed by the string Volley passes in.
 */
package com.obderia.db;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley ImageLoader 的内存图片缓存 (LruCache, 按字节计算, 最多用可用内存的 1/8)
 */
public class BitmapCache implements ImageCache {

	private LruCache<String, Bitmap> mCache;

	public BitmapCache() {
		// The limit and sizeOf both count bytes. For example, a 64 MB heap gives an 8 MB cache,
		// and a 100x100 ARGB_8888 bitmap costs 400 x 100 = 40000.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
