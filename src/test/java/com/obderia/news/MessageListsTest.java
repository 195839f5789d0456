/*
 * Drives two message screens under Robolectric against the stub server that AppRun.server() brings
 * up: the NEWS tab's MsgFragment, whose notice page lists what the server holds, and MessageTab,
 * whose IM and system pages list rows kept in shared preferences. Each test seeds data first,
 * opens the screen, and builds rows through the list's adapter. It then clicks parts of a row and
 * checks the activity started and the notices left on the server.
 */
package com.obderia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obderia.bars.AppRun;
import com.obderia.bars.R;
import com.obderia.my.AddressBook;

import im.activity.BarChatActivity;
import im.service.IMChatService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message lists of the NEWS tab and of the older MessageTab. */
@RunWith(RobolectricTestRunner.class)
public class MessageListsTest {
	private Application app;

	@Before
	public void setUp() {
		// Called first so that the stub server is running before the test touches the app; the
		// returned server is dropped here.
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Calls GetOwnMsgs for phone's uid with the given state and returns the news list; the first
	 * test reads state 0 after opening a notice and state 2 after deleting it.
	 */
	private List<?> notices(String phone, String state) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", AppRun.server().uidOf(phone));
		p.put("state", state);
		return (List<?>) AppRun.server().call("GetOwnMsgs", p).get("news");
	}

	@Test
	public void aServerNoticeShowsInMyMsgFragmentOpensItsScreenAndIsDeleted() throws Exception {
		String a = "13000010201", b = "13000010202";
		AppRun.register(a, "msgA1");
		AppRun.register(b, "msgB1");
		AppRun.signIn(a, "msgA1");
		// B follows A: the server keeps a notice of type 5 (address book) for A
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", AppRun.server().uidOf(b));
		p.put("touid", AppRun.server().useridOf(a));
		p.put("IsBlack", "0");
		// The follow goes straight to the server, so the only way the app learns of it is the
		// notice the list loads.
		AppRun.server().call("attention", p);

		NewsTab news = (NewsTab) AppRun.open(new Intent(app, NewsTab.class));
		MsgFragment msgs = (MsgFragment) news.getCurrentActivity();
		// mf_rb03 switches MsgFragment to the page held in mmf; the settle lets that page's server
		// request finish before its list is read.
		msgs.findViewById(R.id.mf_rb03).performClick();
		AppRun.settle(800);
		View page = msgs.mmf.getView();
		ListView list = (ListView) page.findViewById(R.id.message_lv);
		assertEquals(1, list.getAdapter().getCount());
		// getView with a null convertView builds a new row, so the clicks below reach the
		// listeners that the adapter sets on this row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("系统提示", text(row, R.id.ia_tv_nickName));
		assertEquals("用户" + AppRun.server().useridOf(b) + "关注了你", text(row, R.id.ia_tv_remark));
		assertTrue(text(row, R.id.ia_tv_time1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		row.findViewById(R.id.iab_ll_content).performClick();
		AppRun.settle(500);
		assertEquals(AddressBook.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, notices(a, "0").size());

		row.findViewById(R.id.iab_ll_delete).performClick();
		AppRun.settle(800);
		assertEquals(0, notices(a, "2").size());
		assertEquals(0, list.getAdapter().getCount());
		// Once the last row is deleted, the page shows mi_ll_no_new in place of the list.
		assertEquals(View.VISIBLE, page.findViewById(R.id.mi_ll_no_new).getVisibility());
	}

	@Test
	public void theOlderMessageTabListsKeptConversationsAndPushedNotices() throws Exception {
		AppRun.signIn("13000010211", "msgA1");
		// The nickname B and the user id 7 saved here come back as the row's nickname text and as
		// the chat intent's userId extra.
		IMChatService.saveRow(app, "13000010212", "在吗", "0", "B", null, "7", false);
		// a deleted conversation keeps an empty row
		app.getSharedPreferences("messageim", Context.MODE_PRIVATE).edit().putString("13000010213", "").commit();
		// a notice as the push service keeps it: "type*text"
		app.getSharedPreferences("messagesysem", Context.MODE_PRIVATE).edit().putString("m1", "5*有人关注了你").commit();

		MessageTab tab = (MessageTab) AppRun.open(new Intent(app, MessageTab.class));
		MessageIM im = (MessageIM) tab.getCurrentActivity();
		ListView list = (ListView) im.findViewById(R.id.message_lv);
		// Only one row shows, so the conversation stored as an empty string is left out of the
		// list.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("B", text(row, R.id.ia_tv_nickName));
		assertEquals("在吗", text(row, R.id.ia_tv_remark));
		// delete opens nothing; the content opens the chat
		row.findViewById(R.id.iab_ll_delete).performClick();
		// getNextStartedActivity pops the queue, so null here shows that the delete click started
		// nothing and that the next pop is the chat alone.
		assertNull(shadowOf(app).getNextStartedActivity());
		row.findViewById(R.id.msg_rl_content).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(BarChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat's to extra is the saved phone joined to the bars.local chat domain.
		assertEquals("13000010212@bars.local", chat.getStringExtra("to"));
		assertEquals("7", chat.getStringExtra("userId"));

		// ft_rb3 switches the tab to MessageSysem, which lists the messagesysem entries.
		tab.findViewById(R.id.ft_rb3).performClick();
		AppRun.settle(300);
		MessageSysem sys = (MessageSysem) tab.getCurrentActivity();
		list = (ListView) sys.findViewById(R.id.message_lv);
		assertEquals(1, list.getAdapter().getCount());
		row = list.getAdapter().getView(0, null, list);
		// Only the text after the * shows as the remark, and the 5 before it sends the content
		// click to AddressBook, as type 5 did for the server notice.
		assertEquals("有人关注了你", text(row, R.id.ia_tv_remark));
		row.findViewById(R.id.iab_ll_delete).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		row.findViewById(R.id.iab_ll_content).performClick();
		assertEquals(AddressBook.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
