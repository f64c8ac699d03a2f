package com.gardabex.xyxx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServer;

import com.gardabex.adVideo.XyWall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import mm.sms.purchasesdk.SMSPurchase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part around XyXx under Robolectric (see the README). It serves the ad folder -Dad
 * with the ad server stand-in, points XyWall.path at it, plays the device (an ANDROID_ID; -Dsdcard=MB mounts an
 * SD card with that much free; -Dinstalled=package), launches XyXx, then plays the game's Lua side: each of the
 * calls in -Dcalls, split by ';', is sent and what the app did is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static AdServer server;
	public static ActivityController<XyXx> controller;
	static IntentForResult lastStarted;
	static Set<Thread> hostThreads;

	/** Plays the host and the device, launches XyXx and waits for its ad wall to be set up. */
	public static XyXx launch(File ad, String sdcardMb, String installed) throws Exception {
		// A test may launch more than once; the earlier server is stopped first.
		if (server != null) {
			server.stop();
		}
		server = new AdServer(ad);
		// The avatar path is fixed and lies outside getExternalStorageDirectory, so a file from an
		// earlier launch would otherwise remain.
		new File("/sdcard/gardabex/popstar/avator/myheader.png").delete();
		// Cleared so that checks see only results of this launch.
		Cocos2dxHelper.smsBuyResult = null;
		ReflectionHelpers.setStaticField(XyWall.class, "videoView", null); // a new process: no video of an earlier one
		XyWall.path = server.url("myweb/AvPash");
		// XyXxTest expects the device id to be the name-based UUID of this value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9e2b7c1d4e60");
		if (sdcardMb != null) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// MB to blocks: 8 MB with 4096-byte blocks gives 2048; sdcardMb must stay under 2048,
			// or the product overflows int.
			int blocks = Integer.parseInt(sdcardMb) * (1 << 20) / ShadowStatFs.BLOCK_SIZE;
			// Total exceeds free by 1000 blocks; free and available both equal the requested size.
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1000, blocks, blocks);
		}
		if (installed != null) {
			PackageInfo info = new PackageInfo();
			info.packageName = installed;
			info.versionName = "1.0";
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = installed;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		// the device plays every video file it is given, for 1.4 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1400, 0));
		// Threads alive before the launch belong to the host and Robolectric; settle waits only
		// for threads started after this point.
		hostThreads = Thread.getAllStackTraces().keySet();
		controller = Robolectric.buildActivity(XyXx.class).setup();
		settle();
		return controller.get();
	}

	/** Runs the main looper and waits for the app's own threads until nothing is left to do. */
	public static void settle() throws InterruptedException {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only default-named threads (Thread-N, as an unnamed new Thread gets) count as
				// the app's own.
				if (thread.getName().startsWith("Thread-") && !hostThreads.contains(thread)) {
					thread.join();
					busy = true;
				}
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle(); // what a thread that ended before the join posted
		}
	}

	/** One call of the game's side, as the calls of -Dcalls are written. */
	public static void call(String call) throws Exception {
		XyXx xyxx = controller.get();
		// Splits at the first colon only, so "1:Hello" becomes callJavaUrl("Hello", 1) and a URL
		// after the colon keeps its colons.
		String[] what = call.split(":", 2);
		if (call.equals("tap")) {
			wall().findViewById(R.id.imageView_box).performClick();
		} else if (call.equals("close")) {
			wall().findViewById(R.id.imageButton1).performClick();
		} else if (call.equals("pause")) {
			controller.pause();
		} else if (call.equals("resume")) {
			controller.resume();
		} else if (call.equals("ok") || call.equals("cancel")) {
			// the camera or the gallery answers the last request: the picture of the ad folder
			File picture = new File(System.getProperty("ad", "stubs/ad"), "pic.png");
			Intent data = null;
			// Request 2 is the camera, which writes temptp.jpg instead of returning data; other
			// requests get the bitmap as the extra "data".
			if (lastStarted.requestCode == 2) {
				Files.copy(picture.toPath(), new File(Environment.getExternalStorageDirectory(), "temptp.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				data = new Intent().putExtra("data", BitmapFactory.decodeFile(picture.getPath()));
			}
			shadowOf(xyxx).receiveResult(lastStarted.intent, call.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		} else if (what.length == 2) {
			XyXx.callJavaUrl(what[1], Integer.parseInt(what[0]));
		} else {
			// Any other call must be a number sent as an interact message, e.g. "4" shows the ad
			// wall.
			XyXx.sendInteractMessage(Integer.parseInt(what[0]));
		}
		settle();
	}

	@Test
	public void start() throws Exception {
		XyXx xyxx = launch(new File(System.getProperty("ad", "stubs/ad")), System.getProperty("sdcard"), System.getProperty("installed"));
		System.out.println("started: " + xyxx.getClass().getSimpleName() + ", view " + ((ViewGroup) xyxx.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
		int toasts = 0;
		int requests = 0;
		String lastState = "";
		// "start" only marks the state after launch; it is not sent.
		for (String call : ("start;" + System.getProperty("calls", "")).split(";")) {
			if (!call.equals("start")) {
				System.out.println("> " + call);
				call(call);
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " / "));
			}
			// Drains every started request; the last one is what a later ok or cancel answers, so
			// one must have been started before.
			for (IntentForResult started; (started = shadowOf(xyxx).getNextStartedActivityForResult()) != null; lastStarted = started) {
				System.out.println("  intent: " + started.intent.getAction() + " " + started.intent.getData() + " request " + started.requestCode);
			}
			if (SMSPurchase.getInstance().lastPaycode != null) {
				System.out.println("  sms order: " + SMSPurchase.getInstance().lastPaycode);
				// Reset after printing, so each order is printed once.
				SMSPurchase.getInstance().lastPaycode = null;
			}
			if (Cocos2dxHelper.smsBuyResult != null) {
				System.out.println("  setSmsBuyResult: " + Cocos2dxHelper.smsBuyResult);
				Cocos2dxHelper.smsBuyResult = null;
			}
			for (; requests < server.requests.size(); requests++) {
				System.out.println("  ad server got: " + server.requests.get(requests));
			}
			String state = state(xyxx);
			if (!state.equals(lastState)) {
				System.out.println("  " + (lastState = state));
			}
		}
		// Lists the files left on the emulated card and in the avatar folder.
		for (File dir : new File[] {Environment.getExternalStorageDirectory(), new File("/sdcard/gardabex/popstar/avator")}) {
			Files.walk(dir.toPath()).filter(Files::isRegularFile).forEach(f -> System.out.println("file: " + f + " " + f.toFile().length() + " bytes"));
		}
	}

	/** The ad wall's layer over the game. */
	public static View wall() {
		// Reads the private fields xywall and sunLayout; renaming either in XyXx or XyWall breaks
		// this.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "xywall"), "sunLayout");
	}

	/** The MediaPlayer of the ad wall's video, if one plays. */
	public static MediaPlayer player() {
		// Reset to null at each launch, since XyWall keeps it in a static field.
		Object video = ReflectionHelpers.getStaticField(XyWall.class, "videoView");
		return video == null ? null : (MediaPlayer) ReflectionHelpers.getField(video, "player");
	}

	static String state(XyXx xyxx) {
		TextView name = wall().findViewById(R.id.textView1);
		ImageView picture = wall().findViewById(R.id.imageView1);
		return "user id \"" + ReflectionHelpers.getField(xyxx, "cid") + "\"; ad wall " + (wall().getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ (name == null ? ", no popup" : ", popup \"" + name.getText() + "\"")
				+ (picture == null ? "" : ", picture " + picture.getDrawable().getIntrinsicWidth() + "x" + picture.getDrawable().getIntrinsicHeight())
				+ (player() == null ? "" : ", video " + shadowOf(player()).getState());
	}
}
