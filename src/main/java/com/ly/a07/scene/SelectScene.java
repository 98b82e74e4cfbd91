/*
 * Shows a level-selection screen with a horizontally dragged strip of eight level pictures, a back
 * button, two buttons that open HonorScreen and ShopScreen, and a ten-minute countdown whose
 * expiry lets the player claim one random prop. loadAssets has to run before start, because start
 * reads bitmap sizes and the rects of selectUi and dialogUi. onTouch turns taps into scene
 * switches, a purchase or the reward, and turns drags into changes of scrollState. update advances
 * the countdown and the fling easing, and draw renders from the same fields; state 0 is browsing
 * and 1 shows the reward dialog.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.MainActivity;
import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;
import com.ly.a07.data.GameText;
import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.engine.Frame;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.HitTest;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.Music;
import com.ly.a07.engine.SoundPlayer;
import com.ly.pay.text.ResultCallback;

import java.io.IOException;
import java.util.Random;

/** 选择关卡界面 */
public final class SelectScene extends Screen implements ResultCallback{
	
	/**
	 * Layout sprite; start copies its rects 0 to 8 into layout, and draw paints it centered.
	 */
	private AnimSprite selectUi;
	
	private Bitmap bgBitmap, overlayBitmap, backBitmap, btn0Bitmap, btn1Bitmap, picBitmaps[], boundBitmap, lockBitmap,
			lock2Bitmap, num0Bitmap, timeNumBitmap, timeBitmap;
	/** 对话框中的按钮区域和道具名称区域 */
	private int buttonRects[][];
	/** 按钮坐标 */
	private int btn0Rect[], btn1Rect[];
	/** 记录数量数字坐标 */
	private int numRect[];
	/**
	 * Rect of the level-name label; draw clips the overlay mask to it and writes
	 * GameText.levelNames[level] inside.
	 */
	private int lockRect[];
	/**
	 * Rects from selectUi: 0 timer digits, 1 count number, 2 and 3 the two buttons, 4 level name,
	 * 6 the first strip slot, 8 the time icon that claims the reward.
	 */
	private int layout[][];
	private AnimSprite dialogUi;
	/** 设置返回按钮的坐标 */
	private Frame backButton;

	/**
	 * Set by a press, or by a move that arrives without one, and cleared on release; a move only
	 * drags the strip while it is set.
	 */
	private boolean pressed = false;
	
	/** 记录按下位置 */
	private float downX;
	/** 结束拖动的位置 */
	private float upX;

	private float moveX;
	/**
	 * X of the previous move event; 0 means the next move only records its position, so the first
	 * move of each drag does not shift the strip.
	 */
	private float lastX;
	
	/** 图片偏移量 */
	private int picOffsetX;
	/** 图片偏移量 */
	private int picOffsetY;
	/** 图片的y坐标 */
	private int picY;
	
	
	/**
	 * Horizontal distance between strip slots, one third of the screen width, e.g. 160 on a
	 * 480-pixel-wide screen.
	 */
	private int itemWidth;
	
	
	private int state;
	
	/**
	 * Vertical offset of the drawn back button: 3 while it is held, 0 after release.
	 */
	private int pressY;
	
	/** 物品展示参数 */
	private int[] scrollState;
	
	/** 是否滚动 */
	private boolean moved;
	/**
	 * Lock flags per picture; the first seven come from the saved level data and the last is
	 * always true.
	 */
	private boolean[] unlocked;
	
	/**
	 * Move events counted since the last release; fewer than 5 marks the release as a swipe that
	 * flings the strip.
	 */
	private int moveCount;
	/**
	 * Index of the level whose name is drawn; start uses it to offset the strip and update
	 * recomputes it from the strip position.
	 */
	private int level;
	
	/**
	 * Milliseconds left on the countdown, recomputed each update in state 0 and possibly negative.
	 */
	private int remainTime;
	/**
	 * -1 when neither button is held, else 0 or 1 for the held button, which draw enlarges.
	 */
	private int hoverIndex;
	/**
	 * Shakes the time icon by 3 pixels, alternating sign each frame while time is up.
	 */
	private int blinkOffset;
	private boolean timeUp;
	
