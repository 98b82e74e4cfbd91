/*
 * Robolectric tests that drive the game's screens through a Host harness. They feed touches
 * straight into each Screen's onTouch, step screens with update, and idle the main looper so
 * posted messages run, then check the static game data, the SharedPreferences files and which
 * screen is held as "scene1". The shared host field is closed after each test, and the static
 * PayLauncher answer is set back to 1 so later tests again meet an unpaid store.
 */
package com.ly.a07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.TutorialVideo;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Music;
import com.ly.a07.engine.Score;
import com.ly.a07.engine.SoundPlayer;
import com.ly.a07.scene.AboutScene;
import com.ly.a07.scene.ExitScreen;
import com.ly.a07.scene.GameView;
import com.ly.a07.scene.HelpScreen;
import com.ly.a07.scene.HonorScreen;
import com.ly.a07.scene.Screen;
import com.ly.a07.scene.SelectScene;
import com.ly.a07.scene.ShopScreen;
import com.ly.a07.scene.StageMapScreen;
import com.ly.pay.PayLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** The shop, honour board, help, about and exit screens, the video-mode exit dialog, volumes and pausing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGameSurface.class)
public class ScreensTest {
	/**
	 * Each test sets this; tearDown closes it so the next test starts with a fresh activity, and
	 * it stays null if a test fails before building one.
	 */
	private Host host;

	@After
	public void tearDown() {
		if (host != null)
			host.close();
	}

