package com.ly.a07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;
import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.scene.AboutScene;
import com.ly.a07.scene.HelpScreen;
import com.ly.a07.scene.LevelScene;
import com.ly.a07.scene.LevelSelect;
import com.ly.a07.scene.Screen;
import com.ly.a07.scene.SelectScene;
import com.ly.a07.scene.ShopScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** A level of world 0 driven update by update: finds, misses, props, the pause panel and the result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGameSurface.class)
public class LevelTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host(false);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private static void touch(Screen s, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		s.onTouch(e);
		e.recycle();
	}

	private static void tap(Screen s, int x, int y) {
		touch(s, MotionEvent.ACTION_DOWN, x, y);
		touch(s, MotionEvent.ACTION_UP, x, y);
	}

	private static void ticks(Screen s, int n) {
		for (int i = 0; i < n; i++)
			s.update();
	}

	/** LevelScene's own count (targetsLeft, movesLeft, resultStars, resultPhase, levelIndex). */
	private static int get(LevelScene s, String name) {
		try {
			Field f = LevelScene.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(s);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** World 0's level in play: 1-1 opens on its tutorial, closed by a release; then 75 updates of countdown. */
	private static LevelScene play(int level) {
		LevelScene s = new LevelScene(0, level);
		s.start();
		if (level == 0) {
			assertEquals(0, s.state);
			tap(s, 400, 240);
		}
		assertEquals(1, s.state);
		ticks(s, 74);
		assertEquals(1, s.state);
		ticks(s, 1);
		assertEquals(2, s.state);
		return s;
	}

	/**
	 * Brings world 0's item i into view and taps where it shows. The maps are 1200x800 and the
	 * play area 800x376 (between the 40 px top bar and the 64 px bottom bar), so the camera runs
	 * over 0..400 and 0..424. One drag first pulls the map to its top-left corner, then on to the
	 * camera that puts the item mid-screen; it ends far from where it began, so it is no tap. The
	 * map layer shows the point (mx, my) at (mx - cameraX, my - cameraY + 40).
	 */
	private static void tapItem(LevelScene s, int i) {
		AnimSprite items = new AnimSprite(new AnimFile("Anim/Map/GameMapMoney.anu",
				SpriteDrawer.readText("Anim/Map/GameMapMoney.txt"), true), 0, 0);
		int[] r = items.getRect(i);
		int mx = r[0] + r[2] / 2, my = r[1] + r[3] / 2;
		int cx = Math.max(0, Math.min(400, mx - 400)), cy = Math.max(0, Math.min(424, my - 188));
		touch(s, MotionEvent.ACTION_DOWN, 400, 200);
		touch(s, MotionEvent.ACTION_MOVE, 1400, 1200);
		touch(s, MotionEvent.ACTION_MOVE, 1400 - cx, 1200 - cy);
		touch(s, MotionEvent.ACTION_UP, 1400 - cx, 1200 - cy);
		tap(s, mx - cx, my - cy + 40);
	}

	/**
	 * Plays world 0's level to its result with `left` moves left: misses (two each, at a spot of
	 * the centred map with no item) and 20 updates for an odd one; then every target is tapped,
	 * unless the moves ran out. Play ends 15 updates later.
	 */
	private static LevelScene result(int level, int left) {
		LevelScene s = play(level);
		int burn = LevelData.current.levels[0][level][2] - left;
		for (; burn >= 2; burn -= 2)
			tap(s, 400, 100);
		ticks(s, 20 * burn);
		assertEquals(left, get(s, "movesLeft"));
		for (int i = 0; left > 0 && i < LevelData.current.levels[0][level][1]; i++)
			tapItem(s, i);
		assertEquals(left > 0 ? 0 : LevelData.current.levels[0][level][1], get(s, "targetsLeft"));
		ticks(s, 14);
		assertEquals(2, s.state);
		ticks(s, 1);
		assertEquals(5, s.state);
		return s;
	}

	/** The result panel's phase once its stars have settled: 5 the honour medal, 4 waiting for a button. */
	private static int phaseAfterStars(LevelScene s) {
		for (int i = 0; i < 100 && get(s, "resultPhase") < 4; i++)
			s.update();
		return get(s, "resultPhase");
	}

	private static String saved(String key) {
		return MainActivity.loadPrefs("SaveTD").getString(key, "");
	}

	@Test
	public void aTapCountsAnItemOnceAMissCostsTwoAndThePropsAreSpent() {
		LevelScene s = play(0);
		assertEquals(5, get(s, "targetsLeft"));
		assertEquals(60, get(s, "movesLeft"));
		tapItem(s, 1);
		assertEquals(4, get(s, "targetsLeft"));
		assertEquals(60, get(s, "movesLeft"));
		tapItem(s, 1); // found already: a miss
		assertEquals(4, get(s, "targetsLeft"));
		assertEquals(58, get(s, "movesLeft"));

		tap(s, 50, 448); // hint, GameUI rect 4: finds an item 15 updates later
		assertEquals(2, PropData.get(1).add(0));
		assertEquals("2,3", saved("Props"));
		ticks(s, 14);
		assertEquals(4, get(s, "targetsLeft"));
		ticks(s, 1);
		assertEquals(3, get(s, "targetsLeft"));

		tap(s, 750, 448); // time, rect 5: 200 updates would cost 10 moves without it
		assertEquals(2, PropData.get(2).add(0));
		assertEquals("2,2", saved("Props"));
		ticks(s, 200);
		assertEquals(58, get(s, "movesLeft"));
		ticks(s, 220); // it runs out
		assertTrue(get(s, "movesLeft") < 58);

		PropData.get(1).add(-2);
		tap(s, 50, 448);
		assertEquals(4, s.state);
		tap(s, 305, 325); // the dialog's shop button
		assertTrue(Host.screen("scene1") instanceof ShopScreen);
		assertSame(s, Host.screen("scene1").parent);
		assertEquals(2, s.state);
	}

	@Test
	public void findingAllTargetsEndsPlayWithItsResultSavedAndTheResultButtonsWork() {
		LevelScene s = result(0, 60);
		assertEquals(3, get(s, "resultStars"));
		assertEquals(50, RoleData.current.values[0]);
		assertEquals(1, LevelData.current.levels[0][1][0]);
		ticks(s, 100); // the panel rises, the stars grow, then it waits for a button

		tap(s, 400, 251); // select
		assertTrue(Host.screen("scene1") instanceof SelectScene);
		tap(s, 540, 251); // next: the level select that goes on to level 2 at once
		Screen next = Host.screen("scene1");
		assertTrue(next instanceof LevelSelect);
		next.start();
		next.update();
		assertEquals(1, get((LevelScene) Host.screen("scene1"), "levelIndex"));
		tap(s, 260, 251); // replay
		assertEquals(1, s.state);
		ticks(s, 75);
		assertEquals(2, s.state);
		assertEquals(5, get(s, "targetsLeft"));

		host.close();
		host = new Host(false); // a new start: the saved result is all it has
		assertEquals(0, LevelData.current.levels[0][1][0]);
		LevelSelect select = new LevelSelect(0, -1);
		select.start();
		tap(select, 400, 200); // level 2's slot
		assertTrue(Host.screen("scene1") instanceof LevelScene);
		assertEquals(3, LevelData.current.levels[0][0][3]);
		assertEquals(50, RoleData.current.values[0]);
	}

	@Test
	public void thePausePanelsButtons() {
		LevelScene s = play(0);
		tap(s, 400, 100); // a miss, undone by the restart below
		assertEquals(58, get(s, "movesLeft"));
		tap(s, 48, 20); // pause, GameUI rect 3
		assertEquals(3, s.state);
		ticks(s, 40);
		assertEquals(58, get(s, "movesLeft"));
		tap(s, 620, 136); // continue: the panel slides out
		ticks(s, 10);
		assertEquals(2, s.state);

		tap(s, 48, 20);
		ticks(s, 10);
		tap(s, 620, 190); // help
		assertTrue(Host.screen("scene1") instanceof HelpScreen);
		assertSame(s, Host.screen("scene1").parent);
		tap(s, 620, 352); // about
		assertTrue(Host.screen("scene1") instanceof AboutScene);
		assertSame(s, Host.screen("scene1").parent);
		tap(s, 620, 418); // shop, PauseUI rect 6
		assertTrue(Host.screen("scene1") instanceof ShopScreen);
		assertSame(s, Host.screen("scene1").parent);
		tap(s, 620, 244); // select
		assertTrue(Host.screen("scene1") instanceof SelectScene);
		tap(s, 620, 298); // restart
		assertEquals(1, s.state);
		ticks(s, 75);
		assertEquals(2, s.state);
		assertEquals(60, get(s, "movesLeft"));
	}

	@Test
	public void starsFollowMovesLeftCoinsFollowStarsStoredStarsOnlyRiseAndNineBringTheHonourMedal() {
		LevelData.current.levels[0][1][3] = 3;
		SaveStore.save("Level0", LevelData.current);
		// level, moves left, stars, coins paid, stored stars after, next level open, phase after the stars
		int[][] runs = {{0, 0, 0, 0, 0, 0, 4}, {0, 10, 1, 10, 1, 1, 4}, {0, 21, 3, 50, 3, 1, 4},
				{0, 20, 2, 30, 3, 1, 4}, {2, 11, 2, 40, 2, 1, 4}, {2, 1, 1, 20, 2, 1, 4},
				{2, 21, 3, 60, 3, 1, 5}, {2, 21, 3, 60, 3, 1, 4}};
		for (int[] run : runs) {
			String at = "level " + run[0] + ", " + run[1] + " moves left";
			int coins = RoleData.current.values[0];
			LevelScene s = result(run[0], run[1]);
			assertEquals(at, run[2], get(s, "resultStars"));
			assertEquals(at, run[3], RoleData.current.values[0] - coins);
			assertEquals(at, run[4], LevelData.current.levels[0][run[0]][3]);
			int[] next = run[0] < 2 ? LevelData.current.levels[0][run[0] + 1] : LevelData.current.levels[1][0];
			assertEquals(at, run[5], next[0]);
			// 5: the world's stars reached 9 (3 + 3 + 3) with an improvement; not when 9 was there before
			assertEquals(at, run[6], phaseAfterStars(s));
		}
	}
}
