/*
 * Plays one video file at a time through MediaPlayer and ties its picture to this view's surface.
 * setVideo releases any earlier player, then prepares the new one asynchronously, and playback
 * starts in the prepared callback. pause, resume and stop do nothing while no player exists. The
 * surface callbacks attach the display when the surface appears and detach it when the surface
 * goes.
 */
package com.gardabex.adVideo;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a video file with MediaPlayer, on its own surface once that is there.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private MediaPlayer player;
	private boolean paused = false;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setVideo(String fname) {
		// Releasing the earlier player first keeps at most one MediaPlayer alive per view.
		stop();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			player.setDataSource(fname);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			paused = true;
		}
	}

	public void resume() {
		// The paused flag makes resume restart only a player that this view's own pause stopped.
		if (player != null && paused) {
			player.start();
			paused = false;
		}
	}

	public void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(null);
		}
	}
}
