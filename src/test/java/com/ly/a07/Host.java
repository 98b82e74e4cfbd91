package com.ly.a07;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ly.a07.core.Info;
import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.engine.Music;
import com.ly.a07.engine.SoundPlayer;
import com.ly.a07.scene.GameView;
import com.ly.a07.scene.Screen;
import com.ly.a07.scene.StageMapScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the game: builds MainActivity, shows the surfaces that its root
 * layout holds, plays every media source as 2 s of known media, turns the main looper, and hands
 * touches and keys to the activity as a device would.
 */
public final class Host {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	private final List<SurfaceView> shown = new ArrayList<>();

	private final boolean display;

	/** A fresh start of the game; without a display no surface is made, so the game loop never runs. */
	public Host(boolean display) {
		this.display = display;
		// A new process starts from the saved data alone.
		RoleData.current.deserialize(new RoleData().serialize());
		LevelData.current.deserialize(new LevelData().serialize());
		PropData.current.deserialize(new PropData().serialize());
		Info.instance.deserialize(new Info().serialize());
		SoundPlayer.adjustVolume(5 - SoundPlayer.volume);
		Music.adjustVolume(5 - Music.volume);
		ShadowMediaPlayer.setMediaInfoProvider(source -> media());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		syncSurfaces();
	}

	public Host() {
		this(true);
	}

	/** A start of a player who has watched the tutorial: the logo, then the cover, waiting for a touch. */
	public static Host atCover() {
		RuntimeEnvironment.getApplication().getSharedPreferences("SaveTD", 0).edit()
				.putString("Info", "1,0,0,0,0,0,0").commit();
		Host host = new Host(true);
		if (!host.waitFor(() -> screen("scene0") instanceof StageMapScreen && !screen("scene0").inactive, 20000))
			throw new AssertionError("the cover never came up");
		return host;
	}

	/**
	 * 2 s of media whose end, unlike the stock one, first drops the player's pending events: a looping
	 * track plays again from 0 with one pass's events queued, any other stops and tells its listener.
	 */
	private static ShadowMediaPlayer.MediaInfo media() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
		info.events.clear();
		info.scheduleEventAtOffset(2000, (player, shadow) -> {
			shadow.doStop();
			if (player.isLooping()) {
				shadow.setCurrentPosition(0);
				shadow.doStart();
			} else
				shadow.invokeCompletionListener();
		});
		return info;
	}

	/** Ends the game loop, as its own exit does, before the next start. */
	public void close() {
		GameView.stop();
		if (display)
			waitFor(activity::isFinishing, 10000);
		Music.release();
		SoundPlayer.release();
		// The next start is a new process, with no pause behind it.
		setStatic(GameView.class, "pauseStart", 0L);
		setStatic(GameView.class, "totalPaused", 0L);
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen GameView holds in its field scene0 (on show) or scene1 (waiting to be switched in). */
	public static Screen screen(String field) {
		try {
			Field f = GameView.class.getDeclaredField(field);
			Field instance = GameView.class.getDeclaredField("instance");
			f.setAccessible(true);
			instance.setAccessible(true);
			return (Screen) f.get(instance.get(null));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public ViewGroup root() {
		return activity.findViewById(R.id.screen_main);
	}

	/** Makes the surface of each SurfaceView the root shows, and drops those it no longer shows. */
	public void syncSurfaces() {
		if (!display)
			return;
		ViewGroup root = root();
		List<SurfaceView> now = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof SurfaceView)
				now.add((SurfaceView) root.getChildAt(i));
		for (SurfaceView v : shown)
			if (!now.contains(v))
				surface(v).destroy();
		for (SurfaceView v : now)
			if (!surface(v).created())
				surface(v).create(activity.getResources().getDisplayMetrics().widthPixels,
						activity.getResources().getDisplayMetrics().heightPixels);
		shown.clear();
		shown.addAll(now);
	}

	private static ShadowGameSurface.Surface surface(SurfaceView v) {
		return ((ShadowGameSurface) Shadow.extract(v)).surface();
	}

	/** Lets ms pass, running the main looper's messages and keeping the surfaces in step. */
	public void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			syncSurfaces();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until the condition holds; false when the timeout passes first. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			pump(20);
		}
		return true;
	}

	/** The last whole frame of the surface on show, or null. */
	public Bitmap frame() {
		return shown.isEmpty() ? null : surface(shown.get(0)).frame();
	}

	private void touch(int action, float[][] points, long downTime) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, props,
				coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
		root().dispatchTouchEvent(e);
		// The game reads the latest touch once a frame (50 ms).
		pump(80);
	}

	public void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, new float[][] {{x, y}}, t);
		pump(70);
		touch(MotionEvent.ACTION_UP, new float[][] {{x, y}}, t);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, new float[][] {{x1, y1}}, t);
		for (int i = 1; i <= 6; i++)
			touch(MotionEvent.ACTION_MOVE, new float[][] {{x1 + (x2 - x1) * i / 6f, y1 + (y2 - y1) * i / 6f}}, t);
		touch(MotionEvent.ACTION_UP, new float[][] {{x2, y2}}, t);
	}

	/** Two fingers about x, y, from apart px to to px. */
	public void pinch(int x, int y, int from, int to) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, new float[][] {{x - from / 2f, y}}, t);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{x - from / 2f, y}, {x + from / 2f, y}}, t);
		for (int i = 0; i <= 4; i++) {
			float d = from + (to - from) * i / 4f;
			touch(MotionEvent.ACTION_MOVE, new float[][] {{x - d / 2, y}, {x + d / 2, y}}, t);
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{x - to / 2f, y}, {x + to / 2f, y}}, t);
		touch(MotionEvent.ACTION_UP, new float[][] {{x - to / 2f, y}}, t);
	}

	public void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		pump(80);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		pump(80);
	}

	/** The view on show, for its class. */
	public View shownView() {
		return root().getChildCount() == 0 ? null : root().getChildAt(0);
	}
}
