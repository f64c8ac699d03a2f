package com.gardabex.xyxx;

import static com.gardabex.xyxx.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import mm.sms.purchasesdk.SMSPurchase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game screen and the game's calls into XyXx. */
@RunWith(RobolectricTestRunner.class)
public class XyXxTest {
	/**
	 * This is where the avatar is saved; Start.launch deletes it, so each test begins without one.
	 */
	private static final File AVATAR = new File("/sdcard/gardabex/popstar/avator/myheader.png");
	private XyXx xyxx;

	@Before
	public void launch() throws Exception {
		xyxx = Start.launch(new File("stubs/ad"), "8", null);
	}

	/**
	 * Pops the next activity started for a result, or returns null when none is left.
	 */
	private IntentForResult started() {
		return shadowOf(xyxx).getNextStartedActivityForResult();
	}

	/**
	 * The picture travels in the result's "data" extra; a null picture sends a result with no
	 * data.
	 */
	private void answer(IntentForResult request, int result, Bitmap picture) throws Exception {
		shadowOf(xyxx).receiveResult(request.intent, result, picture == null ? null : new Intent().putExtra("data", picture));
		settle();
	}

	@Test
	public void startsTheGameScreen() {
		// The content root must be the game's GL view, with an EGL chooser of red 5, green 6, blue
		// 5, no alpha, 16-bit depth and 8-bit stencil.
		Object view = ((ViewGroup) xyxx.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof LuaGLSurfaceView);
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		for (String[] size : new String[][] {{"mRedSize", "5"}, {"mGreenSize", "6"}, {"mBlueSize", "5"}, {"mAlphaSize", "0"}, {"mDepthSize", "16"}, {"mStencilSize", "8"}}) {
			assertEquals(size[0], Integer.parseInt(size[1]), (int) ReflectionHelpers.getField(chooser, size[0]));
		}
		// The device id is the name-based UUID of the ANDROID_ID that Start sets. It is stored in
		// preferences and sent as the udid of the first ad request.
		String id = UUID.nameUUIDFromBytes("5f3a9e2b7c1d4e60".getBytes()).toString();
		assertEquals(id, xyxx.getSharedPreferences("gank_device_id", 0).getString("gank_device_id", null));
		assertEquals(id, Start.server.requests.get(0).optString("udid"));
		assertTrue(AVATAR.getParentFile().isDirectory());
	}

	@Test
	public void opensAWebPage() throws Exception {
		// Mode 0 of callJavaUrl opens the url in a VIEW intent.
		XyXx.callJavaUrl("http://example.com/more", 0);
		settle();
		Intent intent = started().intent;
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://example.com/more"), intent.getData());
	}

	@Test
	public void showsMessagesAndNotices() throws Exception {
		// Mode 1 shows the text as a long, centered toast. Messages 5, 6 and 8 to 12 each show a
		// different notice, giving 7 distinct texts and 8 toasts in all.
		XyXx.callJavaUrl("Hello", 1);
		settle();
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, toast.getGravity());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		Set<String> notices = new HashSet<String>();
		for (int what : new int[] {5, 6, 8, 9, 10, 11, 12}) {
			XyXx.sendInteractMessage(what);
			settle();
			notices.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(7, notices.size());
		assertEquals(8, ShadowToast.shownToastCount());
	}

	@Test
	public void keepsTheUserIdButNoEmptyOne() throws Exception {
		// Mode 7 stores the user id, and the empty and null ids that follow leave u42 in place.
		XyXx.callJavaUrl("u42", 7);
		XyXx.callJavaUrl("", 7);
		XyXx.callJavaUrl(null, 7);
		settle();
		assertEquals("u42", ReflectionHelpers.getField(xyxx, "cid"));
	}

