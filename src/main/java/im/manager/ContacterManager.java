package im.manager;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 联系人管理: the roster of the logged-in account, read when the login screens call init.
 */
public class ContacterManager {

	/** Roster entries by bare JID. */
	public static Map<String, RosterEntry> contacters = new HashMap<String, RosterEntry>();

	public static void init(XMPPConnection connection) {
		Map<String, RosterEntry> entries = new HashMap<String, RosterEntry>();
		for (RosterEntry entry : connection.getRoster().getEntries()) {
			entries.put(entry.getUser(), entry);
		}
		contacters = entries;
	}
}