	/**
	 * Both down time and event time are 0, with no meta state; screens here read only the action
	 * and position.
	 */
	private static void touch(Screen s, int action, int x, int y) {
		s.onTouch(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Down and up land on the same point, because some screens act only on release: the honour
	 * board keeps state 0 after ACTION_DOWN and changes on ACTION_UP.
	 */
	private static void tap(Screen s, int x, int y) {
		touch(s, MotionEvent.ACTION_DOWN, x, y);
		touch(s, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Runs the messages posted to the main looper; a paid purchase reaches the shop only through
	 * such a message.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void update(Screen s, int times) {
		for (int i = 0; i < times; i++)
			s.update();
	}

	private SharedPreferences prefs(String name) {
		return host.activity.getSharedPreferences(name, 0);
	}

	// Screen points from the sprites (offsets from 400,240): ShopUI rects 9, 10 (Buy) and 6 (back);
	// Dialog_Buy rects 0 (confirm) and 1 (cancel); the back button BtnBack 100x50 at 688,424.
	private static final int HINT_BUY = 240, TIME_BUY = 560, BUY_Y = 355;

	/**
	 * Taps one of the Buy rects, then the purchase dialog's confirm spot (Dialog_Buy rect 0).
	 */
	private static void buy(ShopScreen shop, int x) {
		tap(shop, x, BUY_Y);
		tap(shop, 305, 311);
	}

	@Test
	public void shopGrantsAPackOnlyWhenPaid() {
		host = new Host(false);
		Screen parent = new StageMapScreen();
		ShopScreen shop = new ShopScreen(parent);
		shop.start();
		SharedPreferences save = prefs("SaveTD");

		// With the stub's default answer 1 (not paid), the confirm grants nothing and writes no
		// "Props" entry.
		buy(shop, HINT_BUY);
		idle();
		assertEquals(3, PropData.get(1).add(0));
		assertEquals(3, PropData.get(2).add(0));
		assertFalse(save.contains("Props"));

		try {
			// Code 0 means paid for every launch until the finally block restores 1.
			PayLauncher.answerWith(0);
			// Cancel closes the dialog: its confirm spot then buys nothing.
			tap(shop, HINT_BUY, BUY_Y);
			tap(shop, 495, 311);
			tap(shop, 305, 311);
			idle();
			assertEquals(3, PropData.get(1).add(0));

			buy(shop, HINT_BUY);
			assertEquals("granted only through the posted pay message", 3, PropData.get(1).add(0));
			idle();
			// A pack adds 5 to the count: 3 + 5 = 8. It is saved as "8,3" for props 1 and 2.
			assertEquals(8, PropData.get(1).add(0));
			assertEquals("8,3", save.getString("Props", null));
			buy(shop, TIME_BUY);
			idle();
			assertEquals(8, PropData.get(2).add(0));
			assertEquals("8,8", save.getString("Props", null));
		} finally {
			PayLauncher.answerWith(1);
		}

		// Centre of BtnBack: 688 + 100/2 = 738 and 424 + 50/2 = 449.
		tap(shop, 738, 449);
		assertTrue(shop.finished);
		assertSame(parent, Host.screen("scene1"));
	}

	@Test
	public void honourBoardZoomsOnlyAnUnlockedMedal() {
		host = new Host(false);
		HonorScreen honor = new HonorScreen(new StageMapScreen());
		honor.start();
		// Slot 0 of row 0 is 84,78 100x100; slots step 800/3 px. World 1 is locked.
		tap(honor, 400, 128);
		update(honor, 5);
		assertEquals(0, honor.state);

		// 134,128 is the centre of slot 0: 84 + 50 and 78 + 50.
		touch(honor, MotionEvent.ACTION_DOWN, 134, 128);
		assertEquals(0, honor.state);
		touch(honor, MotionEvent.ACTION_UP, 134, 128);
		// The state moves to 3 on release, not on press, then stays 3 for three updates and
		// becomes 4 on the fourth.
		assertEquals(3, honor.state);
		update(honor, 3);
		assertEquals(3, honor.state);
		update(honor, 1);
		assertEquals(4, honor.state);
		update(honor, 5);
		assertEquals("shown until the next release", 4, honor.state);
		// Any release in state 4 starts the close (state 5), which takes four updates to return to
		// 0.
		tap(honor, 600, 400);
		assertEquals(5, honor.state);
		update(honor, 4);
		assertEquals(0, honor.state);
	}

	@Test
	public void honourBoardFlickCoastsWhileBrowsing() {
		host = new Host(false);
		// Marks world 1's first level in the current level data and saves it before the board
		// starts, so medal 1 counts as unlocked.
		LevelData.current.levels[1][0][0] = 1;
		SaveStore.save("Level0", LevelData.current);
		HonorScreen honor = new HonorScreen(new StageMapScreen());
		honor.start();
		// A quick flick left, above the rows: they follow it 80 px, then coast about one slot further,
		// so medal 1 stands where medal 0 did.
		touch(honor, MotionEvent.ACTION_DOWN, 600, 30);
		touch(honor, MotionEvent.ACTION_MOVE, 580, 30);
		touch(honor, MotionEvent.ACTION_MOVE, 500, 30);
		touch(honor, MotionEvent.ACTION_UP, 500, 30);
		update(honor, 30);
		tap(honor, 134, 128);
		assertEquals(3, honor.state);
	}

	@Test
	public void helpAndAboutBackReturnToTheirParent() {
		host = new Host(false);
		Screen parent = new StageMapScreen();
		// Each screen is made current before it starts, and its back button must hand "scene1"
		// back to the shared parent.
		for (Screen s : new Screen[] {new HelpScreen(parent), new AboutScene(parent)}) {
			GameView.switchScene(s);
			s.start();
			tap(s, 738, 449);
			assertTrue(s.finished);
			assertSame(parent, Host.screen("scene1"));
		}
	}

	@Test
	public void exitScreenReturnsOrSavesPlayTimeAndFinishes() {
		host = new Host(false);
		Screen parent = new StageMapScreen();
		// ExitUI rect 0 (exit) is 230,260 150x50, rect 1 (return) 420,260.
		Score score = new Score(host.activity);
		score.setValue(5000);
		RoleData.current.values[1] = 1000;
		SaveStore.save("Role", RoleData.current);
		GameView.resetTimer();
		// Waits until at least 50 ms of play time have passed, so the time added on exit cannot be
		// zero.
		assertTrue(host.waitFor(() -> GameView.elapsedTime() >= 50, 20000));
		// Opening the dialog and returning counts no time.
		ExitScreen stay = new ExitScreen(parent);
		GameView.switchScene(stay);
		stay.start();
		tap(stay, 495, 285);
		assertSame(parent, Host.screen("scene1"));
		assertFalse(host.activity.isFinishing());
		assertEquals(5000, score.getValue());

		// lo is the play time before the exit tap, and hi adds the wall time the tap took, so the
		// time added must lie between them.
		long t0 = System.currentTimeMillis(), lo = GameView.elapsedTime();
		ExitScreen exit = new ExitScreen(parent);
		exit.start();
		tap(exit, 305, 285);
		long hi = lo + System.currentTimeMillis() - t0;

		// The exit adds the play time both to RoleData value 1 and to the score, then saves Role.
		long added = RoleData.current.values[1] - 1000, scored = score.getValue() - 5000;
		assertTrue(added + " of " + lo + ".." + hi, added >= lo && added <= hi);
		assertTrue(scored + " of " + lo + ".." + hi, scored >= lo && scored <= hi);
		assertEquals(RoleData.current.serialize(), prefs("SaveTD").getString("Role", null));
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void backInVideoModeAsksBeforeExiting() {
		host = new Host(false);
		// Before any video starts, Back opens no dialog.
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull("game mode leaves Back to the game", ShadowAlertDialog.getLatestAlertDialog());

		TutorialVideo.play(1, 0);
		idle();
		assertSame(MainActivity.getSurfaceView(), host.shownView());
		host.key(KeyEvent.KEYCODE_BACK);
		AlertDialog stay = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(stay.isShowing());
		// The negative button keeps the app running; the dialog closes.
		stay.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(stay.isShowing());
		assertFalse(host.activity.isFinishing());

		host.key(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// Each Back press builds a new dialog, so the second one is a different object.
		assertNotSame(stay, exit);
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void videoModeTakesAPauseBeforeItsPlayerAndFallsBackWhenItCannotPlay() {
		host = new Host(false);
		TutorialVideo.play(1, 0);
		idle();
		// Media the player cannot take: setting it up throws, and the game goes on as after the video.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		// surfaceCreated is called by hand with the shown view's holder, so the video tries to set
		// up its player now.
		TutorialVideo.getInstance().surfaceCreated(MainActivity.getSurfaceView().getHolder());
		idle();
		assertTrue(host.shownView() instanceof GameView);
		// The first field of the saved "Info" entry becomes "1" once the game goes on as after the
		// video.
		assertEquals("1", prefs("SaveTD").getString("Info", "").split(",")[0]);
		assertTrue(Host.screen("scene1") instanceof StageMapScreen);

		// Paused in video mode before its surface gives it a player.
		TutorialVideo.play(1, 0);
		idle();
		// Pausing here happens before surfaceCreated has run, so no player exists yet; the surface
		// view stays shown.
		host.controller.pause();
		assertSame(MainActivity.getSurfaceView(), host.shownView());
	}

	@Test
	public void volumeKeysAreSavedAndAppliedAtTheNextStart() {
		host = new Host(false);
		// One press raises both the sound and the music volume, to 6.
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, SoundPlayer.volume);
		assertEquals(6, Music.volume);
		for (int i = 0; i < 3; i++)
			host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(3, SoundPlayer.volume);
		assertEquals(3, Music.volume);
		// Both volumes are saved in "Options", 6 − 3 = 3, and a new host reads them back at start.
		assertEquals(3, prefs("Options").getInt("OptionsSound_VOLUME", -1));
		assertEquals(3, prefs("Options").getInt("OptionsMusic_VOLUME", -1));

		host.close();
		host = new Host(false);
		assertEquals(3, SoundPlayer.volume);
		assertEquals(3, Music.volume);

		// With sound switched off, the next start sets the sound volume to 0 and soundOn to false,
		// while the music volume keeps its saved 3.
		prefs("Options").edit().putBoolean("OptionsSound", false).commit();
		host.close();
		host = new Host(false);
		assertEquals(0, SoundPlayer.volume);
		assertEquals(3, Music.volume);
		assertFalse(GameConfig.soundOn);
	}

	private static boolean musicPlaying() {
		try {
			// Reads Music's private static player field; a null player counts as not playing.
			Field f = Music.class.getDeclaredField("player");
			f.setAccessible(true);
			MediaPlayer p = (MediaPlayer) f.get(null);
			return p != null && p.isPlaying();
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test instead of reading as silence.
			throw new AssertionError(e);
		}
	}

	// The loop draws the select screen; legacy graphics cannot draw a bitmap that is partly off canvas.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pausingTheAppPausesTheGameAndItsMusic() {
		// The cover's start button opens the select.
		host = Host.atCover();
		host.tap(400, 240);
		// Waits up to 20 s for the select scene to have drawn at least one frame with the music
		// playing.
		assertTrue(host.waitFor(() -> Host.screen("scene0") instanceof SelectScene
				&& Host.screen("scene0").frames > 0 && musicPlaying(), 20000));
		Screen select = Host.screen("scene0");

		host.controller.pause();
		assertFalse(musicPlaying());
		// The first pump lets a step that was already running finish, so the frame count read
		// after it must hold through the next 500.
		host.pump(200);
		int frames = select.frames;
		host.pump(500);
		assertEquals("no steps while paused", frames, select.frames);

		host.controller.resume();
		assertTrue(host.waitFor(() -> select.frames > frames && musicPlaying(), 20000));
	}
}