	/**
	 * Which prop was granted: 0 for prop 1, 1 for prop 2; it also indexes GameText.propNames in
	 * the dialog.
	 */
	private int propIndex;
	private String musicPath;
	private String clickSoundPath;
	/**
	 * True while update eases the strip toward scrollState[2]; cleared once the frame counter
	 * reaches 30.
	 */
	private boolean flinging;
	
	public SelectScene(int level) {
		this.level = level;
	}
	
	/**
	 * Keeps the strip x (scrollState[0]) between layout[6][0], the home slot, and seven slot
	 * widths further left, and restarts the fling counter at 0 when it clamps. With itemWidth 160
	 * and home x 40, x stays within -1080 to 40.
	 */
	private void clampScroll() {
		if (scrollState[0] >= layout[6][0]) {
			scrollState[0] = layout[6][0];
			scrollState[4] = 0;
		} else if (scrollState[0] < layout[6][0] - itemWidth * 7) {
			scrollState[0] = layout[6][0] - itemWidth * 7;
			scrollState[4] = 0;
		}
	}
	
	@Override
	public final void start() {
		super.start();
		// Reloads role, prop and level saves so the count, reward and lock flags reflect what
		// other scenes stored.
		SaveStore.load("Role", RoleData.current);
		SaveStore.load("Props", PropData.current);
		SaveStore.load("Level0", LevelData.current);
		
		propIndex = 0;
		backButton = new Frame();
		backButton.width = backBitmap.getWidth();
		backButton.height = backBitmap.getHeight();
		// Puts the back button in the bottom-right corner with a margin of one eighth of its size:
		// an 80-pixel-wide button gets x = screenWidth - 90.
		backButton.x = GameConfig.screenWidth - (backButton.width * 9 >> 3);
		backButton.y = GameConfig.screenHeight - (backButton.height * 9 >> 3);
		state = 0;
		hoverIndex = -1;
		buttonRects = new int[2][];
		for (int i = 0; i < buttonRects.length; i++) {
			buttonRects[i] = dialogUi.getRect(i);
		}
		layout = new int[9][];
		for (int i = 0; i < layout.length; i++) {
			layout[i] = selectUi.getRect(i);
		}
		btn0Rect = layout[2];
		btn1Rect = layout[3];
		lockRect = layout[4];
		numRect = layout[1];
		picY = layout[6][1];
		// Centers a picture inside the bound frame; the shift binds after the subtraction, so a
		// 150-wide frame and a 130-wide picture give 10. Only picture 0's size is used, so every
		// picture gets the same offset.
		picOffsetX = boundBitmap.getWidth() - picBitmaps[0].getWidth() >> 1;
		picOffsetY = boundBitmap.getHeight() - picBitmaps[0].getHeight() >> 1;
		itemWidth = GameConfig.screenWidth / 3;
		moved = false;
		scrollState = new int[5];
		scrollState[0] = layout[6][0];
		unlocked = new boolean[8];
		// The last flag is set apart, so the final picture never shows a lock; resume repeats this
		// after reloading the save.
		for (int i = 0; i < unlocked.length - 1; i++) {
			unlocked[i] = (LevelData.current.levels[i][0][0] == 1);
		}
		unlocked[unlocked.length - 1] = true;
		moveCount = 0;
		// A counter of 31 is past the easing limit of 30, so no easing runs before the first
		// release.
		scrollState[4] = 31;
		flinging = false;
		// Shifts the strip left by level slots so that picture level lands on the home slot; with
		// itemWidth 160 and level 2 the strip starts 320 pixels left.
		scrollState[0] = scrollState[0] - itemWidth * level;
		inactive = false;
	}

