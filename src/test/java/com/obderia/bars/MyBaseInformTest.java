/*
 * Exercises the screens reached from the ME tab against the AppRun test server: editing one's
 * profile with a head picture, a voice recording and a city, then seeing the result on one's own
 * page and on another user's view. It also covers field checks, album upload and delete, real-name
 * review states, and price, time and label settings. The tests drive the activities with clicks,
 * touches and results fed back through Robolectric shadows, and read stored values back through
 * the me helper. setUp gets media players reported into players and external storage reported as
 * mounted, and the recording and playback checks depend on both.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obderia.db.BasicString;
import com.obderia.db.HttpFormUtil;
import com.obderia.method.FormFile;
import com.obderia.morepictures.ImgFileListActivity;
import com.obderia.my.MyInformation;
import com.obderia.my.MyPictrue;
import com.obderia.my.RealName;
import com.obderia.my.SellOneSelf;
import com.obderia.userinfo.UserInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** My own profile, from the ME tab. */
@RunWith(RobolectricTestRunner.class)
public class MyBaseInformTest {
	/**
	 * Robolectric application for intents, preferences and shadow queries.
	 */
	private Application app;
	/**
	 * Every MediaPlayer created during the test, in creation order; the last entry is the player
	 * most recently started by a click.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
		// Reported as mounted, so screens that save recordings or pictures to external storage
		// proceed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
	}

	/**
	 * Reads the profile straight from the server's GetUserDetail, bypassing the UI, so tests can
	 * check what was really stored.
	 */
	private Map<String, Object> me(String phone) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", AppRun.server().uidOf(phone));
		return AppRun.server().call("GetUserDetail", p);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Takes the next intent from the application's queue of started activities, or null when that
	 * queue is empty.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the screen a caller started for a result, lets act run in it, and hands its result back. */
	private void forResult(Activity caller, Act act) throws Exception {
		// Must be the intent the caller just started; the result goes back keyed to it, as
		// onActivityResult would receive it.
		Intent i = started();
		Activity child = AppRun.open(i);
		act.run(child);
		// act is expected to end by finishing the child, otherwise no result has been set.
		assertTrue(child.isFinishing());
		shadowOf(caller).receiveResult(i, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	interface Act {
		void run(Activity a) throws Exception;
	}

	/** Holds the record button for ms of the app's clock; data, when given, is what the microphone wrote. */
	private static void record(Activity a, int button, byte[] data, long ms) throws Exception {
		// The button records from ACTION_DOWN until ACTION_UP.
		View bt = a.findViewById(button);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		if (data != null) {
			// Overwrites the file the screen records into, held in its mFileName field, so the
			// upload can be compared byte for byte.
			Files.write(new File((String) ReflectionHelpers.getField(a, "mFileName")).toPath(), data);
		}
		// Both the app's clock and real time pass by ms, so a duration check against either sees
		// the same length. ms 0 gives the too-short case.
		AppRun.settle(ms);
		Thread.sleep(ms);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Downloads a stored file from the server URL in full.
	 */
	private static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	@Test
	public void editedProfileIsSavedAndShownOnMyPagesAndToOthers() throws Exception {
		String phone = "13000080101";
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		// Tab 4 is the ME tab.
		main.get().getTabHost().setCurrentTab(4);
		AppRun.settle(800);
		Activity tab = main.get().getCurrentActivity();
		// Drains the started-activity queue, so the next started() call returns only intents
		// started from here on.
		while (started() != null) {
		}
		tab.findViewById(R.id.my_ll_editor).performClick();
		// Paused while editing, so the later resume reloads nickname and signature.
		main.pause();
		final Activity pi = AppRun.next();

		pi.findViewById(R.id.pi_rl_head).performClick();
		// Picking from the gallery starts a picture request, and its answer must lead to a crop
		// request.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.hd_bt_picture).performClick();
		shadowOf(pi).receiveResult(started(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = started();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop returns a 300×300 bitmap in the "data" extra, which becomes the head picture.
		shadowOf(pi).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		type(pi, R.id.pi_tv_nick_name, "王小明");
		type(pi, R.id.pi_et_signtrue, "晚上一起唱歌");
		pi.findViewById(R.id.pi_rl_appearance).performClick();
		forResult(pi, new Act() {
			public void run(Activity a) {
				type(a, R.id.appearance_et_height, "170");
				type(a, R.id.appearance_et_weight, "60");
				a.findViewById(R.id.appearance_rl_slim).performClick();
				a.findViewById(R.id.appearance_ll_save).performClick();
			}
		});
		pi.findViewById(R.id.pi_rl_area).performClick();
		forResult(pi, new Act() {
			public void run(Activity a) {
				ListView cities = (ListView) a.findViewById(R.id.city_lv);
				int i = 0;
				// Steps through the city list until it reaches 成都市, then clicks that row.
				while (!"成都市".equals(cities.getAdapter().getItem(i))) {
					i++;
				}
				shadowOf(cities).performItemClick(i);
			}
		});
		// The appearance line joins height, weight and the chosen figure with commas.
		assertEquals("170,60,苗条", text(pi, R.id.pi_tv_appearance));
		byte[] voice = "the voice intro".getBytes();
		record(pi, R.id.pi_bt_voice, voice, 1000);
		pi.findViewById(R.id.pi_ll_save).performClick();
		AppRun.settle(1000);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		Map<?, ?> saved = (Map<?, ?>) me(phone).get("userinfo");
		assertEquals("王小明", saved.get("nickname"));
		assertEquals("成都市", saved.get("Current_area"));
		String mp3 = (String) saved.get("SelfMp3");
		// The head picture was uploaded and can be fetched under PicUrl.
		assertTrue(get(BasicString.PicUrl + saved.get("headpic")).length > 0);
		// The stored voice is exactly the bytes record wrote, so the uploaded file is the
		// recorder's file.
		assertEquals(new String(voice), new String(get(BasicString.SayUrl + mp3)));

		pi.findViewById(R.id.pi_ll_back).performClick();
		main.resume();
		AppRun.settle(800);
		assertEquals("王小明", text(tab, R.id.my_tv_nickname));
		assertEquals("晚上一起唱歌", text(tab, R.id.myinform_tv_signature));

		// Registers the voice URL with a 2000 ms duration so the shadow player can prepare and
		// start that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BasicString.SayUrl + mp3), new ShadowMediaPlayer.MediaInfo(2000, 0));
		tab.findViewById(R.id.my_ll_qzone).performClick();
		Activity page = AppRun.next();
		AppRun.settle(800);
		assertEquals("成都市", text(page, R.id.mi_tv_address));
		assertEquals("晚上一起唱歌", text(page, R.id.mi_tv_signature));
		assertTrue(text(page, R.id.mi_tv_info).contains("170,60,苗条"));
		page.findViewById(R.id.mi_iv_voice).performClick();
		AppRun.settle(500);
		// The most recently created player must be playing the stored voice URL.
		MediaPlayer played = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(BasicString.SayUrl + mp3), shadowOf(played).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played).getState());

		tab.findViewById(R.id.my_ll_editor).performClick();
		Activity again = AppRun.next();
		AppRun.settle(800);
		// With a voice already saved, the record button offers to record again, and play streams
		// the stored file.
		assertEquals("重新录音", text(again, R.id.pi_bt_voice));
		again.findViewById(R.id.pi_name_iv_play).performClick();
		AppRun.settle(500);
		played = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(BasicString.SayUrl + mp3), shadowOf(played).getDataSource());

		String other = "13000080102";
		AppRun.register(other, "secret1");
		AppRun.signIn(other, "secret1");
		// Another signed-in user opens the profile by user id and sees the same saved fields.
		Activity seen = AppRun.open(new Intent(app, UserInformation.class).putExtra("USER_ID",
				AppRun.server().useridOf(phone)));
		assertEquals("王小明", text(seen, R.id.ui_tv_nickname));
		assertEquals("晚上一起唱歌", text(seen, R.id.ui_tv_signature));
		assertEquals("成都市", text(seen, R.id.ui_tv_address));
		assertEquals(View.VISIBLE, seen.findViewById(R.id.ui_iv_voice).getVisibility());
	}

	@Test
	public void personalInformationChecksItsFields() throws Exception {
		String phone = "13000080201";
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		Activity pi = AppRun.open(new Intent(app, com.obderia.my.PersonalInformation.class));
		// Play with nothing recorded only shows a toast.
		pi.findViewById(R.id.pi_name_iv_play).performClick();
		assertEquals("还没有录音！", ShadowToast.getTextOfLatestToast());

		// A 0 ms press is refused as too short, and saving then stores an empty SelfMp3.
		record(pi, R.id.pi_bt_voice, "x".getBytes(), 0);
		assertEquals("录音时间太短！", ShadowToast.getTextOfLatestToast());
		pi.findViewById(R.id.pi_ll_save).performClick();
		AppRun.settle(800);
		assertEquals("", ((Map<?, ?>) me(phone).get("userinfo")).get("SelfMp3"));

		pi.findViewById(R.id.pi_rl_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar next = Calendar.getInstance();
		// Two days ahead is after today, so the picker's choice is refused and the birthday text
		// stays empty.
		next.add(Calendar.DAY_OF_MONTH, 2);
		picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(100);
		assertEquals("对不起，生日不能大于等于当前日期", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(pi, R.id.pi_tv_birthday));
		pi.findViewById(R.id.pi_rl_birthday).performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month is zero-based in DatePickerDialog, so 2 is March and shows as "1995-03-25". That
		// date falls under 白羊座 (Aries).
		picker.updateDate(1995, 2, 25);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(100);
		assertEquals("1995-03-25", text(pi, R.id.pi_tv_birthday));
		assertEquals("白羊座", text(pi, R.id.pi_tv_star));

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			longText.append('字');
		}
		EditText sign = (EditText) pi.findViewById(R.id.pi_et_signtrue);
		sign.setText("");
		// append goes through the field's input filter, so 60 characters are cut to 50.
		sign.append(longText);
		assertEquals(50, sign.getText().length());
	}

	/** The phone's pictures, as MediaStore lists them. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static, because the provider instance is created by Robolectric and the test reaches the
		 * list only through the class.
		 */
		static final List<String> files = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
			// Values are placed by position into the projection the caller asks for, which must
			// have three columns. Each row gets a 1-based id, the file path and the folder name
			// "Camera".
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < files.size(); i++) {
				c.addRow(new Object[] { String.valueOf(i + 1), files.get(i), "Camera" });
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void albumTakesTwoPicturesAndDeletesTheChosenOne() throws Exception {
		String phone = "13000080301";
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		Robolectric.setupContentProvider(Pictures.class, "media");
		Pictures.files.clear();
		// With no files, the picker reports that it found no pictures.
		Activity noPictures = AppRun.open(new Intent(app, ImgFileListActivity.class));
		assertEquals("没有找到图片", ShadowToast.getTextOfLatestToast());
		noPictures.finish();
		File dir = Files.createTempDirectory("pics").toFile();
		for (int i = 0; i < 2; i++) {
			File f = new File(dir, i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			Pictures.files.add(f.getPath());
		}

		ActivityController<MyPictrue> album = Robolectric.buildActivity(MyPictrue.class, new Intent(app, MyPictrue.class)).setup();
		AppRun.settle(500);
		Activity mp = album.get();
		mp.findViewById(R.id.mp_bt_uppictrue).performClick();
		Activity pick = AppRun.next();
		pick.findViewById(R.id.ifl_bt_upload).performClick();
		assertEquals("未选中任何图片", ShadowToast.getTextOfLatestToast());
		// Opens the first folder, the single "Camera" folder built from both rows.
		shadowOf((ListView) pick.findViewById(R.id.ifl_lv_folder)).performItemClick(0);
		GridView photos = (GridView) pick.findViewById(R.id.ifl_gv_imgs);
		photos.performItemClick(null, 0, 0);
		// Selecting both pictures before uploading; uploading with none selected gives a toast
		// instead.
		photos.performItemClick(null, 1, 1);
		pick.findViewById(R.id.ifl_bt_upload).performClick();
		AppRun.settle(1500);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pick.isFinishing());
		// Stop and start make MyPictrue reload its grid from the server.
		album.stop().start();
		AppRun.settle(800);

		GridView grid = ((PullToRefreshGridView) mp.findViewById(R.id.my_pic_gridview)).getRefreshableView();
		assertEquals(2, grid.getAdapter().getCount());
		// The picture at position 1 is the one expected to survive the delete.
		String kept = ((com.obderia.my.MyPicAdapter) grid.getAdapter()).mList.get(1).imgId;
		mp.findViewById(R.id.mp_bt_manage).performClick();
		mp.findViewById(R.id.mp_bt_delete).performClick();
		assertEquals("未选中任何图片", ShadowToast.getTextOfLatestToast());
		// Select-all followed by unticking item 1 leaves only item 0 selected.
		mp.findViewById(R.id.mp_cb_all).performClick();
		AppRun.settle(200);
		grid.getChildAt(1).findViewById(R.id.imy_cb).performClick();
		mp.findViewById(R.id.mp_bt_delete).performClick();
		AppRun.settle(800);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
		Map<String, String> q = new HashMap<String, String>();
		q.put("uid", AppRun.server().uidOf(phone));
		// The server keeps exactly the picture that was left unticked.
		List<?> left = (List<?>) AppRun.server().call("GetUserPic", q).get("data");
		assertEquals(1, left.size());
		assertEquals(kept, ((Map<?, ?>) left.get(0)).get("imgId"));
	}

	@Test
	public void albumDeletesNothingAfterTheSelectionIsClearedOrCancelled() throws Exception {
		String phone = "13000080701";
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		HashMap<String, String> q = new HashMap<String, String>();
		q.put("uid", AppRun.server().uidOf(phone));
		byte[] data = { 1, 2, 3 };
		// Two pictures are uploaded directly, so the album starts with a known count.
		HttpFormUtil.post(BasicString.baseUrl + "SaveUserPics", q, new FormFile[] {
				new FormFile("a.jpg", data, "file", "image/jpeg"), new FormFile("b.jpg", data, "file", "image/jpeg") });
		Activity mp = AppRun.open(new Intent(app, MyPictrue.class));
		mp.findViewById(R.id.mp_bt_manage).performClick();
		mp.findViewById(R.id.mp_cb_all).performClick();
		// A second select-all click clears the selection again.
		mp.findViewById(R.id.mp_cb_all).performClick();
		mp.findViewById(R.id.mp_bt_delete).performClick();
		assertEquals("未选中任何图片", ShadowToast.getTextOfLatestToast());
		mp.findViewById(R.id.mp_cb_all).performClick();
		// Cancel leaves manage mode and drops the selection made just before it.
		mp.findViewById(R.id.mp_bt_cancel).performClick();
		mp.findViewById(R.id.mp_bt_manage).performClick();
		// Reset so the toast checked next must come from the delete below and not from the earlier
		// one.
		ShadowToast.reset();
		mp.findViewById(R.id.mp_bt_delete).performClick();
		AppRun.settle(800);
		assertEquals("未选中任何图片", ShadowToast.getTextOfLatestToast());
		// Neither path removed anything on the server.
		assertEquals(2, ((List<?>) AppRun.server().call("GetUserPic", q).get("data")).size());
	}

	@Test
	public void myPageOpensItsRatingsWhenItsProfileDoesNotCome() throws Exception {
		// UID points at no user, so no profile arrives. The ratings entry must still open its
		// page.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("UID", "nobody").commit();
		Activity page = AppRun.open(new Intent(app, MyInformation.class));
		page.findViewById(R.id.mi_rl_total_evalution).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.ue_page).getVisibility());
	}

