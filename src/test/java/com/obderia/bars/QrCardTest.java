/*
 * Drives the QR card flow end to end. A user's own card is rendered on the MyScan screen, turned
 * into a camera preview frame and decoded. Another user's card is fed to the scanner that
 * AddFriend starts. myCard opens the card screen, waits until its image decodes, and leaves that
 * screen in the scan field. frameOf converts a card bitmap into an NV21 frame that
 * MipcaActivityCapture.decode accepts, so each test runs through scanner result, AddFriend's
 * confirm popup and the server's contact list, each step depending on the one before having
 * finished.
 */
package com.obderia.bars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.obderia.db.JsonTool;
import com.obderia.my.AddFriend;
import com.obderia.my.MipcaActivityCapture;

/** QR cards — my card in MyScan / MyBaseInform, and scanning another's in AddFriend. */
@RunWith(RobolectricTestRunner.class)
public class QrCardTest {
	/**
	 * Preview frame size shared by frameOf, every decode call and the blank frame; the card is
	 * placed as a 480-wide square in the middle, leaving (640 - 480) / 2 = 80 white columns on
	 * each side.
	 */
	private static final int W = 640, H = 480;
	private Application app;
	/**
	 * Set by myCard to the MyScan screen it opened, so a test can read that screen's labels
	 * afterwards.
	 */
	private Activity scan;

	@Before
	public void setUp() {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** A registered user with the birthday PersonalInformation saves (MyScan reads it). */
	private String user(String phone, String nick) {
		// Every user made here shares the password pw1111, which the tests then pass to signIn.
		String uid = AppRun.register(phone, "pw1111");
		Map<String, String> p = new HashMap<String, String>();
		p.put("uid", uid);
		p.put("NickName", nick);
		p.put("Birthday", "1992-07-01");
		AppRun.server().call("SaveUserInfo", p);
		return uid;
	}

	/** The card the signed-in user's MyScan shows (opened from MyBaseInform as the app does). */
	private Bitmap myCard() throws Exception {
		Activity my = AppRun.open(new Intent(app, MyBaseInform.class));
		// Clicking this row opens MyScan; AppRun.next returns that started screen.
		my.findViewById(R.id.myinform_rl_two).performClick();
		scan = AppRun.next();
		assertEquals(MyScan.class, scan.getClass());
		ImageView qr = (ImageView) scan.findViewById(R.id.ms_iv_qr);
		// The card image can arrive after the screen opens, so this polls up to 100 times,
		// settling 100 each time, until a drawable is set and it decodes from a synthetic frame;
		// the later asserts then see a finished card.
		for (int i = 0; i < 100 && (qr.getDrawable() == null
				|| MipcaActivityCapture.decode(frameOf(((BitmapDrawable) qr.getDrawable()).getBitmap()), W, H) == null); i++) {
			AppRun.settle(100);
		}
		return ((BitmapDrawable) qr.getDrawable()).getBitmap();
	}

	/** What the camera's preview gives when the card fills the middle of a 640x480 NV21 frame. */
	private static byte[] frameOf(Bitmap card) {
		// The card's pixels are read once; every frame pixel then samples them by nearest
		// neighbour.
		int w = card.getWidth(), h = card.getHeight();
		int[] px = new int[w * h];
		card.getPixels(px, 0, w, 0, 0, w, h);
		// NV21 is a full W×H luma plane followed by a half-size interleaved chroma plane,
		// 640×480×3/2 = 460800 bytes; filling all of it with 128 leaves the chroma neutral, and
		// the loop then overwrites only the luma plane.
		byte[] nv21 = new byte[W * H * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Maps a frame column to a card column, with the card spanning frame columns 80 to
				// 559. For a 240-pixel card, x=80 gives sx=0, x=559 gives 479*240/480 = 239, and
				// x=560 gives 240, which is out of range and reads as white.
				int sx = (x - (W - H) / 2) * w / H;
				// Columns outside the card read as opaque white; the row is scaled the same way,
				// y*h/H, so the card's full height covers all 480 rows.
				int p = sx < 0 || sx >= w ? 0xffffffff : px[y * h / H * w + sx];
				// Grey value from red, green and blue weighted 0.299, 0.587 and 0.114, in the
				// range 0..255.
				int luma = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
				// Squeezed into the 16..235 video range: black 0 becomes 16 and white 255 becomes
				// 16 + 219 = 235.
				nv21[y * W + x] = (byte) (16 + luma * 219 / 255);
			}
		}
		return nv21;
	}

	private View popup() {
		// The most recent popup the app showed, or null when none has been shown yet; its content
		// view holds the dialog's text and buttons.
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		return w == null ? null : w.getContentView();
	}

	@Test
	public void aNewUserWithNoBirthdayGetsACardOfUnknownAge() throws Exception {
		String phone = "13000060231";
		// Registered without SaveUserInfo, so unlike user() no birthday is stored and MyScan has
		// no age to show.
		String uid = AppRun.register(phone, "pw1111");
		AppRun.signIn(phone, "pw1111");
		Bitmap card = myCard();
		// The decoded card text is JSON whose QROwner is the owner's uid.
		assertEquals(uid, JsonTool.parseJson(MipcaActivityCapture.decode(frameOf(card), W, H)).get("QROwner"));
		assertEquals("未知", ((TextView) scan.findViewById(R.id.ms_tv_age)).getText().toString());
	}

