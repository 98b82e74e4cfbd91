/*
 * Checks the rules the screens are built on: level unlocking, prop counts, save round trips,
 * hidden-item hits, number and image drawing at anchors, and the asset bucket chosen at start.
 * Tests that need preferences, assets or GameConfig build a Host without a display; the rest work
 * on plain objects. The drawing tests paint into bitmaps under native graphics and read single
 * pixels back, so each expectation is a position worked out from the sizes involved.
 */
package com.ly.a07;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;
import com.ly.a07.core.Info;
import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.engine.Frame;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the menu and level jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGameSurface.class)
public class RulesTest {
	private Host host;

	@After
	public void tearDown() {
		if (host != null)
			host.close();
		// Only the tablet buckets set it; a new process starts at 0.
		GameConfig.screenType = 0;
	}

	@Test
	public void unlockAndHasNextAtWorldEnds() {
		LevelData d = new LevelData();
		d.unlock(0, 0);
		assertEquals(1, d.levels[0][1][0]);
		assertEquals(0, d.levels[0][2][0]);
		d.unlock(2, 2);
		assertEquals(1, d.levels[3][0][0]);
		assertEquals(0, d.levels[2][0][0]);
		d.unlock(6, 2);
		assertTrue(d.hasNext(0, 2));
		assertTrue(d.hasNext(6, 1));
		assertFalse(d.hasNext(6, 2));
	}

	@Test
	public void propCounts() {
		host = new Host(false);
		PropData.Prop hints = PropData.get(1);
		// add returns the new count: hints start at 3, so adding 2 gives 5, taking 5 gives 0 and
		// adding 0 just reads it. After unlock, every add returns -1, whatever the amount.
		assertEquals(5, hints.add(2));
		assertEquals(0, hints.add(-5));
		assertEquals(0, hints.add(0));
		assertEquals(1, hints.add(1));
		hints.unlock();
		assertEquals(-1, hints.add(0));
		assertEquals(-1, hints.add(5));
		assertEquals(3, PropData.get(2).add(0));
	}

	@Test
	public void savablesRoundTripAndMissingKeyKeepsDefaults() {
		host = new Host(false);
		RoleData role = new RoleData();
		SaveStore.load("Role", role);
		// A key never saved leaves the object as constructed: five zero role values and the
		// default level table.
		assertArrayEquals(new int[5], role.values);
		LevelData level = new LevelData();
		SaveStore.load("Level0", level);
		assertArrayEquals(new LevelData().levels, level.levels);

		role.values = new int[] {120, 34000, 0, 1, 1};
		SaveStore.save("Role", role);
		RoleData role2 = new RoleData();
		SaveStore.load("Role", role2);
		assertArrayEquals(role.values, role2.values);

		level.unlock(3, 2);
		level.levels[1][2][3] = 3;
		SaveStore.save("Level0", level);
		LevelData level2 = new LevelData();
		SaveStore.load("Level0", level2);
		assertArrayEquals(level.levels, level2.levels);

		Info info = new Info();
		info.tutorialWatched[0] = 1;
		info.tutorialWatched[6] = 1;
		SaveStore.save("Info", info);
		Info info2 = new Info();
		SaveStore.load("Info", info2);
		assertArrayEquals(info.tutorialWatched, info2.tutorialWatched);

		PropData.get(1).unlock();
		PropData.get(2).add(4);
		SaveStore.save("Props", PropData.current);
		// Clears both counts before loading, so the 7 below (3 + 4) and the -1 can only come from
		// the saved string.
		PropData.current.deserialize("0,0");
		SaveStore.load("Props", PropData.current);
		assertEquals(-1, PropData.get(1).add(0));
		assertEquals(7, PropData.get(2).add(0));
	}

