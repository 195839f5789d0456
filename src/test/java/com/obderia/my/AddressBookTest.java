/*
 * Exercises the friend lists, fans, people met through an order and follows, both in AddressBook
 * under My and in FriendFragment under News. Each test builds its social graph directly on the
 * server through AppRun.call, with follow for a follow and meet for a booked skill, then signs in
 * and reads rows through the list adapters. Rows are compared as sort letter plus nickname, so
 * ordering and grouping by first letter show in one string, and profile opens are checked through
 * the intents Robolectric records. The side bar is driven by synthetic touches at a letter's
 * height, and private fragments and load methods are reached by reflection.
 */
package com.obderia.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.AppRun;
import com.obderia.bars.MyBaseInform;
import com.obderia.bars.R;
import com.obderia.news.FriendFragment;
import com.obderia.sort.SortModel;
import com.obderia.userinfo.UserInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Friends, the address book, follow lists and adding friends. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
	private Application app;

	@Before
	public void setUp() {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	private static String user(String phone, String nickname) {
		// The nickname is set right after registering, because the lists sort and show users by
		// it; the uid is returned for server calls.
		String uid = AppRun.register(phone, "secret1");
		AppRun.call("SaveUserInfo", "uid", uid, "NickName", nickname);
		return uid;
	}

	private static String id(String uid) {
		// Profile intents carry this userid, not the uid, so opened() is compared against it.
		return String.valueOf(((Map<?, ?>) AppRun.call("GetUserDetail", "uid", uid).get("userinfo")).get("userid"));
	}

	private static void follow(String uid, String touid) {
		AppRun.call("attention", "uid", uid, "touid", touid, "IsBlack", "0");
	}

	/** uid books a skill of other's: they have met through an order. */
	private static void meet(String uid, String other) {
		// The other user publishes a skill priced 10, and uid is given exactly the 10 gems to book
		// it.
		Object skill = AppRun.call("PublishSkills", "uid", other, "Skills", "唱歌", "payMoney", "10", "PayType", "0").get("recordid");
		AppRun.server().addGem(uid, 10);
		AppRun.call("CbSkills", "uid", uid, "Recordid", String.valueOf(skill), "StartTime", "2030-01-01 10:00", "EndTime",
				"2030-01-01 12:00");
	}

	private static View view(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.friend_pull_to_refresh_listview)).getRefreshableView();
	}

	/** The rows' nicknames in list order. */
	private static List<String> names(ListView lv) {
		// Items that are not SortModel, such as the header, are skipped; each entry is the sort
		// letter joined to the name, e.g. "AAmy".
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof SortModel) {
				l.add(((SortModel) o).getSortLetters() + ((SortModel) o).getName());
			}
		}
		return l;
	}

	/** The row the list shows at position i (0 is the pull-to-refresh header). */
	private static View row(ListView lv, int i) {
		// The view is built by the adapter for position i rather than taken from the list's
		// children, so it exists even if the list shows fewer rows.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static void touchLetter(View root, String letter) {
		View bar = root.findViewById(R.id.friend_sidrbar);
		// Aims at the middle of the letter's slot among 27 equal slots: "Z" has index 25, so y =
		// 25.5 × height / 27.
		float y = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) * bar.getHeight() / 27;
		// A press and a release at the same point, as a tap on that letter.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
		AppRun.settle(100);
	}

	private static String selected(ListView lv) {
		return ((SortModel) lv.getSelectedItem()).getName();
	}

	/** The USER_ID of the profile the app opened. */
	private String opened() {
		// Each call takes the next intent from Robolectric's queue of started activities, so one
		// click is checked by one call.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(UserInformation.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("USER_ID");
	}

	private static void tab(Activity book, int radio) {
		((RadioButton) book.findViewById(radio)).setChecked(true);
		AppRun.settle(800);
	}

	@Test
	public void listsShowFollowsAndOrderFriendsSortedAndOpenProfiles() throws Exception {
		String me = user("13000081001", "我自己");
		String zhang = user("13000081002", "张三"), bob = user("13000081003", "bob"), amy = user("13000081004", "Amy");
		String digits = user("13000081005", "123"), li = user("13000081006", "李四");
		String wang = user("13000081007", "王五"), eve = user("13000081008", "Eve");
		for (String fan : new String[] { zhang, bob, amy, digits }) {
			follow(fan, me);
		}
		follow(me, li);
		follow(me, amy);
		meet(me, wang);
		meet(me, eve);
		AppRun.signIn("13000081001", "secret1");
		Activity tab = AppRun.open(new Intent(app, MyBaseInform.class));
		tab.findViewById(R.id.my_ll_my_friend).performClick();
		AddressBook book = (AddressBook) AppRun.next();
		AppRun.settle(500);

		Activity fans = book.getCurrentActivity();
		ListView lv = list(view(fans));
		// Latin names sort under their capital whatever their case, Chinese ones under a letter,
		// and a name starting with a digit under "#", last.
		assertEquals("[AAmy, Bbob, Z张三, #123]", names(lv).toString());
		// Position 0 is the header and 1 is Amy, so position 2 is bob's row.
		row(lv, 2).findViewById(R.id.firend_ll_content).performClick();
		assertEquals(id(bob), opened());
		// Position 4 is the "#123" row.
		shadowOf(lv).performItemClick(4);
		assertEquals(id(digits), opened());
		touchLetter(view(fans), "Z");
		assertEquals("张三", selected(lv));

		tab(book, R.id.ab_rb2);
		Activity met = book.getCurrentActivity();
		lv = list(view(met));
		assertEquals("[EEve, W王五]", names(lv).toString());
		// Position 1 is Eve; deleting her leaves only 王五 on screen.
		row(lv, 1).findViewById(R.id.iab_ll_delete).performClick();
		AppRun.settle(800);
		assertEquals("[W王五]", names(list(view(met))).toString());
		// The server's contact list shrinks to one entry too, not just the screen.
		assertEquals(1, ((List<?>) AppRun.call("getcontact", "userid", me, "type", "11").get("data")).size());

		tab(book, R.id.ab_rb3);
		lv = list(view(book.getCurrentActivity()));
		// Amy is a fan and a follow at once, and shows in both tabs.
		assertEquals("[AAmy, L李四]", names(lv).toString());
		assertEquals("取消关注", ((TextView) row(lv, 1).findViewById(R.id.iab_tv_right)).getText().toString());
	}

	@Test
	public void addFriendSearchesByPhoneAndTheFollowShowsInTheList() throws Exception {
		user("13000082001", "我自己");
		String zhang = user("13000082002", "张三");
		AppRun.signIn("13000082001", "secret1");
		// The book is built through a controller so that it can be paused and resumed around the
		// add-friend flow.
		ActivityController<AddressBook> book = Robolectric.buildActivity(AddressBook.class,
				new Intent(app, AddressBook.class)).setup();
		AppRun.settle(500);
		tab(book.get(), R.id.ab_rb3);
		Activity follows = book.get().getCurrentActivity();
		// With no follows yet, the empty view shows and the list frame is hidden.
		assertEquals(View.VISIBLE, follows.findViewById(R.id.friend_ll_data).getVisibility());
		assertEquals(View.GONE, follows.findViewById(R.id.friend_fl).getVisibility());

		book.get().findViewById(R.id.ab_ll_add).performClick();
		// Pausing here makes the resume later reload the follow list.
		book.pause();
		Activity add = AppRun.next();
		// An empty phone and an unknown one each give the user-not-found toast and start nothing;
		// the registered number breaks out with a profile started.
		for (String phone : new String[] { "", "13000089999", "13000082002" }) {
			((EditText) add.findViewById(R.id.add_contacts_et)).setText(phone);
			add.findViewById(R.id.af_ll_find).performClick();
			AppRun.settle(800);
			if (phone.equals("13000082002")) {
				break;
			}
			assertEquals("该用户不存在", ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(app).getNextStartedActivity());
		}
		Activity profile = AppRun.next();
		assertEquals(id(zhang), profile.getIntent().getStringExtra("USER_ID"));
		// This button is the follow, made from the profile the search opened.
		profile.findViewById(R.id.ui_ll_fouces).performClick();
		AppRun.settle(800);
		profile.finish();
		add.finish();
		book.resume();
		AppRun.settle(800);
		// After the follow, the empty view hides, the list frame shows and 张三 is the only row.
		assertEquals(View.GONE, follows.findViewById(R.id.friend_ll_data).getVisibility());
		assertEquals(View.VISIBLE, follows.findViewById(R.id.friend_fl).getVisibility());
		assertEquals("[Z张三]", names(list(view(follows))).toString());
	}

	private static View fragment(Activity friends, String field) {
		// The fragment sits in a private field of the activity, read by reflection; its view holds
		// the list.
		return ((Fragment) ReflectionHelpers.getField(friends, field)).getView();
	}

	@Test
	public void friendsTabSortsByFirstLetterAndItsSideBarJumps() throws Exception {
		String me = user("13000083001", "我自己");
		String bob = user("13000083002", "bob"), bill = user("13000083003", "Bill");
		String zhang = user("13000083004", "张三"), hash = user("13000083005", "#号");
		String li = user("13000083006", "李四"), wang = user("13000083007", "王五");
		for (String fan : new String[] { zhang, hash, bob, bill }) {
			follow(fan, me);
		}
		follow(me, li);
		meet(li, me);
		meet(me, wang);
		AppRun.signIn("13000083001", "secret1");
		com.obderia.news.NewsTab news = (com.obderia.news.NewsTab) AppRun.open(new Intent(app, com.obderia.news.NewsTab.class));
		((RadioButton) news.findViewById(R.id.nt_rb2)).setChecked(true);
		AppRun.settle(800);
		Activity friends = news.getCurrentActivity();
		assertEquals(FriendFragment.class, friends.getClass());

		View fans = fragment(friends, "fragmentAttention");
		ListView lv = list(fans);
		// bob and Bill both sort under B, with bob first; the "#" row comes last.
		assertEquals("[Bbob, BBill, Z张三, ##号]", names(lv).toString());
		// The letter heading shows only on the first row of each letter, so the second B row hides
		// it.
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.iab_tv_catalog).getVisibility());
		assertEquals(View.GONE, row(lv, 2).findViewById(R.id.iab_tv_catalog).getVisibility());
		touchLetter(fans, "Z");
		assertEquals("张三", selected(lv));
		// No row starts with Q, so the selection stays on 张三.
		touchLetter(fans, "Q");
		assertEquals("张三", selected(lv));
		touchLetter(fans, "#");
		assertEquals("#号", selected(lv));
		shadowOf(lv).performItemClick(4);
		assertEquals(id(hash), opened());

		// ff_rb3 shows the follows, where only 李四 appears.
		friends.findViewById(R.id.ff_rb3).performClick();
		AppRun.settle(800);
		lv = list(fragment(friends, "fragmentMyAttention"));
		assertEquals("[L李四]", names(lv).toString());
		shadowOf(lv).performItemClick(1);
		assertEquals(id(li), opened());

		friends.findViewById(R.id.ff_rb2).performClick();
		AppRun.settle(800);
		lv = list(fragment(friends, "fragmentOrderFriend"));
		assertEquals("[L李四, W王五]", names(lv).toString());
		shadowOf(lv).performItemClick(2);
		assertEquals(id(wang), opened());
	}

	/** The rows after a pull-up on a full first page: 21 names, none twice. */
	private static void assertAllOnce(View root) {
		// The list is given as the failure message; 21 rows and 21 distinct names mean nothing was
		// loaded twice.
		List<String> l = names(list(root));
		assertEquals(l.toString(), 21, l.size());
		assertEquals(l.toString(), 21, new HashSet<String>(l).size());
	}

	@Test
	public void pullingUpAFullPageLoadsTheNextOneAndAFailedReloadKeepsTheRows() throws Exception {
		String me = user("13000085001", "我自己");
		// i runs from 10 to 30, making 21 users, each both a fan and an order friend.
		for (int i = 10; i < 31; i++) {
			String other = user("130000851" + i, "fan" + i);
			follow(other, me);
			meet(me, other);
		}
		AppRun.signIn("13000085001", "secret1");
		ActivityController<AddressBook> book = Robolectric.buildActivity(AddressBook.class,
				new Intent(app, AddressBook.class)).setup();
		AppRun.settle(500);
		AttentionMe fans = (AttentionMe) book.get().getCurrentActivity();
		// moreData is called through reflection, as a pull-up on the list would call it.
		ReflectionHelpers.callInstanceMethod(fans, "moreData");
		AppRun.settle(800);
		assertAllOnce(view(fans));
		List<String> before = names(list(view(fans)));
		// A reply of "" with "2" must leave the rows already shown exactly as they were.
		fans.Json("", "2");
		assertEquals(before, names(list(view(fans))));

		// The same 21-row check is repeated in FriendFragment, for its fans tab and, after
		// switching, its order-friends tab.
		Activity friends = Robolectric.buildActivity(FriendFragment.class).setup().get();
		AppRun.settle(800);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(friends, "fragmentAttention"), "moreData");
		AppRun.settle(800);
		assertAllOnce(fragment(friends, "fragmentAttention"));
		friends.findViewById(R.id.ff_rb2).performClick();
		AppRun.settle(800);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(friends, "fragmentOrderFriend"), "moreData");
		AppRun.settle(800);
		assertAllOnce(fragment(friends, "fragmentOrderFriend"));
	}
}