	@Test
	public void scanningAnotherUsersCardAddsThem() throws Exception {
		String a = "13000060211", b = "13000060212";
		String uidA = user(a, "Ava");
		String uidB = user(b, "Bea");
		AppRun.signIn(a, "pw1111");
		// A's card must be captured while A is signed in, because myCard shows the signed-in
		// user's card.
		byte[] cardOfA = frameOf(myCard());

		AppRun.signIn(b, "pw1111");
		Activity add = AppRun.open(new Intent(app, AddFriend.class));
		add.findViewById(R.id.add_rl_qr_code).performClick();
		// The click starts the scanner for a result; the intent is kept so receiveResult below
		// answers that same request.
		Intent scanIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scanIntent.getComponent().getClassName());
		// Robolectric only records the start, so the scanner is built here from that intent.
		MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, scanIntent).setup().get();
		ShadowSurfaceView surface = Shadow.extract(scanner.findViewById(R.id.preview_view));
		// The fake surface holder does not call its callbacks by itself; calling surfaceCreated by
		// hand is what lets the scanner open its camera and start the preview.
		for (SurfaceHolder.Callback cb : surface.getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getFakeSurfaceHolder());
		}
		// The scanner's private camera field, read so its shadow can deliver preview frames.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		assertTrue(shadowOf(camera).isPreviewing());

		// a frame without a code: the scanner asks for the next frame and stays
		byte[] blank = new byte[W * H * 3 / 2];
		Arrays.fill(blank, (byte) 200);
		shadowOf(camera).invokePreviewCallback(blank);
		// With the one-shot callback cleared, the card frame below reaches the scanner only if it
		// registered a new callback while settling, which is how the test sees it ask for another
		// frame.
		camera.setOneShotPreviewCallback(null);
		AppRun.settle(500);
		assertFalse(scanner.isFinishing());

		shadowOf(camera).invokePreviewCallback(cardOfA);
		AppRun.settle(800);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The scanner hands back the raw decoded text in the result extra.
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(uidA, JsonTool.parseJson(result.getStringExtra("result")).get("QROwner"));

		// Delivers the scanner's result to AddFriend as the real return from the scanner would.
		shadowOf(add).receiveResult(scanIntent, Activity.RESULT_OK, result);
		AppRun.settle(200);
		assertEquals("请确认添加！", ((TextView) popup().findViewById(R.id.pd_tv_content)).getText().toString());
		popup().findViewById(R.id.pd_bt_sure).performClick();
		AppRun.settle(800);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		Map<String, String> q = new HashMap<String, String>();
		q.put("uid", uidB);
		q.put("type", "2");
		// B's type 2 contacts on the server: the first entry's Userid must be A's, so the add
		// reached the server and was stored for B.
		List<?> friends = (List<?>) AppRun.server().call("GetContact", q).get("interests");
		assertEquals(AppRun.server().useridOf(a), ((Map<?, ?>) friends.get(0)).get("Userid"));
	}

	@Test
	public void scanResultsThatAreNotAnotherUsersCard() throws Exception {
		String phone = "13000060221";
		String uid = user(phone, "Cyd");
		AppRun.signIn(phone, "pw1111");
		Activity add = AppRun.open(new Intent(app, AddFriend.class));
		add.findViewById(R.id.add_rl_qr_code).performClick();
		Intent scanIntent = shadowOf(app).getNextStartedActivity();

		// back from the scanner: nothing to confirm
		shadowOf(add).receiveResult(scanIntent, Activity.RESULT_CANCELED, null);
		assertNull(popup());

		// text that is not the app's JSON: the confirm goes out and the server refuses it
		shadowOf(add).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("result", "hello"));
		assertEquals("请确认添加！", ((TextView) popup().findViewById(R.id.pd_tv_content)).getText().toString());
		popup().findViewById(R.id.pd_bt_sure).performClick();
		AppRun.settle(800);
		// On a refusal the screen stays open, unlike the success path, which finishes it.
		assertFalse(add.isFinishing());

		// a card of a type the app does not know: the dialog says so and only closes
		String other = "{\"QROwner\":\"" + uid + "\",\"QRType\":\"7\",\"QRContent\":\"\"}";
		shadowOf(add).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("result", other));
		assertEquals("网络异常，请重新扫描添加", ((TextView) popup().findViewById(R.id.pd_tv_content)).getText().toString());
		// Cleared so the null check below proves that pressing the button shows no toast at all,
		// rather than one left over from the refusal above.
		ShadowToast.reset();
		popup().findViewById(R.id.pd_bt_sure).performClick();
		AppRun.settle(500);
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());

		// the app's JSON without a QRType: the same
		shadowOf(add).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("result", "{\"url\":\"x\"}"));
		assertEquals("网络异常，请重新扫描添加", ((TextView) popup().findViewById(R.id.pd_tv_content)).getText().toString());
	}
}
