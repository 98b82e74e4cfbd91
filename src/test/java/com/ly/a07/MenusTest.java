/*
 * Checks where each menu action leads. Most tests build a Host without a display, so no game loop
 * runs; they then drive screens by hand through start, update, onTouch and onKey. Each test reads
 * GameView's scene1 through Host.screen to see which screen an action queued. Saved state goes
 * through SaveStore and the "SaveTD" preferences: tests seed it before building a screen and read
 * it back after an action. Pay answers come from PayLauncher.answerWith, which tearDown puts back
 * after every test.
 */
package com.ly.a07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.core.Info;
import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.scene.ExitScreen;
import com.ly.a07.scene.GameView;
import com.ly.a07.scene.LevelScene;
import com.ly.a07.scene.LevelSelect;
import com.ly.a07.scene.LogoScreen;
import com.ly.a07.scene.Screen;
import com.ly.a07.scene.SelectScene;
import com.ly.a07.scene.StageMapScreen;
import com.ly.pay.PayLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The menu jobs, from the start to a level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGameSurface.class)
public class MenusTest {
	/**
	 * Each test sets this itself; it stays null when a test fails before building one, which is
	 * why tearDown checks it.
	 */
	private Host host;

	@After
	public void tearDown() {
		// Puts the pay answer back to 1, the answer worldTilesOpenLockOrAskToBuy relies on before
		// it sets 0, so a test that switched it leaves nothing behind for the next.
		PayLauncher.answerWith(1);
		if (host != null)
			host.close();
	}

