package im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obderia.bars.AppRun;
import com.obderia.bars.BuyTime;
import com.obderia.bars.FragmentYp;
import com.obderia.bars.MainActivity;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AccountTopUp;
import com.obderia.news.MsgFragment;
import com.obderia.news.NewsTab;
import com.obderia.userinfo.UserInformation;

import im.manager.XmppConnectionManager;
import im.service.IMChatService;
import im.view.DialogContinueTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Chat between two users over prosody, through the app's own chat code. */
@RunWith(RobolectricTestRunner.class)
public class BarChatActivityTest {
	/**
	 * The Robolectric application; its shadow records the activities and services the app starts,
	 * which the tests drain and inspect.
	 */
	private Application app;
	/**
	 * Set only by runChatService, from the first IMChatService intent it finds; tearDown destroys
	 * it only when set.
	 */
	private ServiceController<IMChatService> chatService;
	/**
	 * The second user's plain Smack connection, opened only in the first test; null in the others,
	 * hence the check in tearDown.
	 */
	private XMPPConnection peer;

	@Before
	public void setUp() {
		// Both are reached before any sign-in; later, AppRun.server() is also used to read user
		// ids, uids and coin balances.
		AppRun.server();
		AppRun.prosody();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (chatService != null) {
			chatService.destroy();
		}
		// Called unconditionally, so every test ends with the app's chat connection closed,
		// whether or not that test logged in.
		XmppConnectionManager.getInstance().disconnect();
		if (peer != null) {
			peer.disconnect();
		}
		// These statics outlive a test in the same JVM, so the chat-login flag and the stored uid
		// are put back to their starting values before the next test.
		BasicString.glIMLogin = false;
		EasyToolForMap.Uid = "";
	}

	/** Signs a user in and opens the home screen, which logs in to prosody (registering first if need be). */
	private MainActivity home(String phone, String pwd) throws Exception {
		AppRun.signIn(phone, pwd);
		// Cleared before the screen opens so the wait below sees this user's login and not one
		// left by an earlier call, as when B signs in before A in the first test.
		BasicString.glIMLogin = false;
		MainActivity main = (MainActivity) AppRun.open(new Intent(app, MainActivity.class));
		// At most 60 rounds of AppRun.settle(100), a wait of about 6 seconds, ending as soon as
		// the flag turns true.
		for (int i = 0; i < 60 && !BasicString.glIMLogin; i++) {
			AppRun.settle(100);
		}
		// The phone number in the message tells which user's chat login did not finish.
		assertTrue("chat login of " + phone, BasicString.glIMLogin);
		// The flag alone is not enough: the shared connection must also report itself
		// authenticated.
		assertTrue(XmppConnectionManager.getInstance().getConnection().isAuthenticated());
		// The empty loop drains every activity the home screen started, so later checks of started
		// activities see only what the test itself triggers.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		return main;
	}

	/** Runs the chat service the home screen started (Robolectric runs no started service itself). */
	private void runChatService() {
		// Each getNextStartedService call consumes one recorded intent, so the loop empties the
		// list and a later call sees only services started after it.
		for (Intent s = shadowOf(app).getNextStartedService(); s != null; s = shadowOf(app).getNextStartedService()) {
			// Only the first IMChatService intent is built; later ones are drained and dropped,
			// leaving one service for tearDown to destroy.
			if (IMChatService.class.getName().equals(s.getComponent().getClassName()) && chatService == null) {
				// create() and then startCommand with flags 0 and start id 1, the service's first
				// start.
				chatService = Robolectric.buildService(IMChatService.class, s).create().startCommand(0, 1);
			}
		}
		assertNotNull("the home screen starts IMChatService", chatService);
	}

