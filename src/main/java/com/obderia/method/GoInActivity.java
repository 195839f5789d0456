/*
 * Starts the chat screen for one peer, passing everything it needs as intent extras.
 */
package com.obderia.method;

import android.app.Activity;
import android.content.Intent;

import com.obderia.bars.R;

import im.activity.BarChatActivity;

/**
 * 打开聊天界面
 */
public class GoInActivity {

	/**
	 * Opens BarChatActivity with the peer's chat address (userName@xmpp_service_name), userName,
	 * Nickname and the purchase record id as "recordId".
	 */
	public static void goinChat(Activity activity, String userName, String recordId, String Nickname) {
		// The address is built from the app's string resource; for example, userName "u1" with
		// service name "s" gives "u1@s".
		String to = userName + "@" + activity.getString(R.string.xmpp_service_name);
		Intent chat = new Intent(activity, BarChatActivity.class);
		chat.putExtra("to", to);
		chat.putExtra("userName", userName);
		chat.putExtra("Nickname", Nickname);
		chat.putExtra("recordId", recordId);
		activity.startActivity(chat);
	}
}
