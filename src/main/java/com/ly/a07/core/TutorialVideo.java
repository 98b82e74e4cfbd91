/*
 * Plays one tutorial video at a time from the assets on the activity's SurfaceView, through a
 * single shared instance. play stores mode and level and asks the activity to show the surface;
 * surfaceCreated then builds the player, onPrepared seeks to resumePosition and starts it, and
 * onCompletion hands the screen back to the game and opens the stage map. The waiting flag is set
 * by the surface callbacks and polled by run on its own thread, so preparation after a resume
 * waits until the surface exists.
 */
package com.ly.a07.core;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.SurfaceHolder;

import com.ly.a07.MainActivity;
import com.ly.a07.scene.GameView;
import com.ly.a07.scene.StageMapScreen;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public final class TutorialVideo implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, Runnable{
	private static final TutorialVideo instance = new TutorialVideo();
	public static TutorialVideo getInstance(){
		return instance;
	}
	private TutorialVideo(){};
	private MediaPlayer player;
	/**
	 * Milliseconds to seek to on prepare; 1 plays from the start, and completion resets it to 1.
	 */
	private int resumePosition = 1;
	/**
	 * Every player made by preparePlayer is tracked here so the next call can stop and release it.
	 */
	private HashSet players = new HashSet();
	private String videoPath;
	private int mode;
	private int level;
	private boolean waiting = true;
	/**
	 * Plays tutorial video `level`. The game pauses and the activity swaps in the video surface;
	 * when the video ends, mode 0 only returns to the cover, other modes also mark it watched.
	 */
	public static void play(int mode, int level){
		instance.mode = mode;
		instance.level = level;
		instance.videoPath = "Video" + "/" + "Tutorial" + level + ".mp4";
		GameView.setPaused(true);
		// what 0 makes the activity show the video surface, and surfaceCreated then prepares the
		// player.
		Message msg = new Message();
		msg.what = 0;
		MainActivity.postMessage(msg);
	}
	/**
	 * Pausing stores the position and releases the player, if one is live. Resuming
	 * rebuilds the path from level and prepares on a new thread that waits for the surface.
	 */
	public static void setPaused(boolean isPaused){
		if (isPaused) {
			if (instance.player == null)
				return;
			instance.resumePosition = instance.player.getCurrentPosition();
			instance.player.release();
			instance.player = null;
			return;
		}
		// In mode 0 nothing restarts after a pause.
		if (instance.mode != 0){
			instance.videoPath = "Video" + "/" + "Tutorial" + instance.level + ".mp4";
			new Thread(instance).start();
		}
	}
	private void preparePlayer() {
		// Earlier players are stopped and released first, so afterwards the set holds only the new
		// player.
		Iterator it = players.iterator();
		while (it.hasNext()) {
			MediaPlayer player = (MediaPlayer) it.next();
			player.stop();
			player.release();
		}
		players.clear();
		this.player = new MediaPlayer();
		players.add(this.player);
		this.player.reset();
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		this.player.setOnInfoListener(this);
		this.player.setOnPreparedListener(this);
		this.player.setOnSeekCompleteListener(this);
		this.player.setOnVideoSizeChangedListener(this);
		this.player.setDisplay(MainActivity.getSurfaceView().getHolder());
		try {
			AssetFileDescriptor afd = GameView.getAssets().openFd(videoPath);
			this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// Asynchronous; playback begins later, in onPrepared.
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A video that cannot be opened or set up takes the same path as completion, so a
			// tutorial is marked watched even when it never played.
			resumePosition = 1;
			this.player.release();
			this.player = null;
			Message msg = new Message();
			msg.what = 1;
			MainActivity.postMessage(msg);
			GameView.setPaused(false);
			if (mode == 0)
				GameView.switchScene(new StageMapScreen());
			else {
				Info.instance.tutorialWatched[level] = 1;
				SaveStore.save("Info", Info.instance);
				goNextScreen();
			}
		}
	}
	public final void onCompletion(MediaPlayer mp) {
		resumePosition = 1;
		mp.release();
		player = null;
		Message msg = new Message();
		msg.what = 1;
		MainActivity.postMessage(msg);
		GameView.setPaused(false);
		if (mode == 0)
			GameView.switchScene(new StageMapScreen());
		else {
			Info.instance.tutorialWatched[level] = 1;
			SaveStore.save("Info", Info.instance);
			goNextScreen();
		}
	}
	private static void goNextScreen(){
		GameView.switchScene(new StageMapScreen());
	}
	/**
	 * Returning false lets MediaPlayer call onCompletion next, so a playback error ends the same
	 * way as a finished video.
	 */
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		System.out.println("onError");
		return false;
	}
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}
	public final void onPrepared(MediaPlayer mp) {
		mp.seekTo(resumePosition);
		mp.start();
	}
	public final void onSeekComplete(MediaPlayer mp) {
	}
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	public final void surfaceCreated(SurfaceHolder holder) {
		waiting = false;
		preparePlayer();
	}
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Forgets the tracked players and makes a later resume thread wait for a new surface.
		waiting = true;
		players.clear();
	}

	// 等待视频画面创建后再准备播放器
	public final void run() {
		// Polls every 500 ms; if interrupted, it stops waiting and prepares at once.
		try {
			while (waiting)
				Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		instance.preparePlayer();
	}
}