	@Test
	public void buysAnItemBySms() throws Exception {
		// The notice of message 6 is kept, because code 1001 counts as paid: message 102 then
		// orders pay code ending 303, hands 102 to the game and repeats that notice.
		XyXx.sendInteractMessage(6);
		settle();
		String bought = ShadowToast.getTextOfLatestToast();
		SMSPurchase.getInstance().answer(1001);
		XyXx.sendInteractMessage(102);
		settle();
		// SMSPurchase is a process-wide singleton, so its answer code goes back to UNPAID for the
		// tests that follow.
		SMSPurchase.getInstance().answer(SMSPurchase.UNPAID);
		assertEquals("30000884277303", SMSPurchase.getInstance().lastPaycode);
		assertEquals(102, (int) Cocos2dxHelper.smsBuyResult);
		assertEquals(bought, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPurchasesShowTheNoticeOfTheirCode() throws Exception {
		// Each pair is a billing code and the message whose notice that code should show. Message
		// 100 orders pay code ending 301, and a failed order hands 0 to the game.
		int[][] codeNotice = {{274, 8}, {270, 9}, {1213, 10}, {1105, 11}, {1215, 12}, {SMSPurchase.UNPAID, 5}};
		for (int[] pair : codeNotice) {
			XyXx.sendInteractMessage(pair[1]);
			settle();
			String notice = ShadowToast.getTextOfLatestToast();
			// Cleared so that the assertion sees the result of this order and not of an earlier
			// one.
			Cocos2dxHelper.smsBuyResult = null;
			SMSPurchase.getInstance().answer(pair[0]);
			XyXx.sendInteractMessage(100);
			settle();
			assertEquals("30000884277301", SMSPurchase.getInstance().lastPaycode);
			assertEquals(0, (int) Cocos2dxHelper.smsBuyResult);
			assertEquals("code " + pair[0], notice, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void savesTheAvatarFromTheGallery() throws Exception {
		// Message 2 asks the gallery for an image under request code 3; the returned bitmap is
		// written to the avatar file, and 1000 goes to the game.
		XyXx.sendInteractMessage(2);
		settle();
		IntentForResult pick = started();
		assertEquals(3, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		answer(pick, Activity.RESULT_OK, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertEquals(1000, (int) Cocos2dxHelper.smsBuyResult);
		assertTrue(AVATAR.length() > 0);
	}

	@Test
	public void avatarWithNoPictureThatCannotBeWrittenOrHasNoSdCardGives999() throws Exception {
		// The first pass puts a directory where the avatar file belongs, and the second a link to
		// /dev/full; both writes fail, and each gives 999.
		for (boolean full : new boolean[] {false, true}) {
			if (full) {
				Files.createSymbolicLink(AVATAR.toPath(), new File("/dev/full").toPath()); // a full card: every write fails
			} else {
				AVATAR.mkdir();
			}
			try {
				Cocos2dxHelper.smsBuyResult = null;
				XyXx.sendInteractMessage(2);
				settle();
				answer(started(), Activity.RESULT_OK, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
				assertEquals(999, (int) Cocos2dxHelper.smsBuyResult);
			} finally {
				// Removing the directory or link in finally lets the next pass and later tests
				// write the avatar.
				AVATAR.delete();
			}
		}
		// A result with no data, or with only a content uri and no bitmap extra, also gives 999.
		for (Intent data : new Intent[] {null, new Intent().setData(Uri.parse("content://media/external/images/media/1"))}) {
			Cocos2dxHelper.smsBuyResult = null;
			XyXx.sendInteractMessage(2);
			settle();
			shadowOf(xyxx).receiveResult(started().intent, Activity.RESULT_OK, data);
			assertEquals(999, (int) Cocos2dxHelper.smsBuyResult);
		}
		// With the card removed, messages 2 and 3 start nothing and give 999, and the toast count
		// rises by one each time, so each shows a notice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (int what : new int[] {2, 3}) {
			Cocos2dxHelper.smsBuyResult = null;
			XyXx.sendInteractMessage(what);
			settle();
			assertEquals(999, (int) Cocos2dxHelper.smsBuyResult);
			assertNull(started());
			assertEquals(what - 1, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void savesTheAvatarFromTheCamera() throws Exception {
		// Message 3 starts a camera capture under request 2, writing temptp.jpg on the card.
		// Cancelling starts nothing, while OK starts a crop of that photo under request 3, and the
		// crop's bitmap is saved just as the gallery's is.
		XyXx.sendInteractMessage(3);
		settle();
		IntentForResult capture = started();
		File photo = new File(Environment.getExternalStorageDirectory(), "temptp.jpg");
		assertEquals(2, capture.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(Uri.fromFile(photo), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		answer(capture, Activity.RESULT_CANCELED, null);
		assertNull(started());
		answer(capture, Activity.RESULT_OK, null);
		IntentForResult crop = started();
		assertEquals(3, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		answer(crop, Activity.RESULT_OK, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertEquals(1000, (int) Cocos2dxHelper.smsBuyResult);
		assertTrue(AVATAR.length() > 0);
	}
}