	/**
	 * Builds the row at that position from the adapter with no view to recycle and reads one of
	 * its TextViews, so it does not depend on the ListView having laid out its children.
	 */
	private static String text(ListView lv, int position, int id) {
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void twoUsersChatFromAProfileAndTheConversationListKeepsIt() throws Exception {
		String a = "13000010101", b = "13000010102";
		AppRun.register(a, "chatA1");
		AppRun.register(b, "chatB1");
		// B's phone: the app registers B on prosody and signs in; then A signs in on this one
		home(b, "chatB1");
		// From here on the app's chat connection is A's; the plain client below logs in as B.
		MainActivity main = home(a, "chatA1");
		runChatService();
		// B goes on with a plain XMPP client
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", 5222, "bars.local");
		// With SASL off, Smack's login below uses the older non-SASL authentication, with B's
		// phone and password.
		cfg.setSASLAuthenticationEnabled(false);
		peer = new XMPPConnection(cfg);
		peer.connect();
		// Smack's listener thread adds messages for B here; poll with a timeout lets the test
		// thread wait for one.
		final BlockingQueue<Message> toB = new LinkedBlockingQueue<Message>();
		// Added before login, so a message arriving right after login is not missed; the filter
		// passes only chat messages, which keeps the cast to Message valid.
		peer.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet p) {
				toB.add((Message) p);
			}
		}, new MessageTypeFilter(Message.Type.chat));
		// The resource phoneB names this session of B; the sender check below strips such
		// resources.
		peer.login(b, "chatB1", "phoneB");

		// A opens B's profile and taps free chat
		Intent profile = new Intent(app, UserInformation.class);
		// The profile is opened by the server's user id, not by the phone.
		profile.putExtra("USER_ID", AppRun.server().useridOf(b));
		Activity info = AppRun.open(profile);
		AppRun.settle(500);
		info.findViewById(R.id.ui_ll_free_chat).performClick();
		Activity chat = AppRun.next();
		assertEquals(BarChatActivity.class, chat.getClass());
		// With no nickname, the title is 用户 followed by the user id; for user id 42 it would read
		// 用户42.
		assertEquals("用户" + AppRun.server().useridOf(b),
				((TextView) chat.findViewById(R.id.to_chat_name)).getText().toString());
		((EditText) chat.findViewById(R.id.chat_et_message)).setText("你好，B");
		chat.findViewById(R.id.chat_bt_send).performClick();
		// Waits up to 5 seconds for the text to reach B through the chat server; a null here fails
		// the next check.
		Message got = toB.poll(5, TimeUnit.SECONDS);
		assertNotNull("B receives A's text", got);
		assertEquals("你好，B", got.getBody());
		assertEquals(a + "@bars.local", got.getFrom().split("/")[0]);
		// The app attaches A's server user id to the message as the userId property.
		assertEquals(AppRun.server().useridOf(a), got.getProperty("userId"));

		// B answers; A's open chat shows it below A's own text
		peer.getChatManager().createChat(a + "@bars.local", null).sendMessage("你好，A");
		ListView lv = (ListView) chat.findViewById(R.id.chat_listview);
		// Up to 50 rounds of 100 ms, ending once the list holds A's text and B's answer.
		for (int i = 0; i < 50 && lv.getAdapter().getCount() < 2; i++) {
			AppRun.settle(100);
		}
		assertEquals(2, lv.getAdapter().getCount());
		// Rows follow arrival order: A's sent text first, B's answer second.
		assertEquals("你好，B", text(lv, 0, R.id.tv_chatcontent));
		assertEquals("你好，A", text(lv, 1, R.id.tv_chatcontent));
		chat.finish();

		// the NEWS tab lists the conversation with B's answer; a tap reopens it
		main.getTabHost().setCurrentTabByTag("news");
		AppRun.settle(300);
		// The NEWS tab hosts NewsTab, whose current child is MsgFragment; both casts fail if that
		// nesting changes.
		MsgFragment msgs = (MsgFragment) ((NewsTab) main.getCurrentActivity()).getCurrentActivity();
		ListView list = (ListView) msgs.findViewById(R.id.message_lv);
		// One conversation, with B, since no one else wrote to A.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("用户" + AppRun.server().useridOf(b),
				((TextView) row.findViewById(R.id.ia_tv_nickName)).getText().toString());
		// The remark shows the latest message, B's answer, not A's first text.
		assertEquals("你好，A", ((TextView) row.findViewById(R.id.ia_tv_remark)).getText().toString());
		row.findViewById(R.id.msg_rl_content).performClick();
		Activity again = AppRun.next();
		ListView kept = (ListView) again.findViewById(R.id.chat_listview);
		// The reopened chat holds one row, the last message kept for B, not the two rows it showed
		// before it closed.
		assertEquals(1, kept.getAdapter().getCount());
		assertEquals("你好，A", text(kept, 0, R.id.tv_chatcontent));

		// deleting the conversation empties its row and the list
		row.findViewById(R.id.iab_ll_delete).performClick();
		// The stored value under B's phone in messageim is set to an empty string; a removed key
		// would give the null default and fail this check.
		assertEquals("", app.getSharedPreferences("messageim", Context.MODE_PRIVATE).getString(b, null));
		assertEquals(0, list.getAdapter().getCount());
		// With no conversation left, the no-new-messages view shows.
		assertEquals(View.VISIBLE, msgs.findViewById(R.id.mi_ll_no_new).getVisibility());
	}

	@Test
	public void theListPageLogsInToChatWhenTheCardsCouldNot() throws Exception {
		String a = "13000010302";
		AppRun.register(a, "chatL1");
		AppRun.signIn(a, "chatL1");
		// the chat server can't be reached while the cards page logs in
		SharedPreferences eim = app.getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);
		// Port 1 overrides the chat port for the cards page's login; commit() writes it at once,
		// before the page opens.
		eim.edit().putInt("xmpp_port", 1).commit();
		// Cleared so a login left by another test cannot pass the check below.
		BasicString.glIMLogin = false;
		FragmentYp yp = (FragmentYp) AppRun.open(new Intent(app, FragmentYp.class));
		AppRun.settle(1000);
		// The failed login shows the server-unavailable toast and leaves the flag false.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.message_server_unavailable)));
		assertFalse(BasicString.glIMLogin);
		// back again when the user turns to the list page, which logs in (registering first)
		eim.edit().remove("xmpp_port").commit();
		// Tapped after the override is gone, so the list page's login uses the default port again.
		yp.findViewById(R.id.fy_ll_switch).performClick();
		for (int i = 0; i < 60 && !BasicString.glIMLogin; i++) {
			AppRun.settle(100);
		}
		assertTrue(BasicString.glIMLogin);
		assertTrue(XmppConnectionManager.getInstance().getConnection().isAuthenticated());
		// The list page's login must start IMChatService as the home screen does.
		runChatService();
	}

	/**
	 * Opens the chat directly, with no sign-in, and feeds it the broadcasts IMChatService would
	 * send.
	 */
	@Test
	public void onlyThisPeersMessagesShow() throws Exception {
		String b = "13000010012";
		Intent intent = new Intent(app, BarChatActivity.class);
		// to is the peer's JID; userName is the phone the test expects the chat to match against
		// each broadcast's phone extra.
		intent.putExtra("to", b + "@bars.local");
		intent.putExtra("userName", b);
		Activity chat = AppRun.open(intent);
		// nothing saved and no nickname handed over: the title is the phone
		assertEquals(b, ((TextView) chat.findViewById(R.id.to_chat_name)).getText().toString());
		ListView lv = (ListView) chat.findViewById(R.id.chat_listview);

		// what IMChatService announces shows only in the chat with that peer
		for (String phone : new String[] { "13000010013", b }) {
			// First a broadcast from another phone, 13000010013, then one from b; only b's may
			// reach the list.
			Intent news = new Intent(IMChatService.ACTION_NEW_MESSAGE);
			// setPackage limits delivery to this app's own package.
			news.setPackage(app.getPackageName());
			news.putExtra("phone", phone);
			news.putExtra("strContent", "from " + phone);
			news.putExtra("strTime", "0");
			app.sendBroadcast(news);
		}
		// Settles so both queued broadcasts are delivered before the list is read.
		AppRun.settle(100);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("from " + b, text(lv, 0, R.id.tv_chatcontent));
	}

	@Test
	public void chatTimeIsBoughtOnlyWhenTheCoinsCoverIt() throws Exception {
		String a = "13000010021", b = "13000010022";
		AppRun.register(a, "chatA1");
		AppRun.register(b, "chatB1");
		AppRun.signIn(a, "chatA1");
		EasyToolForMap.Uid = AppRun.server().uidOf(a); // as StartPage keeps it
		String ida = AppRun.server().useridOf(a), idb = AppRun.server().useridOf(b);
		// BuyTime gets the peer's JID, server user id, nickname and phone.
		Intent intent = new Intent(app, BuyTime.class);
		intent.putExtra("to", b + "@bars.local");
		intent.putExtra("userId", idb);
		intent.putExtra("Nickname", "B");
		intent.putExtra("userName", b);
		Activity buy = AppRun.open(intent);
		buy.findViewById(R.id.bt_bt_sure).performClick();
		// Confirming before picking a duration only warns and buys nothing.
		assertEquals("您还未选择要购买的时间", ShadowToast.getTextOfLatestToast());
		// 20 minutes cost 20 coins: none yet
		buy.findViewById(R.id.bt_rl_twenty).performClick();
		AppRun.settle(500);
		// With 0 coins the 20-minute purchase fails with a toast and starts no chat.
		assertEquals("购买时间失败！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Exactly the price: 20 coins for 20 minutes, leaving 0 after the purchase, as checked
		// below.
		AppRun.server().addGem(ida, 20);
		buy.findViewById(R.id.bt_rl_twenty).performClick();
		AppRun.settle(500);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(BarChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b + "@bars.local", chat.getStringExtra("to"));
		// The chat is handed a non-empty recordId for the purchase.
		assertTrue(chat.getStringExtra("recordId").length() > 0);
		// The three-argument assertEquals compares as doubles with no tolerance: 20 - 20 = 0.
		assertEquals(0, AppRun.server().gem(ida), 0);

		// more time (OpenTalk): short of coins it sends to the top-up, else it is bought
		final List<String> chosen = new ArrayList<String>();
		// Built on the BuyTime screen with A's uid and B's user id.
		DialogContinueTime dialog = new DialogContinueTime(buy, AppRun.server().uidOf(a), idb,
				android.R.style.Theme_Dialog);
		// Records each choice the dialog reports, to check how often, and when, it reports.
		dialog.setIListen(new DialogContinueTime.IDialogContinuexTimeListen() {
			@Override
			public void getChoose(String choose) {
				chosen.add(choose);
			}
		});
		dialog.show();
		// With the balance back at 0, confirming sends A to AccountTopUp instead of buying.
		dialog.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		AppRun.settle(500);
		assertEquals("当前Y币不足，先进入充值界面充值", ShadowToast.getTextOfLatestToast());
		assertEquals(AccountTopUp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Another 20 coins cover the extra time on the second try.
		AppRun.server().addGem(ida, 20);
		dialog.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		AppRun.settle(500);
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		// One choice, 1, reported only by the successful try; the short-of-coins try reported
		// nothing.
		assertEquals("[1]", chosen.toString());
		// The extra time cost all 20 coins again.
		assertEquals(0, AppRun.server().gem(ida), 0);
	}
}
