/*
 * Only passes the context and the picture array to FriendPicAdapter's constructor; all behaviour
 * comes from that class.
 */
package com.obderia.userinfo;

import android.content.Context;

import com.obderia.found.FriendPicAdapter;

/**
 * Pictures (full URLs) of the newest private talk on the profile pages: the picture grid of
 * FriendPicAdapter, a tap opens them full screen.
 */
public class SayAdapter extends FriendPicAdapter {

	public SayAdapter(Context context, String[] titles) {
		super(context, titles);
	}
}
