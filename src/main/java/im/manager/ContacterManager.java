/*
 * init's body is empty, so any number of calls, even with null, change nothing.
 */
package im.manager;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 联系人管理: the login screens call init with the logged-in connection; nothing in the app reads
 * the roster, so init keeps nothing.
 */
public class ContacterManager {

	public static void init(XMPPConnection connection) {
	}
}
