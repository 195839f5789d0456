/*
 * Opens activities that no other screen launches, each with the extras its code reads, and checks
 * them against the stub server. State is prepared first through AppRun.call and StubServer
 * helpers: registering users, publishing skills, setting prices, adding gems and uploading
 * pictures. Tests then check the screen or the server records after AppRun.settle has let
 * background requests finish. Time-range dialogs are driven by pick, which turns their wheels to
 * chosen labels.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.SpeedDating.Order;
import com.obderia.SpeedDating.SDSuccess;
import com.obderia.db.BasicString;
import com.obderia.db.HttpFormUtil;
import com.obderia.method.FormFile;
import com.obderia.my.AddContactsSeekActivity;
import com.obderia.news.Messages;
import com.obderia.photo.PhotoActivity;
import com.obderia.stub.StubServer;
import com.obderia.userinfo.UserInformation;
import com.zalbetix.activity.YueAppOrder;
import com.zalbetix.activity.yuePlayActivity;
import com.zalbetix.view.wheel.WheelView;

/** The screens no other screen opens, each opened with the extras its code reads. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest {
	private Application app;
	private StubServer server;

	@Before
	public void setUp() {
		server = AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void speedDatingGrabsASingleIntoTheOrdersAndTheMatch() throws Exception {
		Activity dating = AppRun.open(new Intent(app, SpeedDating.class));
		dating.findViewById(R.id.msd_bt_chat).performClick();
		// The chat button only shows the progress bar; grabbing a single opens the order list.
		assertEquals(View.VISIBLE, dating.findViewById(R.id.msd_pb).getVisibility());
		dating.findViewById(R.id.msd_bt_grab_a_single).performClick();
		Activity order = AppRun.next();
		assertEquals(Order.class, order.getClass());
		assertEquals(15, ((ListView) order.findViewById(R.id.order_lv)).getAdapter().getCount());
		order.findViewById(R.id.order_ll_new).performClick();
		Activity match = AppRun.next();
		assertEquals(SDSuccess.class, match.getClass());
		match.findViewById(R.id.sds_iv_cancle).performClick();
		assertTrue(match.isFinishing());
	}

	@Test
	public void addContactsSeekOpensTheUserFoundOrSaysThereIsNone() throws Exception {
		String me = "13000090011", other = "13000090012";
		AppRun.register(me, "secret1");
		AppRun.register(other, "secret1");
		AppRun.signIn(me, "secret1");
		Activity seek = AppRun.open(new Intent(app, AddContactsSeekActivity.class));
		EditText box = (EditText) seek.findViewById(R.id.contacts_seek_et);
		box.setText(other);
		seek.findViewById(R.id.contacts_seek_ll_name).performClick();
		// A phone that exists opens UserInformation with USER_ID set to the server's userid for
		// that phone.
		AppRun.settle(1000);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(UserInformation.class.getName(), opened.getComponent().getClassName());
		assertEquals(server.useridOf(other), opened.getStringExtra("USER_ID"));
		box.setText("13000099999");
		seek.findViewById(R.id.contacts_seek_ll_name).performClick();
		AppRun.settle(1000);
		assertEquals("该用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesListsMyOrdersAndConfirmsTheMeeting() throws Exception {
		String a = "13000090021", b = "13000090022";
		AppRun.register(a, "secret1");
		AppRun.register(b, "secret1");
		// User b publishes a skill; the returned recordid is what user a books below.
		String skill = (String) AppRun.call("Publishskills", "uid", server.uidOf(b), "Skills", "唱歌",
				"payMoney", "10", "PayType", "0", "OrderWay", "1", "IsUsed", "0").get("recordid");
		// Gives a enough gems to pay for the booking.
		server.addGem(server.useridOf(a), 100);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The meeting starts one day from now and lasts two hours (7,200,000 ms).
		long day = System.currentTimeMillis() + 24 * 3600000L;
		String order = (String) AppRun.call("CbSkills", "uid", server.uidOf(a), "Recordid", skill,
				"StartTime", f.format(day), "EndTime", f.format(day + 7200000L), "Content", "hello").get("DUserMeetId");
		Map<String, Object> mine = AppRun.call("MeetOrders", "uid", server.uidOf(a), "type", "2");
		// When the booking reply carries no DUserMeetId, the id of a's first type-2 order is used
		// instead.
		order = order != null ? order : (String) ((Map<?, ?>) ((List<?>) mine.get("data")).get(0)).get("DUserMeetId");
		// b answers the order with OperType 0, leaving a's confirm button to act on.
		AppRun.call("MeetOper", "uid", server.uidOf(b), "RecordId", order, "OperType", "0", "Desc", "red");
		AppRun.signIn(a, "secret1");
		Activity messages = AppRun.open(new Intent(app, Messages.class));
		AppRun.settle(1000);
		ListView lv = ((PullToRefreshListView) messages.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		// Header and footer views added by the pull-to-refresh list are not orders, so they are
		// subtracted.
		assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		// The row is built from the adapter directly, so its button works without laying out the
		// list.
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		row.findViewById(R.id.ia_bt_status).performClick();
		AppRun.settle(1000);
		Map<?, ?> now = (Map<?, ?>) ((List<?>) AppRun.call("MeetOrders", "uid", server.uidOf(a), "type", "2")
				.get("data")).get(0);
		assertEquals("2", now.get("MeetStats"));
	}

	@Test
	public void yueAppOrderHandsThePriceAndTimesToThePayScreen() throws Exception {
		String a = "13000090031", b = "13000090032";
		AppRun.register(a, "secret1");
		AppRun.register(b, "secret1");
		AppRun.call("ConfigPrize", "uid", server.uidOf(b), "prize", "30");
		AppRun.signIn(a, "secret1");
		Activity yue = AppRun.open(new Intent(app, YueAppOrder.class).putExtra("userId", server.useridOf(b)));
		AppRun.settle(1000);
		// no time range picked yet
		yue.findViewById(R.id.yue_apporder_bt_save).performClick();
		assertEquals("请选时间段", ShadowToast.getTextOfLatestToast());
		yue.findViewById(R.id.yue_apporder_rl_time).performClick();
		AppRun.settle(200);
		Dialog range = ShadowDialog.getLatestDialog();
		pick(range, R.id.dialog_time_wv_start_hour, "hourChStar", "10");
		pick(range, R.id.dialog_time_wv_end_hour, "hourChEnd", "12");
		range.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		// 30 per hour from 10 to 12 is 2 hours, giving a total of 60.0.
		assertEquals("60.0币", ((TextView) yue.findViewById(R.id.yue_app_price_count)).getText().toString());
		((EditText) yue.findViewById(R.id.yue_app_et_address)).setText("春熙路1号");
		yue.findViewById(R.id.yue_apporder_bt_save).performClick();
		// The save click starts the pay screen, which must show the same total.
		Intent pay = shadowOf(app).getNextStartedActivity();
		assertEquals(yuePlayActivity.class.getName(), pay.getComponent().getClassName());
		Activity play = AppRun.open(pay);
		AppRun.settle(1000);
		assertEquals("60.0", ((TextView) play.findViewById(R.id.yue_pay_tv_pay_yb)).getText().toString());
	}

	@Test
	public void yueAppOrderTotalFollowsAPriceThatArrivesAfterTheRange() throws Exception {
		String a = "13000090033", b = "13000090034";
		AppRun.register(a, "secret1");
		AppRun.register(b, "secret1");
		AppRun.call("ConfigPrize", "uid", server.uidOf(b), "prize", "30");
		AppRun.signIn(a, "secret1");
		// the range is picked before the screen has read the price (100/hour until then)
		Activity yue = Robolectric.buildActivity(YueAppOrder.class,
				new Intent(app, YueAppOrder.class).putExtra("userId", server.useridOf(b))).create().get();
		yue.findViewById(R.id.yue_apporder_rl_time).performClick();
		Dialog range = ShadowDialog.getLatestDialog();
		pick(range, R.id.dialog_time_wv_start_hour, "hourChStar", "10");
		pick(range, R.id.dialog_time_wv_end_hour, "hourChEnd", "12");
		range.findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		AppRun.settle(1000);
		assertEquals("60.0币", ((TextView) yue.findViewById(R.id.yue_app_price_count)).getText().toString());
	}

	/** Turns a wheel of the time-range dialog to the given label, as a user scrolls it. */
	private static void pick(Dialog dialog, int wheel, String labels, String label) {
		// Reads the dialog's label array by field name; the label must be in it to give the wheel
		// a valid index.
		String[] values = ReflectionHelpers.getField(dialog, labels);
		((WheelView) dialog.findViewById(wheel)).setCurrentItem(java.util.Arrays.asList(values).indexOf(label));
	}

	@Test
	public void photoActivityShowsAUsersAlbumAndZoomsAPicture() throws Exception {
		String a = "13000090041";
		AppRun.register(a, "secret1");
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", server.uidOf(a));
		// PicCount matches the two files posted with it.
		p.put("PicCount", "2");
		byte[] png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", android.util.Base64.DEFAULT);
		HttpFormUtil.post(BasicString.baseUrl + "SaveUserPics", p, new FormFile[] {
				new FormFile("1.jpg", png, "a", "image/jpeg"), new FormFile("2.jpg", png, "b", "image/jpeg") });
		Activity photos = AppRun.open(new Intent(app, PhotoActivity.class).putExtra("userid", server.useridOf(a))
				.putExtra("type", "0").putExtra("user_sex", "0"));
		AppRun.settle(1000);
		GridView grid = ((PullToRefreshGridView) photos.findViewById(R.id.my_pic_gridview)).getRefreshableView();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("她的相册", ((TextView) photos.findViewById(R.id.acp_tv_title)).getText());
		View cell = grid.getAdapter().getView(0, null, grid);
		// Clicking a picture shows the expanded image view over the album.
		cell.findViewById(R.id.imy_img).performClick();
		AppRun.settle(500);
		assertEquals(View.VISIBLE, photos.findViewById(R.id.expanded_image).getVisibility());
	}
}
