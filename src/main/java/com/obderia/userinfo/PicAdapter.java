/*
 * Adds nothing of its own: the constructor passes the context and the picture array straight to
 * FriendPicAdapter.
 */
package com.obderia.userinfo;

import android.content.Context;

import com.obderia.found.FriendPicAdapter;

/**
 * The user's photos (full URLs): the picture grid of FriendPicAdapter, a tap opens the photos
 * full screen.
 */
public class PicAdapter extends FriendPicAdapter {

	public PicAdapter(Context context, String[] titles) {
		super(context, titles);
	}
}