	private static void tap(Screen s, int x, int y) {
		// Sends the touch straight to the screen, with no loop or host in between, so the screen
		// has handled it by the time tap returns.
		s.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		s.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static int field(Object o, String name) throws Exception {
		// getDeclaredField on the runtime class finds only fields that class itself declares, not
		// inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	private SharedPreferences saved() {
		// Read through the activity, this is the store a new start would load from, so values
		// asserted here are what survives a restart.
		return host.activity.getSharedPreferences("SaveTD", 0);
	}

	private static Screen next() {
		// A tap that leads nowhere leaves this unchanged, which tests check with assertSame
		// against the value taken before the tap.
		return Host.screen("scene1");
	}

	@Test
	public void startPicksAssetsAndLogoLeadsToCover() {
		host = new Host(false);
		// An 800x480 landscape screen picks the res480800 assets, and the centre is half of each
		// side.
		assertEquals("res480800", GameConfig.resPath);
		assertEquals(800, GameConfig.screenWidth);
		assertEquals(480, GameConfig.screenHeight);
		assertEquals(400, GameConfig.centerX);
		assertEquals(240, GameConfig.centerY);
		LogoScreen logo = (LogoScreen) next();
		logo.start();
		// Thirty-eight updates keep the logo queued; the thirty-ninth queues the cover.
		for (int i = 0; i < 38; i++)
			logo.update();
		assertSame(logo, next());
		logo.update();
		assertTrue(next() instanceof StageMapScreen);
	}

	@Test
	public void tutorialPlaysOnceAndIsMarkedWatched() {
		host = new Host(true);
		// With a display the loop runs in real time; the first view to wait for is the one
		// MainActivity's getSurfaceView returns, shown before the game's own view.
		assertTrue(host.waitFor(() -> host.shownView() == MainActivity.getSurfaceView(), 20000));
		long shownAt = SystemClock.uptimeMillis();
		Screen firstCover = Host.screen("scene0");
		assertTrue(firstCover instanceof StageMapScreen);
		assertTrue(host.waitFor(() -> host.shownView() instanceof GameView, 20000));
		// That view stays up for at least the 2 s that every media source lasts in the Host.
		assertTrue(SystemClock.uptimeMillis() - shownAt >= 2000);
		// The first field of the saved Info is the tutorial flag, now "1".
		assertEquals("1", saved().getString("Info", "").split(",")[0]);
		// A second cover instance replaces the one behind the first view and becomes active.
		assertTrue(host.waitFor(() -> Host.screen("scene0") != firstCover
				&& Host.screen("scene0") instanceof StageMapScreen && !Host.screen("scene0").inactive, 20000));
		// 100 ms later the game's view is still shown, so the first view did not come back.
		host.pump(100);
		assertTrue(host.shownView() instanceof GameView);
	}

	// The loop draws the select screen; legacy graphics cannot draw a bitmap that is partly off canvas.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLoopReadsATouchAsItWasDispatched() {
		host = Host.atCover();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, action, 400, 240, 0);
			// The event goes through the root view, as a device would send it, and not straight to
			// a screen.
			host.root().dispatchTouchEvent(e);
			// The framework recycles the event once it is handled and hands it out again for the next one.
			e.recycle();
			assertSame(e, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
			// 120 ms is more than two of the game's 50 ms frames, so the loop reads the touch
			// after its object has been reused.
			host.pump(120);
		}
		assertTrue(host.waitFor(() -> Host.screen("scene0") instanceof SelectScene, 20000));
	}

	@Test
	public void coverStartOpensWorldsAndBackOpensExit() {
		host = new Host(false);
		// Marks the tutorial watched and saves it before the cover is built; the cover's tap is
		// then expected to lead to the world select.
		Info.instance.tutorialWatched[0] = 1;
		SaveStore.save("Info", Info.instance);
		StageMapScreen cover = new StageMapScreen();
		cover.start();
		// Back queues the exit screen with the cover as its parent; the cover stays unfinished
		// until the start tap.
		cover.onKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(next() instanceof ExitScreen);
		assertSame(cover, next().parent);
		tap(cover, 400, 240);
		assertTrue(next() instanceof SelectScene);
		assertTrue(cover.finished);
	}

	@Test
	public void worldTilesOpenLockOrAskToBuy() throws Exception {
		host = new Host(false);
		// Opens world 3's first level and saves it, so the purchase step below is the only thing
		// still in the way.
		LevelData.current.levels[3][0][0] = 1;
		SaveStore.save("Level0", LevelData.current);
		// World 2 in the home slot: tiles 1, 2, 3 at x 24, 290, 556 (each 220 wide).
		SelectScene worlds = new SelectScene(2);
		worlds.start();
		Screen before = next();
		// The middle tile leaves the queued screen as it was.
		tap(worlds, 400, 200);
		assertSame(before, next());

		// The right-hand tile (x 556 to 776) asks to buy: the scene registers as the pay callback
		// with index 1.
		tap(worlds, 660, 200);
		assertSame(worlds, MainActivity.payResultCallback);
		assertEquals(1, MainActivity.payIndex);
		// Idling the main looper delivers the pay answer; with answer 1, Role field 4 stays 0 and
		// nothing is queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, RoleData.current.values[4]);
		assertSame(before, next());

		PayLauncher.answerWith(0);
		// With answer 0, Role field 4 is saved as "1", yet this tap still only buys; the next tap
		// opens chapter 3's level select.
		tap(worlds, 660, 200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", saved().getString("Role", "").split(",")[4]);
		assertSame(before, next());
		tap(worlds, 660, 200);
		assertTrue(next() instanceof LevelSelect);
		assertEquals(3, field(next(), "chapter"));
	}

	@Test
	public void tenMinuteGiftGivesOneProp() throws Exception {
		host = new Host(false);
		// 600000 ms of saved play time is ten minutes, enough for one gift.
		RoleData.current.values[1] = 600000;
		SaveStore.save("Role", RoleData.current);
		SelectScene worlds = new SelectScene(0);
		worlds.start();
		// Play time from here: GameView's pause clock is static and outlives earlier tests.
		GameView.resetTimer();
		worlds.update();
		tap(worlds, 50, 431);
		// The two prop counts start at 3 each, so 7 means exactly one prop was given; play time is
		// then saved back as "0".
		assertEquals(7, PropData.get(1).add(0) + PropData.get(2).add(0));
		assertEquals(PropData.current.serialize(), saved().getString("Props", ""));
		assertEquals("0", saved().getString("Role", "").split(",")[1]);
		Screen before = next();
		tap(worlds, 400, 200);
		assertSame("the dialog takes the touches", before, next());
		// Closes the dialog; a second gift tap then gives nothing, because the saved time is now
		// 0.
		tap(worlds, 400, 317);
		worlds.update();
		tap(worlds, 50, 431);
		assertEquals(7, PropData.get(1).add(0) + PropData.get(2).add(0));
		tap(worlds, 400, 200);
		assertTrue(next() instanceof LevelSelect);
	}

	@Test
	public void levelSelectStartsUnlockedOnlyAndGoesBack() throws Exception {
		host = new Host(false);
		// Opens world 1's first level and saves it; the slot at x 400 stays locked, so tapping it
		// queues nothing.
		LevelData.current.levels[1][0][0] = 1;
		SaveStore.save("Level0", LevelData.current);
		LevelSelect levels = new LevelSelect(1, -1);
		levels.start();
		Screen before = next();
		tap(levels, 400, 200);
		assertSame(before, next());
		tap(levels, 160, 200);
		assertTrue(next() instanceof LevelScene);
		assertEquals(1, field(next(), "worldIndex"));
		assertEquals(0, field(next(), "levelIndex"));
		// The back button queues the world select with level 1, the world the level select came
		// from.
		tap(levels, 738, 449);
		assertTrue(next() instanceof SelectScene);
		assertEquals(1, field(next(), "level"));
	}
}