	@Override
	public final void onKey(KeyEvent event) {
		if (!inactive) {
			if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
					&& KeyEvent.ACTION_UP == event.getAction()) {
				GameView.switchScene(new ExitScreen(this));
			}
		}
	}

	@Override
	public final void onTouch(MotionEvent event) {
		if (!inactive) {
			touch:
			switch (state) {
			case 0:
			int x = (int) event.getX(); 
			int y = (int) event.getY(); 
			int action = event.getAction(); 
			// Cleared on every touch event, so a button shrinks back as soon as the finger leaves
			// it or lifts.
			hoverIndex = -1; 
			// The back button is tested first, and a hit other than a release ends touch
			// handling; a release still ends the drag below. A release after dragging the strip
			// does not leave the scene. pressY shifts the drawn button 3 px down while it is held.
			if (HitTest.inFrame(x, y, backButton)) {
				if (action == MotionEvent.ACTION_UP && !moved) {
					pressY = 0;
					SoundPlayer.play(clickSoundPath);
					Music.stop(musicPath);
					finished = true;
					GameView.switchScene(new StageMapScreen());
				} else {
					pressY = 3;
				}
				if (action != MotionEvent.ACTION_UP)
					break;
			}
			// Rect 2 opens HonorScreen and rect 3 opens ShopScreen. A press without release only sets
			// hoverIndex, which draw uses to enlarge that button.
			for (int i = 2; i <= 3; i++) {
				int[] rect = layout[i];
				if (HitTest.inRect(x, y, rect[0], rect[1], rect[2], rect[3])) {
					if (action == MotionEvent.ACTION_UP) {
						SoundPlayer.play(clickSoundPath);
						GameView.resetInput();
						if (i == 3) {
							GameView.switchScene(new ShopScreen(this));
							break touch;
						} 
						GameView.switchScene(new HonorScreen(this));
						break touch;
					}
					hoverIndex = i - 2;
					break touch;
				} 
			}
			// A tap on the time icon counts only after the countdown has expired. It restarts the
			// timer, zeroes the stored offset RoleData values[1], grants prop 1 or 2 at random,
			// saves both records and opens the dialog; handling then carries on into the strip and
			// drag code.
			if (timeUp) {
				int[] rect = layout[8];
				if (HitTest.inRect(x, y, rect[0], rect[1], rect[2], rect[3])) {
					if (action == MotionEvent.ACTION_UP && !moved) {
						SoundPlayer.play(clickSoundPath);     
						GameView.resetTimer();
						RoleData.current.values[1] = 0;
						SaveStore.save("Role", RoleData.current);
						propIndex = new Random().nextInt(2);
						if (propIndex == 0) {
							PropData.get(1).add(1);
						} else {
							PropData.get(2).add(1);
						} 	
						SaveStore.save("Props", PropData.current);
						state = 1;
					}
				}  
			}  
			// Only the first seven slots take taps; each slot's x moves with the strip, while y
			// and size come from layout[6].
			for (int i = 0; i < 7; i++) {
				int[] rect = layout[6];
				if (HitTest.inRect(x, y, scrollState[0] + itemWidth * i, rect[1], rect[2], rect[3])) {
					// 未解锁的关卡不响应点击
					if (!unlocked[i] && action == MotionEvent.ACTION_UP) {
						// This break leaves only the slot loop, so the drag release below still
						// runs.
						break;
					}
					if (action == MotionEvent.ACTION_UP && !moved) {
						/** 拿到角色的数据 */
						SaveStore.load("Role", RoleData.current);
						// Level 3 does not start until RoleData values[4] is set. Instead this
						// scene becomes MainActivity's payResultCallback with payIndex 1, a
						// message with what 2 is posted, and onResult sets the flag on success.
						if (i == 3 && RoleData.current.values[4] == 0) {
							System.out.println("激活计费点");
							MainActivity.payResultCallback = this; 
							MainActivity.payIndex = 1; 
							Message msg = new Message();
							msg.what = 2;
							MainActivity.postMessage(msg);
						} else {
							SoundPlayer.play(clickSoundPath);
							GameView.resetInput();
							finished = true;
							GameView.switchScene(new LevelSelect(i, -1));
							System.out.println("正常游戏");
						}
					}
				}
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				downX = event.getX();
				scrollState[2] = scrollState[0];
				break; 
			case MotionEvent.ACTION_UP:
				upX = event.getX();
				lastX = 0;
				pressed = false;
				flinging = true;
				// A swipe with fewer than 5 move events flings three times the finger's travel: a
				// release 100 pixels right of the press sets the target 300 pixels right, with
				// easing starting at counter 10. A slower drag sets the target to the current x,
				// so the strip stays put.
				if (moveCount < 5) {
					scrollState[2] = scrollState[0] + (int) (upX - downX) * 3;
					scrollState[4] = 10;
				} else {
					scrollState[2] = scrollState[0];
					scrollState[4] = 0;
				}
				moveCount = 0;
				downX = 0;
				// Tap checks above ran before this reset, so a release that ends a drag starts
				// nothing; clearing it here lets the next gesture register taps.
				moved = false;
				break; 
			case MotionEvent.ACTION_MOVE:
				if (pressed) {
					moved = true;
					moveX = event.getX();
					if (lastX == 0) {
						lastX = moveX;
						break;
					}
					// Moves the strip by the finger's delta since the last move, e.g. from 200 to
					// 180 shifts it 20 pixels left, then clamps.
					scrollState[0] = (int) (scrollState[0] - (lastX - moveX));
					lastX = moveX;
					clampScroll();
				} else {
					pressed = true;
					downX = event.getX();
					scrollState[2] = scrollState[0];
				}
				moveCount++;
				break; 
			default:
				break;
			}
				break;  
				
			case 1:
				int x1 = (int) event.getX();
				int y1 = (int) event.getY();
				int action1 = event.getAction();
				
				// The dialog closes only on a release inside buttonRects[0]; a press there shows
				// sprite frame 1, and the release restores frame 0 and returns to state 0.
				int[] rect1 = buttonRects[0];
				if (HitTest.inRect(x1, y1, rect1[0], rect1[1], rect1[2], rect1[3])) {

					if (action1 == MotionEvent.ACTION_UP) {
						SoundPlayer.play(clickSoundPath);
						dialogUi.setFrame(0);
						GameView.resetInput();
						state = 0;
					} else {
						dialogUi.setFrame(1);
					}
				}
				break;
			case 2:
				// States 2 and 3 only drop the drag state.
				pressed = false;
				downX = 0;
				break;
				
			case 3:
				pressed = false;
				downX = 0;
				break;
			}
		}
	}

	@Override
	public final void draw(Graphics g) {
		if (!inactive) {
			/** 裁剪到游戏最小的 */
			g.clipRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	        g.drawImage(bgBitmap, GameConfig.centerX, GameConfig.centerY, 16 | 65536);
			g.drawImage(backBitmap, backButton.x, backButton.y + pressY, 4097);
	        selectUi.draw(g, GameConfig.centerX, GameConfig.centerY);
			// For each of the eight slots, the picture is drawn first, then the lock if it is
			// locked, then the bound frame on top, all shifted by the strip x.
			for (int i = 0; i < 8; i++) {
				g.drawImage(picBitmaps[i], scrollState[0] + itemWidth * i + picOffsetX, 
						picOffsetY + picY, 4097);
				if(!unlocked[i]) {
					g.drawImage(lockBitmap, scrollState[0] + itemWidth * i + picOffsetX, 
							picOffsetY + picY, 4097);
				}
				g.drawImage(boundBitmap, scrollState[0] + itemWidth * i, picY, 4097);
			}
			if (hoverIndex == 0) {
				// A held button is drawn at 1.2 scale about the horizontal center of its rect.
				ImageUtil.drawTransformed(g, btn0Bitmap, btn0Rect[0] + (btn0Rect[2] >> 1), btn0Rect[1], false, 0.0F, 1.2F);
			} else {
				g.drawImage(btn0Bitmap, btn0Rect[0], btn0Rect[1], 65537);
			}
			if (hoverIndex == 1) {
				ImageUtil.drawTransformed(g, btn1Bitmap, btn1Rect[0] + (btn1Rect[2] >> 1), btn1Rect[1], false, 0.0F, 1.2F);
			} else {
				g.drawImage(btn1Bitmap, btn1Rect[0], btn1Rect[1], 65537);
			}
			// RoleData values[0] is drawn at the right edge of numRect.
			SpriteDrawer.drawNumber(g, num0Bitmap, false, RoleData.current.values[0], 11, 
					numRect[0] + numRect[2], numRect[1], 4352);
			g.clipRect(lockRect[0], lockRect[1], lockRect[2], lockRect[3]);
	        g.drawImage(overlayBitmap, lockRect[0], lockRect[1], 4097);
			ImageUtil.resetClip(g);
			g.setTextSize(GameConfig.textFontSize);
			g.setColor(0xffe8dfb9);
			ImageUtil.drawText(g, GameText.levelNames[level], lockRect[0], lockRect[1], lockRect[2], lockRect[3], 
					4097, lockRect[1]);
			g.setColor(0xffffffff);
			ImageUtil.resetClip(g);
			g.drawImage(timeBitmap, layout[8][0] + blinkOffset, layout[8][1] + blinkOffset, 4097);
			// Splits remainTime into minutes and seconds: 125000 ms gives 2 and 5.
			int min = remainTime / (1000 * 60);
			int sec = remainTime / 1000 % 60;
			int nums[] = layout[0];
			// Once time is up the digits are hidden and only the shaking icon shows.
			if (!timeUp) {
				SpriteDrawer.drawNumber(g, timeNumBitmap, false, min, 11, nums[0], nums[1], 4097);
				SpriteDrawer.drawNumber(g, timeNumBitmap, true, 11, 11, nums[0] + (nums[2] >> 1), nums[1], 4112);
				SpriteDrawer.drawNumber(g, timeNumBitmap, false, sec, 11, nums[0] + nums[2], nums[1], 4352);
			}
			if (state == 1) {
				dialogUi.draw(g, GameConfig.centerX, GameConfig.centerY);
				g.setTextSize(GameConfig.textFontSize);
				g.setColor(0xffffffff);
				ImageUtil.drawText(g, GameText.propNames[propIndex], buttonRects[1][0], buttonRects[1][1], 
						buttonRects[1][2], buttonRects[1][3], 4097, 
						buttonRects[1][1]);
			}
		}
	}

	@Override
	public void onResult(boolean success, int index) {
		System.out.println("Prewar payResult result = " + success + " index = " + index);
		// A false result changes nothing; index 0 sets values[3] and index 1, the level-3
		// purchase, sets values[4], each saved at once.
		if (success) {
			switch (index) {
			case 0:
				RoleData.current.values[3] = 1;
				SaveStore.save("Role", RoleData.current);
				break;
			case 1:
				RoleData.current.values[4] = 1;
				SaveStore.save("Role", RoleData.current);
				break;
			}
		}
	}

	//释放资源
	@Override
	public final void stop() {
		// Only the rect references are dropped here; bitmaps and sprites are dropped in
		// releaseAssets.
		super.stop();
		btn0Rect = null;
		btn1Rect = null;
		lockRect = null;
		numRect = null;
	}

	@Override
	public final void loadAssets() {
		String prefix = GameConfig.resPath + "/Select" + "/SelectUI";
		
		selectUi = new AnimSprite(new AnimFile(prefix + ".anu", 
				SpriteDrawer.readText(prefix + ".txt"), true), 
				GameConfig.centerX, GameConfig.centerY);
		
		// Mask bitmap as wide as the screen and centerY high; draw clips it to the level-name
		// rect.
		overlayBitmap = ImageUtil.createMask(51, GameConfig.screenWidth, GameConfig.centerY);
		
		prefix = GameConfig.resPath + "/Dialog" + "/Dialog";
		dialogUi = new AnimSprite(new AnimFile(prefix + ".anu", 
				SpriteDrawer.readText(prefix + ".txt"), true), 
				GameConfig.centerX, GameConfig.centerY);
		dialogUi.setAction(1, -1);
		
		// An IOException is only printed, so bitmaps after the failing load stay null.
		try {
			backBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BtnBack" + ".png");
			btn1Bitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Btn1" + ".png");
			btn0Bitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Btn0" + ".png");
			bgBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BG" + ".png");
			lockBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Lock" + ".png");
			lock2Bitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Lock2" + ".png");
			num0Bitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Num0" + ".png");
			timeBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Time" + ".png");
			picBitmaps = new Bitmap[8];
			for (int i = 0; i < picBitmaps.length; i++) {
				// Screen type 2 takes the pictures from a fixed res480800/Honor folder instead of
				// the Select folder.
				if (GameConfig.screenType == 2) {
					picBitmaps[i] = ImageUtil.loadBitmap("res480800/Honor/C" + i + ".png");
				} else {
					picBitmaps[i] = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Pic" + i + ".png");
				}
			}
			boundBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Bound" + ".png");
			timeNumBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/TimeNum" + ".png");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		musicPath = "Music/Select.ogg";
		// Music starts as soon as assets load; pause and resume pause and restart the same path.
		Music.play(musicPath);
        
        clickSoundPath = "Sound/Btn.ogg";
		SoundPlayer.load(clickSoundPath);
	}

	@Override
	public final void releaseAssets() {
		backBitmap = null;
		bgBitmap = null;
		btn0Bitmap = null;
		btn1Bitmap = null;
		picBitmaps = null;
		boundBitmap = null;
		num0Bitmap = null;
		timeNumBitmap = null;
		timeBitmap = null;
		selectUi.release();
		selectUi = null;
		dialogUi.release();
		dialogUi = null;
		lockBitmap = null;
		Music.release();
		SoundPlayer.release();
	}
	
	//暂停时候音乐也要暂停
	@Override
	public final void pause() {
		super.pause();
		Music.pause(musicPath);
	}
	
	//暂停恢复时音乐继续
	@Override
	public final void resume() {
		super.resume();
		// Reloads the level save and rebuilds the lock flags, so levels unlocked while the scene
		// was paused show open.
		SaveStore.load("Level0", LevelData.current);
		for (int i = 0; i < unlocked.length - 1; i++) {
			unlocked[i] = (LevelData.current.levels[i][0][0] == 1);
		}
		unlocked[unlocked.length - 1] = true;
		Music.play(musicPath);
	}

	@Override
	public final void update() {
		if (!inactive) {
			++frames;
			switch (state) {

			case 0:
				// Ten minutes minus the stored offset RoleData values[1] minus GameView's elapsed
				// time: with offset 0 and 590000 ms elapsed, 10000 ms remain.
				remainTime = 600000 - RoleData.current.values[1] - (int) GameView.elapsedTime();
				timeUp = remainTime <= 0;
				if (timeUp) {
					if (frames % 2 == 0) {
						blinkOffset = 3;
					} else {
						blinkOffset = -3;
					}
				} else {
					blinkOffset = 0;
				}  
				
				// Derives level from the strip x: with home x 40, rect width 80 and itemWidth 160,
				// x = -280 gives -(-280 - 40 - 80) / 160 = 2.
				level = -(scrollState[0] - layout[6][0] - layout[6][2]) / itemWidth;
				
				if (flinging) {	
					if (scrollState[4] < 30) {
						// Closes part of the gap to the fling target each frame: 1/15 at counter
						// 10, 1/34 at counter 29, with integer division dropping the remainder.
						scrollState[0] = scrollState[0] + (scrollState[2] - scrollState[0]) / (scrollState[4] + 5);
					} else {	
						flinging = false;
					}
					scrollState[4]++;
				}
				// Clamping runs every frame, so a fling target past either end stops the strip at
				// that edge.
				clampScroll();
				break;
			}
		}
	}
}