	@Test
	public void hiddenItemsAreFoundOnce() {
		host = new Host(false);
		String path = "Anim/Map/GameMapMoney";
		AnimSprite items = new AnimSprite(new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), true),
				GameConfig.centerX, GameConfig.centerY);
		// World 0: item 0 at (78, 295), 1 at (616, 509), 2 at (1070, 261), 5 at (128, 482); all 40x40.
		items.setAction(0, -1);
		// setCount(3) makes the first three items targets, so item 5 never hits.
		items.setCount(3);
		assertNull(items.hitItem(300, 300, 20, 20));
		assertNull("item 5 is not a target", items.hitItem(148, 502, 10, 10));
		Frame f = items.hitItem(125, 315, 20, 20);
		assertNotNull("the box reaches into the rect", f);
		assertArrayEquals(new int[] {78, 295, 40, 40}, new int[] {f.x, f.y, f.width, f.height});
		// Item 0 is found once: the same spot misses right after the hit.
		assertNull(items.hitItem(98, 315, 10, 10));
		// findUnpicked hands out the remaining targets in index order (item 1 at x 616, then item
		// 2 at x 1070) and gives null when none are left.
		assertEquals(616, items.findUnpicked().x);
		assertEquals(1070, items.findUnpicked().x);
		assertNull(items.findUnpicked());
		items.setCount(3);
		// Calling setCount again clears the finds, so item 0 hits once more.
		assertNotNull(items.hitItem(98, 315, 10, 10));
	}

	private static Graphics canvasOn(Bitmap target) {
		Graphics g = new Graphics();
		g.setPaint(new Paint());
		g.setCanvas(new Canvas(target));
		return g;
	}

	private static int cellColour(int i) {
		// Gives each of the 11 cells a different colour, so a sampled pixel shows which cell was
		// drawn.
		return Color.rgb(20 * i, 255 - 20 * i, 128);
	}

	/** Pixels of row y from x, one a cell of 5 px (sampled at each cell's middle). */
	private static int[] cells(Bitmap b, int x, int y, int n) {
		int[] out = new int[n];
		for (int i = 0; i < n; i++)
			out[i] = b.getPixel(x + 5 * i + 2, y);
		return out;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawNumberDigitsSingleAndAnchor() {
		// An 11-cell strip, each cell 5x4 px, serves as the glyph sheet drawNumber cuts from.
		Bitmap strip = Bitmap.createBitmap(55, 4, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(strip);
		Paint p = new Paint();
		for (int i = 0; i < 11; i++) {
			p.setColor(cellColour(i));
			c.drawRect(5 * i, 0, 5 * i + 5, 4, p);
		}
		Bitmap out = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		Graphics g = canvasOn(out);
		SpriteDrawer.drawNumber(g, strip, false, 307, 11, 10, 5, 4097);
		// With anchor 4097 at (10, 5), 307 draws cells 3, 0 and 7 over x 10 to 25; samples at x 7
		// and 27 stay empty, and rows 4 and 9 show the glyphs span only y 5 to 8.
		assertArrayEquals(new int[] {0, cellColour(3), cellColour(0), cellColour(7), 0}, cells(out, 5, 6, 5));
		assertEquals(0, out.getPixel(12, 4));
		assertEquals(0, out.getPixel(12, 9));

		SpriteDrawer.drawNumber(g, strip, true, 11, 11, 50, 20, 4097);
		// With the flag true, 11 draws the single cell 10, covering x 50 to 55 at y 20.
		assertArrayEquals(new int[] {0, cellColour(10), 0}, cells(out, 45, 21, 3));

		// Centred both ways at (80, 30): a 10x4 block from (75, 28).
		SpriteDrawer.drawNumber(g, strip, false, 42, 11, 80, 30, 65552);
		assertArrayEquals(new int[] {0, cellColour(4), cellColour(2), 0}, cells(out, 70, 28, 4));
		assertEquals(0, out.getPixel(77, 27));
		assertEquals(cellColour(4), out.getPixel(77, 31));
		assertEquals(0, out.getPixel(77, 32));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawImageAnchors() {
		// A solid 10x6 image, so each case checks both inner corners and one pixel past every
		// edge.
		Bitmap b = Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Graphics g = canvasOn(out);
		// anchor, x, y, then the top-left corner it must give
		int[][] cases = {{4097, 20, 20, 20, 20}, {65552, 50, 50, 45, 47}, {0x100 | 0x100000, 90, 90, 80, 84},
				{4352, 60, 10, 50, 10}, {1048592, 30, 90, 25, 84}};
		for (int[] k : cases) {
			out.eraseColor(0);
			g.drawImage(b, k[1], k[2], k[0]);
			String at = "anchor " + k[0];
			assertEquals(at, Color.RED, out.getPixel(k[3], k[4]));
			assertEquals(at, Color.RED, out.getPixel(k[3] + 9, k[4] + 5));
			assertEquals(at, 0, out.getPixel(k[3] - 1, k[4]));
			assertEquals(at, 0, out.getPixel(k[3], k[4] - 1));
			assertEquals(at, 0, out.getPixel(k[3] + 10, k[4] + 5));
			assertEquals(at, 0, out.getPixel(k[3] + 9, k[4] + 6));
		}
	}

	private static void assertBucket(String resPath, int screenType, int textFontSize) {
		// All three values are static and are set while the activity starts, so they are read
		// after the Host is built.
		assertEquals(resPath, GameConfig.resPath);
		assertEquals(screenType, GameConfig.screenType);
		assertEquals(textFontSize, GameConfig.textFontSize);
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	public void bucket1280x720() {
		host = new Host(false);
		// The host requests no orientation, so the width picks the bucket: a tablet not 720 wide.
		assertBucket("res8001280", 2, 27);
	}

	@Test
	public void bucket800x480() {
		host = new Host(false);
		// 800x480 gives screen type 0 and text size 24.
		assertBucket("res480800", 0, 24);
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land-mdpi")
	public void bucket480x320() {
		host = new Host(false);
		// A smaller screen keeps type 0 but halves the text size to 12 and uses the 320x480
		// assets.
		assertBucket("res320480", 0, 12);
	}
}
