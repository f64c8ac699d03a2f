/*
 * Robolectric tests that build a fresh ad folder for each launch (the copied picture and video
 * plus a generated ad.json) and start XyXx against it through Start. They then drive the game-side
 * calls and check the wall's visibility, its picture, the video player's state and the typed
 * requests the ad server recorded. launch must run before reportTypes, picture or any call,
 * because those read the wall and the server that launch sets up. HttpDownloadUtil is exercised
 * directly against the same server.
 */
package com.gardabex.adVideo;

import static com.gardabex.xyxx.Start.call;
import static com.gardabex.xyxx.Start.player;
import static com.gardabex.xyxx.Start.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardabex.xyxx.R;
import com.gardabex.xyxx.Start;
import com.gardabex.xyxx.XyXx;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The ad wall against the ad server stand-in, and the download helpers. */
@RunWith(RobolectricTestRunner.class)
public class XyWallTest {
	/**
	 * TemporaryFolder gives the test a root that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private XyXx xyxx;
	private View wall;

	/** Starts XyXx with an ad of the given fields, the picture and the video of stubs/ad. */
	private void launch(int open, String vurl, int chick, String sdcardMb, String installed) throws Exception {
		// newFolder makes a new subfolder on each call, so a second launch in one test does not
		// collide with the files of the first.
		File ad = folder.newFolder();
		for (String name : new String[] {"pic.png", "ad.mp4"}) {
			Files.copy(new File("stubs/ad", name).toPath(), new File(ad, name).toPath());
		}
		// These are the fields that AdServer returns for a type 0 request, and the server rewrites
		// vurl into its own url for that file.
		JSONObject json = new JSONObject().put("open", open).put("vurl", vurl).put("durl", "market://details?id=com.example.game")
				.put("pack", "com.example.game").put("chick", chick).put("name", "Example Game");
		Files.write(new File(ad, "ad.json").toPath(), json.toString().getBytes());
		xyxx = Start.launch(ad, sdcardMb, installed);
		wall = Start.wall();
	}

	/**
	 * Every recorded request must carry this device's UDID, and only types 2 and 3 carry the
	 * package name; the types are listed in the order they arrived.
	 */
	private List<Integer> reportTypes() {
		List<Integer> types = new ArrayList<Integer>();
		for (JSONObject request : server.requests) {
			assertEquals(XyWall.getUDID(), request.optString("udid"));
			assertEquals(request.optInt("type") >= 2 ? "com.example.game" : "", request.optString("pname"));
			types.add(request.optInt("type"));
		}
		return types;
	}