	@Test
	public void myPageShowsWhomIFollowApartFromMyCharm() throws Exception {
		String me = AppRun.register("13000080501", "secret1"), he = AppRun.register("13000080502", "secret1");
		// The follow is made through the server directly, with IsBlack "0".
		AppRun.call("attention", "uid", me, "touid", he, "IsBlack", "0");
		AppRun.signIn("13000080501", "secret1");
		Activity page = AppRun.open(new Intent(app, MyInformation.class));
		// The follow count and the charm value are separate fields: one follow, zero charm.
		assertEquals("1", text(page, R.id.mi_tv_fouces_num));
		assertEquals("0", text(page, R.id.mi_tv_charm));
	}

	private static int badge(Activity rn) {
		View audit = rn.findViewById(R.id.rn_iv_audit);
		// 0 when the audit icon is hidden; otherwise the drawable resource it was created from.
		return audit.getVisibility() != View.VISIBLE ? 0 : shadowOf(audit.getBackground()).getCreatedFromResId();
	}

	@Test
	public void identityCheckRefusesIncompleteFormsAndShowsTheReviewState() throws Exception {
		String phone = "13000080401";
		String uid = AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		ActivityController<MyBaseInform> tab = Robolectric.buildActivity(MyBaseInform.class,
				new Intent(app, MyBaseInform.class)).setup();
		AppRun.settle(500);
		tab.get().findViewById(R.id.my_rl_real_name).performClick();
		final Activity rn = AppRun.next();
		assertEquals(0, badge(rn));
		// Each row is name, id card, bank account, opening address and the expected refusal. The
		// null row picks a bank through the bank screen, which is why later rows no longer stop at
		// the bank check. The two account numbers differ only in the final digit, and only the
		// second passes the format check.
		String[][] refusals = { { "", "", "", "", "真实姓名还未填写" }, { "张三", "", "", "", "身份证号还未填写" },
				{ "张三", "1101051949", "", "", "输入的身份证号长度不对，或者号码不符合规定" },
				{ "张三", "11010519491231002X", "", "", "银行还未选择" }, null,
				{ "张三", "11010519491231002X", "", "", "银行账号还未填写" },
				{ "张三", "11010519491231002X", "6222020200112233443", "", "银行账号格式错误" },
				{ "张三", "11010519491231002X", "6222020200112233446", "", "开户地址还未填写" } };
		for (String[] r : refusals) {
			if (r == null) {
				rn.findViewById(R.id.rn_rl_bank).performClick();
				forResult(rn, new Act() {
					public void run(Activity bank) {
						AppRun.settle(500);
						shadowOf((ListView) bank.findViewById(R.id.bank_lv)).performItemClick(0);
					}
				});
				continue;
			}
			type(rn, R.id.rn_et_real_name, r[0]);
			type(rn, R.id.rn_et_idcard, r[1]);
			type(rn, R.id.rn_et_bank_number, r[2]);
			type(rn, R.id.rn_et_open_address, r[3]);
			rn.findViewById(R.id.rn_bt_submit).performClick();
			AppRun.settle(300);
			assertEquals(r[4], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused forms reached the server.
		assertEquals("", ((Map<?, ?>) me(phone).get("userinfo")).get("IdentityState"));
		type(rn, R.id.rn_et_open_address, "成都");
		rn.findViewById(R.id.rn_bt_submit).performClick();
		AppRun.settle(800);
		assertEquals(R.drawable.real_name_auditing, badge(rn));
		// A complete form marks the state "1" and shows the auditing badge.
		assertEquals("1", ((Map<?, ?>) me(phone).get("userinfo")).get("IdentityState"));

		// Review passes: still pending, then approved, then rejected. Rejection hides the badge,
		// shows submit again and raises a toast.
		int[] badges = { R.drawable.real_name_auditing, R.drawable.real_name_audited, 0 };
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				// i == 1 approves the documents; i == 2 rejects them.
				AppRun.server().reviewDocs(uid, i == 1);
			}
			tab.pause().resume();
			AppRun.settle(500);
			tab.get().findViewById(R.id.my_rl_real_name).performClick();
			Activity state = AppRun.next();
			assertEquals(badges[i], badge(state));
			assertEquals(i < 2 ? View.GONE : View.VISIBLE, state.findViewById(R.id.rn_bt_submit).getVisibility());
		}
		assertEquals("审核未通过", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledVoicePressEndsTheRecording() throws Exception {
		Activity rn = AppRun.open(new Intent(app, RealName.class));
		View bt = rn.findViewById(R.id.rn_bt_voice);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, rn.findViewById(R.id.layout_record).getVisibility());
		// A cancelled press ends recording just as release does: the overlay hides and the
		// recording is too short.
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertEquals(View.INVISIBLE, rn.findViewById(R.id.layout_record).getVisibility());
		assertEquals("录音时间太短！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sellingPriceTimesAndLabelsAreCheckedSavedAndShown() throws Exception {
		String phone = "13000080501";
		AppRun.register(phone, "secret1");
		AppRun.signIn(phone, "secret1");
		ActivityController<SellOneSelf> sell = Robolectric.buildActivity(SellOneSelf.class,
				new Intent(app, SellOneSelf.class)).setup();
		AppRun.settle(500);
		Activity so = sell.get();
		so.findViewById(R.id.sell_time_rl_lable).performClick();
		Activity labels = AppRun.next();
		// A blank label, here a single space, is refused.
		type(labels, R.id.yue_lable_et_create_lable, " ");
		labels.findViewById(R.id.yue_lable_bt_create_lable).performClick();
		assertEquals("标签不能为空", ShadowToast.getTextOfLatestToast());
		ViewGroup hot = (ViewGroup) labels.findViewById(R.id.yue_lable_hot_lable);
		hot.getChildAt(0).performClick();
		hot.getChildAt(3).performClick();
		// Clicking child 1 twice deselects it, so children 0 and 3 stay chosen, with the typed
		// label added after them.
		hot.getChildAt(1).performClick();
		hot.getChildAt(1).performClick();
		type(labels, R.id.yue_lable_et_create_lable, "钓鱼");
		labels.findViewById(R.id.yue_lable_bt_create_lable).performClick();
		labels.findViewById(R.id.yue_lable_ll_save).performClick();
		AppRun.settle(800);
		assertTrue(labels.isFinishing());

		so.findViewById(R.id.sell_time_rl_time).performClick();
		// Confirming the time dialog with its defaults adds one time row.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_continue_time_btn_sure).performClick();
		AppRun.settle(800);
		type(so, R.id.sellself_et_prize, "88");
		so.findViewById(R.id.so_ll_svae).performClick();
		AppRun.settle(800);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		so.findViewById(R.id.so_rl_phone).performClick();
		Activity modify = AppRun.next();
		// Ten digits are refused; eleven digits are accepted.
		type(modify, R.id.mp_et_phone, "1391234567");
		modify.findViewById(R.id.mp_ll_svae).performClick();
		assertEquals("手机号输入格式错误", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.mp_et_phone, "13912345678");
		modify.findViewById(R.id.mp_ll_svae).performClick();
		AppRun.settle(800);
		assertTrue(modify.isFinishing());

		// pause and resume reload the saved price, phone, labels and times.
		sell.pause().resume();
		AppRun.settle(800);
		assertEquals("88", text(so, R.id.sellself_et_prize));
		assertTrue(text(so, R.id.sellself_tv_phone).startsWith("13912345678"));
		ViewGroup shown = (ViewGroup) so.findViewById(R.id.yue_lable_hot_lable);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < shown.getChildCount(); i++) {
			names.add(((TextView) shown.getChildAt(i).findViewById(R.id.ig_tv_lable)).getText().toString());
		}
		assertEquals("[唱歌, 电影, 钓鱼]", names.toString());
		assertEquals(View.VISIBLE, so.findViewById(R.id.sell_ll_time).getVisibility());
		assertEquals(1, ((ListView) so.findViewById(R.id.so_lv_time)).getAdapter().getCount());
		Activity pi = AppRun.open(new Intent(app, com.obderia.my.PersonalInformation.class));
		// PersonalInformation shows the same labels joined with commas.
		assertEquals("唱歌,电影,钓鱼", text(pi, R.id.pi_tv_lable));
	}
}