	/**
	 * Gives the width of the shown picture, or 0 when the wall has no imageView1 at all.
	 */
	private int picture() {
		ImageView image = wall.findViewById(R.id.imageView1);
		return image == null ? 0 : ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void setsUpShowsAndPlaysTheVideoAd() throws Exception {
		// With 8 MB free on the card, the video is saved under tmpdir and only a type 0 request is
		// sent; the wall stays hidden until call 4 shows it and starts playback.
		launch(1, "ad.mp4", 0, "8", null);
		assertEquals(List.of(0), reportTypes());
		assertEquals("Example Game", ((TextView) wall.findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.GONE, wall.getVisibility());
		File video = new File(Environment.getExternalStorageDirectory(), "tmpdir/ad.mp4");
		assertArrayEquals(Files.readAllBytes(new File("stubs/ad/ad.mp4").toPath()), Files.readAllBytes(video.toPath()));
		assertEquals(0, picture());
		call("4");
		assertEquals(View.VISIBLE, wall.getVisibility());
		assertEquals(DataSource.toDataSource(video.getPath()), shadowOf(player()).getDataSource());
		assertEquals(State.STARTED, shadowOf(player()).getState());
	}

	@Test
	public void showsThePictureWithoutSdCardSpaceOrVideo() throws Exception {
		// Each row gives a vurl and the card's free MB: no card, a card with 0 MB free, or a video
		// the server answers with 404. Each case falls back to the type 1 picture, 120 pixels
		// wide, with no player.
		for (String[] device : new String[][] {{"ad.mp4", null}, {"ad.mp4", "0"}, {"missing.mp4", "8"}}) {
			launch(1, device[0], 0, device[1], null);
			assertEquals(List.of(0, 1), reportTypes());
			assertEquals(120, picture());
			call("4");
			assertEquals(View.VISIBLE, wall.getVisibility());
			assertNull(player());
		}
	}

	@Test
	public void showsNothingWhenTheAdIsOff() throws Exception {
		// With open set to 0, the wall stays empty, and no install report follows even though the
		// app is installed and chick is 1.
		launch(0, "ad.mp4", 1, "8", "com.example.game");
		call("4");
		assertEquals(List.of(0), reportTypes());
		assertEquals(0, ((android.view.ViewGroup) wall).getChildCount());
		assertEquals(View.GONE, wall.getVisibility());
	}

	@Test
	public void reportsTheInstallOfAClickedAdOnlyOnce() throws Exception {
		// The first launch records only the ad request. Relaunching with the package installed
		// adds one type 3 report, and a later tap adds nothing.
		launch(1, "ad.mp4", 1, "8", null);
		assertEquals(List.of(0), reportTypes());
		launch(1, "ad.mp4", 1, "8", "com.example.game");
		assertEquals(List.of(0, 3), reportTypes());
		call("tap");
		assertEquals(List.of(0, 3), reportTypes());
	}

	@Test
	public void tapOpensTheGameAndReportsTheClick() throws Exception {
		// Without a card the picture path runs (types 0 and 1); a tap then starts a market VIEW
		// intent and sends a type 2 report.
		launch(1, "ad.mp4", 0, null, "com.example.game");
		call("tap");
		Intent intent = shadowOf(xyxx).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.game"), intent.getData());
		assertEquals(List.of(0, 1, 2), reportTypes());
	}

	@Test
	public void pausesResumesAndClosesTheVideo() throws Exception {
		// call maps pause and resume onto the activity lifecycle; close hides the wall and
		// releases the player, which leaves its shadow in END.
		launch(1, "ad.mp4", 0, "8", null);
		call("4");
		MediaPlayer player = player();
		call("pause");
		assertEquals(State.PAUSED, shadowOf(player).getState());
		call("resume");
		assertEquals(State.STARTED, shadowOf(player).getState());
		call("close");
		assertEquals(View.GONE, wall.getVisibility());
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	public void downloadsTextAndFiles() throws Exception {
		// downFile with only a url returns the body text, or an empty string on a 404. With a
		// folder and a name, it returns 0 for a new download, 1 when the file already exists, and
		// -1 on failure, leaving no partial file behind.
		launch(1, "ad.mp4", 0, null, null);
		HttpDownloadUtil download = new HttpDownloadUtil();
		// After one launch, the ad folder is the only entry under the temporary root, so
		// listFiles()[0] is that folder.
		assertEquals(new String(Files.readAllBytes(new File(folder.getRoot().listFiles()[0], "ad.json").toPath())).trim(), download.downFile(server.url("ad.json")));
		assertEquals("", download.downFile(server.url("missing.json")));
		File saved = new File(Environment.getExternalStorageDirectory(), "dl/pic.png");
		assertEquals(0, download.downFile(server.url("pic.png"), "dl/", "pic.png"));
		assertEquals(new File("stubs/ad/pic.png").length(), saved.length());
		assertEquals(1, download.downFile(server.url("pic.png"), "dl/", "pic.png"));
		assertEquals(-1, download.downFile(server.url("missing.png"), "dl/", "missing.png"));
		assertFalse(new File(saved.getParent(), "missing.png").exists());
		assertTrue(saved.delete());
	}
}
