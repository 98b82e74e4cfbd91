/*
 * Runs one level of a timed search game on a scrollable, pinch-zoomable map. The player taps
 * hidden frames of mapMoneyAnim before movesLeft counts down to zero, and can spend two kinds of
 * stored props: one reveals an item and one pauses the countdown. The inherited state field drives
 * onTouch, update and draw together: 0 is the tutorial, 1 the countdown, 2 play, 3 the sliding
 * pause panel, 4 the out-of-props dialog and 5 the results panel. loadAssets must create the
 * sprites, bitmaps and sounds before start reads saved data and layout rects and calls resetLevel.
 * stop and releaseAssets drop them again. At the end of a run, update grades the remaining moves
 * into 0 to 3 stars, saves LevelData, PropData and RoleData, and animates the results.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.MainActivity;
import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;
import com.ly.a07.engine.Frame;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.HitTest;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.Music;
import com.ly.a07.engine.SoundPlayer;
import com.ly.a07.data.GameText;
import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.SparkEffect;
import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.core.WeatherEffect;
import com.ly.pay.text.ResultCallback;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements ResultCallback because the next-level branch of the results panel registers this
 * scene as MainActivity.payResultCallback, and onResult then writes the outcome into RoleData.
 */
public final class LevelScene extends Screen implements ResultCallback {
    /**
     * Both indexes select the row in LevelData.current.levels, the map bitmap, music and world
     * animations. The star total loops over levels 0 to 2 of a world, and the next-level logic
     * treats levelIndex 2 as a world's last level.
     */
    private int worldIndex;
    private int levelIndex;
    /**
     * Set on touch down and cleared by any drag or pinch move. ACTION_UP sets it again when the
     * finger ended within 10 px of where it began, and only then is the release checked against
     * items.
     */
    private boolean isTap;
    private boolean showPopup;
    private boolean shakeActive;
    /**
     * Scale of the miss mark drawn at the last missed tap. update grows it by 0.02 per tick and
     * sets it back to 1.0 when the mark hides.
     */
    private float missMarkScale = 1.0f;
    private int blinkTicks;
    /**
     * Top-left of the visible map area in map pixels. Outside clampCamera, mapOffsetX/Y are kept
     * as its negation, so moving the camera right by 10 draws the map 10 px further left.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * Last touch point. Drags overwrite it on every move so each move applies only the delta since
     * the previous event, and ACTION_UP converts it into map coordinates for the hit test.
     */
    private int touchStartX = 0;
    private int touchStartY = 0;
    private int touchEndX = 0;
    private int touchEndY = 0;
    /**
     * Point where the gesture began, kept unchanged by drags so ACTION_UP can compare it with
     * touchEndX/Y for the 10 px tap tolerance.
     */
    private int tapOriginX = 0;
    private int tapOriginY = 0;
    /**
     * Draw offset of the map inside the offscreen canvas. clampCamera rewrites it only when it
     * pushes the camera back inside the map.
     */
    private int mapOffsetX = 0;
    private int mapOffsetY = 0;
    private boolean touchDown;
    private boolean pinching;
    /**
     * Finger distance recorded when the second pointer went down. Every later move compares
     * against this same value, so the scale change per move grows with the total spread, not just
     * the step.
     */
    private int startPinchDist = 0;
    private int pinchDist = 0;
    private int pinchDelta = 0;
    /**
     * Midpoint between the two fingers when the pinch started. setZoom uses it to derive
     * zoomOffsetX/Y.
     */
    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    /**
     * Zoom requested by pinching, kept between 1.0 and 2.0 by the move handler.
     */
    private float pinchScale = 1.0f;
    private boolean zoomAnimating;
    /**
     * Shift introduced by zooming about the pivot: (zoomScale - 1) times the pivot coordinate. It
     * is also part of every camera bound and of the world-coordinate formula for taps.
     */
    private float zoomOffsetX = 0.0f;
    private float zoomOffsetY = 0.0f;
    private float zoomScale = 1.0f;
    /**
     * Size of the square hit box passed to hitItem around a tap, 70 by 70 on every screen type.
     */
    private int tapWidth;
    private int tapHeight;
    /**
     * Set to 15 in start. It is the tick length of each countdown digit, the delay before a
     * revealed item is credited, and the delay between the end of play and the results panel.
     */
    private int frameDelay;
    private Bitmap overlayBitmap;
    /**
     * Ticks since the countdown started: digits for the first 4 * frameDelay ticks, the start
     * image afterwards, and play begins at 5 * frameDelay.
     */
    private int introTicks;
    private AnimSprite layoutUI;
    /**
     * Rects read from layoutUI, used as: 0 map name, 1 target counter, 2 time bar, 3 pause button,
     * 4 and 5 the two prop buttons, 6 and 7 the bars whose heights (index 3) become topBarHeight
     * and bottomBarHeight.
     */
    private int[][] layoutRects;
    private int lastTouchX;
    private int lastTouchY;
    private AnimSprite mapMoneyAnim;
    /**
     * Frame picked by the first prop button. It waits here for frameDelay ticks while propPending
     * is set, then update adds it to placedItems.
     */
    private Frame pickedItem;
    /**
     * Frames found so far, in the order they were found. The last one is drawn with yesAnim, the
     * others with the static yesBitmap.
     */
    private Vector placedItems;
    private AnimSprite yesAnim;
    private AnimSprite mapAnim;
    /**
     * Countdown for the run. It starts at LevelData column 2 and loses 1 every 20 play ticks
     * without a shield and 2 per missed tap. Reaching 0 or below ends the run.
     */
    private int movesLeft;
    private int maxMoves;
    /**
     * Items still to find, starting at LevelData column 1. Reaching exactly 0 ends the run.
     */
    private int targetsLeft;
    /**
     * Value of movesLeft at the last find or prop reveal. Once 20 more have been lost without a
     * find, warnFlag starts shaking the first prop button.
     */
    private int startMoves;
    private int totalTargets;
    /**
     * 0 means idle. 1 means movesLeft is below 20, which shakes the second prop button. Using that
     * prop sets it to 2, and the shake stops until a tick without a shield sees movesLeft below 20
     * again.
     */
    private int lowMovesFlag;
    private boolean warnFlag;
    /**
     * Counts ticks after the end condition is met. The results are built when it equals
     * frameDelay, so the final frames of play stay visible briefly.
     */
    private int failTicks;
    private int propTicks;
    private boolean bonusWin;
    /**
     * Read when the pause panel finishes sliding out: pendingMenu sends the scene to state 0,
     * pendingRetry to state 1, and otherwise play resumes.
     */
    private boolean pendingRetry;
    private boolean pendingMenu;
    /**
     * Horizontal offset of the pause panel from the screen centre. It starts at slideWidth, slides
     * toward one step, and slides back out to slideWidth.
     */
    private int slideX;
    private int slideState;
    private int slideStep;
    /**
     * 1 while a finger is held on the pause panel's shop button, which draws that button enlarged.
     * -1 otherwise.
     */
    private int hoverIndex;
    private AnimSprite pauseUI;
    private AnimSprite statsUI;
    private AnimSprite dialogUI;
    private Bitmap noBitmap;
    private Bitmap shopSignBitmap;
    private Bitmap boundBitmap;
    private Bitmap honorBitmap;
    private Bitmap yesBitmap;
    private Bitmap animYesBitmap;
    private Bitmap btn1Bitmap;
    private int mapNameWidth;
    private int mapNameFrameHeight;
    private Bitmap levelNumBitmap;
    private Bitmap startGameBitmap;
    private Bitmap timeBar1Bitmap;
    private Bitmap timeBar3Bitmap;
    private Bitmap shopNum2Bitmap;
    private Bitmap mapNameBitmap;
    /**
     * Per-button draw offsets for the two prop buttons. update alternates them between 0 and 2 to
     * shake a button, and touch sets offsetsY to 3 while a button is held.
     */
    private int[] offsetsX;
    private int[] offsetsY;
    private Bitmap[] buttonBitmaps;
    private Bitmap numBitmap;
    private Bitmap numShopBitmap;
    private Bitmap[] starBitmaps;
    /**
     * Pixels per tick that the honour badge rises during results phase 5, set to centerY / 10 when
     * the results are built.
     */
    private int scrollSpeed;
    /**
     * Distance of the honour badge above the bottom of the screen. It starts at screenHeight and
     * update decreases it.
     */
    private int okY;
    private int honorAngle;
    /**
     * Upward offset of the results panel. It starts at the bottom edge of statRects[7] and eases
     * to 0 in phase 0.
     */
    private int scrollY;
    private int scrollStart;
    private int phaseTicks;
    private int resultStars;
    private int resultPhase;
    /**
     * Draw scale of each of the three result stars. Each pops to 1.6 and settles back to 1.0 in
     * sequence during phase 2.
     */
    private float[] starProgress;
    private int starStage;
    /**
     * True from the moment the reveal prop picks an item until update credits it. While set, that
     * prop button ignores presses.
     */
    private boolean propPending;
    /**
     * Offscreen bitmap the map layer is drawn into at scale 1. draw then copies it to the screen
     * at zoomScale.
     */
    private Bitmap canvasBitmap;
    private Bitmap mapBitmap;
    private Bitmap publicNumBitmap;
    private WeatherEffect leftDecor;
    private WeatherEffect rightDecor;
    private AnimSprite birdAnimA;
    private AnimSprite birdAnimB;
    private AnimSprite lightAnimA;
    private AnimSprite lightAnimB;
    private SparkEffect sparkA;
    private SparkEffect sparkB;
    private SparkEffect sparkC;
    /**
     * Rects from mapAnim that position the world animations. resetLevel creates as many as the
     * current world draws: 5, 3, 1, 2, 1, 1, 1 for worlds 0 to 6.
     */
    private int[][] animRects;
    /**
     * Scratch reference to whichever rect is being hit-tested, shared by onTouch and
     * handleDialogTouch.
     */
    private int[] tempRect = null;
    private AnimSprite teachUI;
    private Canvas drawCanvas;
    private int moveTicks;
    /**
     * Counts shield ticks. Every 20 of them take 1 from shieldTimer.
     */
    private int shieldFrame;
    /**
     * While true, movesLeft stops counting down and misses cost shieldTimer instead. Only one
     * shield can be active at a time.
     */
    private boolean shieldActive;
    /**
     * Remaining shield units. It starts at 20 and drops 1 per 20 ticks and 2 per miss. At 0 or
     * below the shield ends and the value resets to 20.
     */
    private int shieldTimer;
    /**
     * Height of the map area between the two bars, screenHeight - topBarHeight - bottomBarHeight.
     * It bounds how far down the camera may go.
     */
    private int playHeight;
    private int screenWidth;
    /**
     * Width of the pause panel's slide, taken from pauseRects[7][2] in start.
     */
    private int slideWidth;
    private int topBarHeight;
    private int bottomBarHeight;
    private int[] menuRect;
    private int[][] pauseRects;
    private int[][] statRects;
    private int[][] dialogRects;
    private int yesAnimOffsetX;
    private int yesAnimOffsetY;
    private String musicPath;
    private String btnSoundPath;
    private String yesSoundPath;
    private String noSoundPath;
    private String timeSoundPath;
    private String camSoundPath;
    private String starSoundPath;

    /**
     * Only stores the indexes. Bitmaps, sprites and sounds come from loadAssets and layout data
     * from start.
     */
    public LevelScene(int world, int level) {
        worldIndex = world;
        levelIndex = level;
    }

    /**
     * Zooms about the pinch pivot. For example, scale 1.5 with pivot (200, 300) gives zoomOffsetX
     * 100 and zoomOffsetY 150, and scale 1.0 resets both to 0. The camera is then clamped to the
     * bounds of the new zoom.
     */
    private void setZoom(float scale) {
        zoomScale = scale;
        zoomOffsetX = (zoomScale - 1.0f) * pivotX;
        zoomOffsetY = (zoomScale - 1.0f) * pivotY;
        clampCamera();
    }

    /**
     * Handles the out-of-props dialog: rect 0 closes it and opens ShopScreen, rect 1 only closes
     * it, and any non-release over either button shows its pressed frame.
     */
    private void handleDialogTouch(MotionEvent event) {
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        int action = event.getAction();

        // Only rects 0 and 1 are buttons. dialogRects[2] is the text area used by draw.
        for (int i = 0; i <= 1; i++) {
            tempRect = dialogRects[i];
            if (HitTest.inRect(touchX, touchY, tempRect[0], tempRect[1],
                    tempRect[2], tempRect[3])) {
                if (action == MotionEvent.ACTION_UP) {
                    SoundPlayer.play(btnSoundPath);
                    // Frame 0 is the unpressed look. resetInput runs before leaving so the same
                    // release is not seen again by the next handler.
                    dialogUI.setFrame(0);
                    GameView.resetInput();
                    if (i == 0) {
                        // The state is set back to play before the shop opens, so returning from
                        // the shop resumes play rather than reopening the dialog.
                        state = 2;
                        GameView.switchScene(new ShopScreen(this));
                        return;
                    }
                    state = 2;
                } else {
                    // Frames 1 and 2 are the pressed looks of buttons 0 and 1.
                    dialogUI.setFrame(i + 1);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Distance in pixels between pointers 0 and 1. If reading the second pointer throws, the
     * result is 0, which the pinch code then treats as a large inward delta.
     */
    private static int pinchDistance(MotionEvent event) {
        int dist = 0;
        try {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            dist = (int) Math.sqrt(dx * dx + dy * dy);
        } catch (Exception ex) {
            // ignore
        }
        return dist;
    }

    /**
     * Stores the midpoint of the first two pointers as the zoom pivot. For example, x0 100 and x1
     * 300 give dx -200 and pivotX 200. With fewer than two pointers the old pivot is kept.
     */
    private void startPinch(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            pivotX = event.getX(0) - dx / 2.0f;
            pivotY = event.getY(0) - dy / 2.0f;
        }
    }

    /**
     * Puts the level back to its starting values and enters play. It runs from start and again
     * when the countdown ends, so a retry only takes effect once the new countdown has finished.
     */
    private void resetLevel() {
        Music.play(musicPath);
        // The end of the last run unloaded the warning sound.
        SoundPlayer.load(timeSoundPath);
        // Column 2 of the level row is the move budget and column 1 the number of targets.
        // startMoves starts equal so the shake warning needs 20 lost moves.
        maxMoves = LevelData.current.levels[worldIndex][levelIndex][2];
        movesLeft = maxMoves;
        startMoves = movesLeft;
        totalTargets = LevelData.current.levels[worldIndex][levelIndex][1];
        targetsLeft = totalTargets;
        // Resets zoom offsets to 0. The camera is recomputed and clamped again below once
        // screenWidth, playHeight and the centred offsets are set.
        setZoom(1.0f);
        // startIntro sets the count to 0, so this restores it to totalTargets when play begins.
        mapMoneyAnim.setCount(totalTargets);
        // Clears the found list so retries start with no marks drawn.
        placedItems.removeAllElements();
        screenWidth = GameConfig.screenWidth;
        playHeight = GameConfig.screenHeight - topBarHeight - bottomBarHeight;
        // Clears gesture state so a finger held across the countdown does not start a drag or
        // pinch.
        touchDown = false;
        pinching = false;
        zoomAnimating = false;

        // Each world reads exactly as many rects as draw uses for its animations. A world index
        // outside 0 to 6 leaves animRects from before.
        switch (worldIndex) {
            case 0:
                animRects = new int[5][];
                for (int i = 0; i < 5; i++) {
                    animRects[i] = mapAnim.getRect(i);
                }
                break;
            case 1:
                animRects = new int[3][];
                for (int i = 0; i < 3; i++) {
                    animRects[i] = mapAnim.getRect(i);
                }
                break;
            case 2:
                animRects = new int[1][];
                animRects[0] = mapAnim.getRect(0);
                break;
            case 3:
                animRects = new int[2][];
                for (int i = 0; i < 2; i++) {
                    animRects[i] = mapAnim.getRect(i);
                }
                break;
            case 4:
                animRects = new int[1][];
                animRects[0] = mapAnim.getRect(0);
                break;
            case 5:
                animRects = new int[1][];
                animRects[0] = mapAnim.getRect(0);
                break;
            case 6:
                animRects = new int[1][];
                animRects[0] = mapAnim.getRect(0);
                break;
        }

        // A retry starts without a shield and with the full 20 units.
        shieldActive = false;
        shieldTimer = 20;
        // Half the size of the animated mark, used by draw to offset yesAnim from the found item's
        // position.
        yesAnimOffsetX = animYesBitmap.getWidth() / 2;
        yesAnimOffsetY = animYesBitmap.getHeight() / 2;
        // Centres the map on the screen. For example, a 1600 px wide map with centerX 400 gives
        // mapOffsetX -400 and cameraX 400, before clamping.
        mapOffsetX = -((mapBitmap.getWidth() >> 1) - GameConfig.centerX);
        mapOffsetY = -((mapBitmap.getHeight() >> 1) - GameConfig.centerY);
        cameraX = -mapOffsetX;
        cameraY = -mapOffsetY;
        clampCamera();
        // Both prop buttons start unshaken. Index 0 belongs to the reveal button and index 1 to
        // the shield button.
        offsetsX = new int[2];
        offsetsY = new int[2];
        for (int i = 0; i < 2; i++) {
            offsetsX[i] = 0;
            offsetsY[i] = 0;
        }
        lowMovesFlag = 0;
        warnFlag = false;
        // Callers may override this: start shows the tutorial or the countdown afterwards.
        state = 2;
    }

    /**
     * Starts the countdown overlay. Setting the count to 0 hides the items while the numbers show,
     * and resetLevel restores it when the countdown ends.
     */
    private void startIntro() {
        introTicks = 0;
        mapMoneyAnim.setCount(0);
        state = 1;
    }

    /**
     * Keeps the camera inside the map at the current zoom. Each axis has a lower and an upper
     * bound, and whenever a bound is hit the matching map offset is rewritten too. At zoom 1 with
     * no offsets, the bounds are 0 to mapWidth - screenWidth horizontally and 0 to mapHeight -
     * playHeight vertically.
     */
    private void clampCamera() {
        if (cameraX < 0 - (int) (zoomOffsetX / zoomScale)) {
            cameraX = 0 - (int) (zoomOffsetX / zoomScale);
            mapOffsetX = (int) (zoomOffsetX / zoomScale) + 0;
        }
        // Upper bound on x. For example, at zoom 1.5 with zoomOffsetX 100, centerX 400, a 1600 px
        // map and an 800 px screen, it is 1600 - 800 - (int)(-200) - 66 = 934, so zooming in
        // allows more travel.
        if (cameraX > mapBitmap.getWidth() - screenWidth
                - (int) (GameConfig.centerX * (1.0f - zoomScale))
                - (int) (zoomOffsetX / zoomScale)) {
            cameraX = mapBitmap.getWidth() - screenWidth
                    - (int) (GameConfig.centerX * (1.0f - zoomScale))
                    - (int) (zoomOffsetX / zoomScale);
            mapOffsetX = -mapBitmap.getWidth() + screenWidth
                    + (int) (GameConfig.centerX * (1.0f - zoomScale))
                    + (int) (zoomOffsetX / zoomScale);
        }
        if (cameraY < 0 - (int) (zoomOffsetY / zoomScale)) {
            cameraY = 0 - (int) (zoomOffsetY / zoomScale);
            mapOffsetY = (int) (zoomOffsetY / zoomScale) + 0;
        }
        // Vertical version of the same bound. It uses playHeight and the distance from the top bar
        // to centerY, because the map area starts below the top bar.
        if (cameraY > mapBitmap.getHeight()
                - playHeight
                - (int) ((GameConfig.centerY - topBarHeight) * (1.0f - zoomScale))
                - (int) (zoomOffsetY / zoomScale)) {
            cameraY = mapBitmap.getHeight()
                    - playHeight
                    - (int) ((GameConfig.centerY - topBarHeight) * (1.0f - zoomScale))
                    - (int) (zoomOffsetY / zoomScale);
            mapOffsetY = -mapBitmap.getHeight()
                    + playHeight
                    + (int) ((GameConfig.centerY - topBarHeight) * (1.0f - zoomScale))
                    + (int) (zoomOffsetY / zoomScale);
        }
    }

    // ==================== Lifecycle ====================
    @Override
    public final void start() {
        // Reloads saved level, prop and role data so the scene sees values changed by other
        // screens. It relies on objects built in loadAssets, so loadAssets has to run first.
        super.start();
        SaveStore.load("Level0", LevelData.current);
        SaveStore.load("Props", PropData.current);
        SaveStore.load("Role", RoleData.current);
        // Selects the current world's action in both map sprites before their rects are read.
        mapMoneyAnim.setAction(worldIndex, -1);
        mapAnim.setAction(worldIndex, -1);
        layoutRects = new int[8][];
        for (int i = 0; i < 8; i++) {
            layoutRects[i] = layoutUI.getRect(i);
        }
        // Drawing goes through this canvas into canvasBitmap, so draw can scale the whole map
        // layer at once.
        drawCanvas = new Canvas(canvasBitmap);
        // Bar heights must be known before resetLevel computes playHeight.
        topBarHeight = layoutRects[6][3];
        bottomBarHeight = layoutRects[7][3];
        menuRect = layoutRects[3];
        pauseRects = new int[8][];
        for (int i = 0; i < 8; i++) {
            pauseRects[i] = pauseUI.getRect(i);
        }
        // The panel slides by the width of rect 7.
        slideWidth = pauseRects[7][2];
        statRects = new int[8][];
        for (int i = 0; i < 8; i++) {
            statRects[i] = statsUI.getRect(i);
        }
        dialogRects = new int[3][];
        for (int i = 0; i < 3; i++) {
            dialogRects[i] = dialogUI.getRect(i);
        }
        // Runs after every rect array exists, because resetLevel reads layout sizes and the map
        // anim rects.
        resetLevel();
        mapNameWidth = mapNameBitmap.getWidth();
        // The map-name strip stacks seven frames vertically, one per world index 0 to 6.
        mapNameFrameHeight = mapNameBitmap.getHeight() / 7;
        frameDelay = 15;
        // Only the very first level shows the tutorial overlay, and a release there calls
        // startIntro. Every other level goes straight to the countdown.
        if (worldIndex == 0 && levelIndex == 0) {
            mapMoneyAnim.setCount(0);
            state = 0;
        } else {
            startIntro();
        }
        // End-of-run and prop timers are cleared so a re-entered scene does not carry over a
        // half-finished delay.
        failTicks = 0;
        propTicks = 0;
        propPending = false;
        bonusWin = false;
        inactive = false;
    }

    @Override
    public final void onKey(KeyEvent key) {
        // Input is dropped while the scene is inactive.
        if (inactive) {
            return;
        }
        int keyCode = key.getKeyCode();
        // Back key on release opens the exit screen.
        if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == key.getAction()) {
            GameView.switchScene(new ExitScreen(this));
        }
    }

    @Override
    public final void onTouch(MotionEvent event) {
        if (inactive) {
            return;
        }

        // Each state consumes touches on its own. A touch handled by a button never reaches the
        // map code below it.
        switch (state) {
            case 0: // 教学弹窗
                // Any release dismisses the tutorial and starts the countdown.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    startIntro();
                }
                break;
            case 1: // 关卡开始倒计时
                // The countdown ignores input.
                break;
            case 2: // 游戏中
                int touchX = (int) event.getX();
                int touchY = (int) event.getY();
                int action = event.getAction();

                // The pause button is tested first, so it takes priority over the prop buttons and
                // the map.
                tempRect = layoutRects[3];
                if (HitTest.inRect(touchX, touchY, tempRect[0], tempRect[1], tempRect[2], tempRect[3])) {
                    if (action == MotionEvent.ACTION_UP) {
                        // 点击暂停按钮
                        SoundPlayer.play(btnSoundPath);
                        // The panel slides in from slideWidth in five steps. For example,
                        // width 500 gives a step of 100, and the slide stops once slideX is at
                        // most 100, after four ticks.
                        hoverIndex = -1;
                        slideX = slideWidth;
                        slideStep = slideWidth / 5;
                        slideState = 0;
                        state = 3;
                    }
                    // Any touch on the button, not just the release, returns here, so the map
                    // never sees it.
                    return;
                }

                // 检查是否碰触道具
                for (int i = 4; i <= 5; i++) {
                    // Buttons 4 and 5 map to offset slot 0 and 1 and to PropData entries 1 and 2.
                    tempRect = layoutRects[i];
                    if (HitTest.inRect(touchX, touchY, tempRect[0], tempRect[1], tempRect[2], tempRect[3])) {
                        if (action == MotionEvent.ACTION_UP) {
                            // A release lifts the pressed button back to its resting position.
                            offsetsY[i - 4] = 0;
                            // Blocked while a previous reveal is still waiting to be credited, so
                            // one item cannot be revealed twice.
                            if (i == 4 && !propPending) {
                                SoundPlayer.play(btnSoundPath);
                                // The value returned by add(0) is read as the stored count: above
                                // 0 one is spent and saved, 0 opens the dialog, and below 0 the
                                // prop is used without spending.
                                int count = PropData.get(1).add(0);
                                if (count > 0) {
                                    // If no unpicked item is left nothing is spent and the camera
                                    // stays put.
                                    pickedItem = mapMoneyAnim.findUnpicked();
                                    if (pickedItem != null) {
                                        PropData.get(1).add(-1);
                                        SaveStore.save("Props", PropData.current);
                                        // Centres the camera on the item. For example, an item at
                                        // x 900 with centerX 400 gives mapOffsetX -500 and cameraX
                                        // 500, then clamping keeps it in the map.
                                        mapOffsetX = -(pickedItem.x - GameConfig.centerX);
                                        mapOffsetY = -(pickedItem.y - GameConfig.centerY);
                                        cameraX = -mapOffsetX;
                                        cameraY = -mapOffsetY;
                                        clampCamera();
                                        warnFlag = false;
                                        // Counts as a find for the warning, so the reveal button
                                        // stops shaking.
                                        startMoves = movesLeft;
                                        // update credits the item after frameDelay ticks, giving
                                        // the camera jump time to show it first.
                                        propPending = true;
                                    }
                                } else if (count == 0) {
                                    // Empty stock opens the dialog offering the shop.
                                    state = 4;
                                } else {
                                    // 无限使用
                                    pickedItem = mapMoneyAnim.findUnpicked();
                                    if (pickedItem != null) {
                                        mapOffsetX = -(pickedItem.x - GameConfig.centerX);
                                        mapOffsetY = -(pickedItem.y - GameConfig.centerY);
                                        cameraX = -mapOffsetX;
                                        cameraY = -mapOffsetY;
                                        clampCamera();
                                        warnFlag = false;
                                        startMoves = movesLeft;
                                        propPending = true;
                                    }
                                }
                            } else if (i == 5) {
                                // 时间道具
                                SoundPlayer.play(btnSoundPath);
                                // The same three count cases as the reveal prop, but for PropData
                                // entry 2.
                                int count = PropData.get(2).add(0);
                                // Presses are ignored while a shield is running, so stock is never
                                // spent on an overlapping shield.
                                if (!shieldActive) {
                                    if (count > 0) {
                                        PropData.get(2).add(-1);
                                        SaveStore.save("Props", PropData.current);
                                        shieldActive = true;
                                    } else if (count == 0) {
                                        state = 4;
                                    } else {
                                        shieldActive = true;
                                    }
                                    // Stops the low-moves shake once a shield has been used. The
                                    // dialog case also gets here, although no shield starts.
                                    if (lowMovesFlag == 1) {
                                        lowMovesFlag = 2;
                                    }
                                }
                            }
                        } else {
                            // Any non-release over a prop button draws it 3 px lower as a pressed
                            // look.
                            offsetsY[i - 4] = 3;
                        }
                        return;
                    }
                }

                // 地图点击
                int pointerCount = event.getPointerCount();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 0
                        // The down point becomes both the drag reference and the tap origin.
                        touchDown = true;
                        touchStartX = (int) event.getX();
                        touchStartY = (int) event.getY();
                        tapOriginX = (int) event.getX();
                        tapOriginY = (int) event.getY();
                        isTap = true;
                        break;
                    case MotionEvent.ACTION_UP: // 1
                        // Lifting the finger ends any drag or pinch. A scale below 1 would start
                        // the update loop that grows it back.
                        touchDown = false;
                        pinching = false;
                        if (pinchScale < 1.0f) {
                            zoomAnimating = true;
                        }
                        touchEndX = (int) event.getX();
                        touchEndY = (int) event.getY();
                        // A release within 10 px of the origin on both axes still counts as a tap,
                        // even if small moves cleared isTap.
                        if (Math.abs(tapOriginX - touchEndX) <= 10 &&
                                Math.abs(tapOriginY - touchEndY) <= 10) {
                            isTap = true;
                        }
                        // 计算世界坐标
                        int worldX = (int) (touchStartX / zoomScale + cameraX)
                                + (int) (zoomOffsetX / zoomScale);
                        int worldY = (int) (touchStartY / zoomScale + cameraY)
                                + (int) (zoomOffsetY / zoomScale);
                        if (isTap) {
                            Frame matchedFrame;
                            // The hit box is shifted 5 px right and 15 or 5 px up depending on the
                            // screen type. For example, worldX 400 and worldY 600 test a 70 px box
                            // at (405, 585) on screen type 2.
                            if (GameConfig.screenType == 2) {
                                tapWidth = 70;
                                tapHeight = 70;
                                matchedFrame = mapMoneyAnim.hitItem(
                                        worldX + 5, worldY - 15, tapWidth, tapHeight);
                            } else {
                                tapWidth = 70;
                                tapHeight = 70;
                                matchedFrame = mapMoneyAnim.hitItem(
                                        worldX + 5, worldY - 5, tapWidth, tapHeight);
                            }
                            // A hit plays the found sound, restarts yesAnim for the new mark and
                            // resets the warning counter.
                            if (matchedFrame != null) {
                                SoundPlayer.play(yesSoundPath);
                                placedItems.add(matchedFrame);
                                targetsLeft--;
                                yesAnim.setFrame(0);
                                warnFlag = false;
                                startMoves = movesLeft;
                            } else if (isTap) {
                                SoundPlayer.play(noSoundPath);
                                lastTouchX = touchStartX;
                                lastTouchY = touchStartY;
                                // A miss costs 2 shield units while a shield runs, otherwise 2
                                // moves. The touch point is kept for the miss mark.
                                if (shieldActive) {
                                    shieldTimer -= 2;
                                } else {
                                    movesLeft -= 2;
                                }
                                showPopup = true;
                            }
                        }
                        isTap = false;
                        // A visible miss mark starts update's scale animation for it.
                        if (showPopup) {
                            shakeActive = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE: // 2
                        // Any move hides the miss mark and clears queued input.
                        showPopup = false;
                        GameView.resetInput();
                        if (touchDown) {
                            // Pinch zoom: the difference from the start distance is added as delta
                            // / 200 on every move. For example, start 300 and current 350 add 0.25
                            // per move event. Deltas beyond 200 are ignored, then the scale is
                            // held between 1.0 and 2.0.
                            if (pointerCount == 2 && pinching) {
                                pinchDist = pinchDistance(event);
                                pinchDelta = pinchDist - startPinchDist;
                                if (pinchDelta >= -200 && pinchDelta <= 200) {
                                    pinchScale += pinchDelta / 200.0f;
                                }
                                if (pinchScale < 1.0f) {
                                    pinchScale = 1.0f;
                                } else if (pinchScale > 2.0f) {
                                    pinchScale = 2.0f;
                                }
                                setZoom(pinchScale);
                                clampCamera();
                            } else if (pointerCount == 2 && !pinching) {
                                pinching = true;
                                startPinchDist = pinchDistance(event);
                                startPinch(event);
                                clampCamera();
                            } else {
                                // Drag: the camera moves opposite to the finger by the delta since
                                // the previous move, and the map offset follows it.
                                int dx = (int) event.getX() - touchStartX;
                                int dy = (int) event.getY() - touchStartY;
                                touchStartX = (int) event.getX();
                                touchStartY = (int) event.getY();
                                cameraX -= dx;
                                cameraY -= dy;
                                mapOffsetX = -cameraX;
                                mapOffsetY = -cameraY;
                                clampCamera();
                            }
                            // Any drag or pinch cancels the tap. ACTION_UP can restore it through
                            // the 10 px check.
                            isTap = false;
                        } else {
                            // A move without a preceding down is treated as a new touch starting
                            // at this point.
                            touchStartX = (int) event.getX();
                            touchStartY = (int) event.getY();
                            tapOriginX = (int) event.getX();
                            tapOriginY = (int) event.getY();
                            touchDown = true;
                            isTap = true;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_2_DOWN: // 261
                        // The second finger's arrival records the start distance and pivot for the
                        // pinch.
                        startPinchDist = pinchDistance(event);
                        startPinch(event);
                        pinching = true;
                        break;
                }
                break;
            case 3: // 暂停菜单
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                action = event.getAction();

                // Rects 1 to 5 of the pause panel are its buttons. Rect 6 is tested separately
                // below and rect 0 positions the number drawn in draw.
                for (int i = 1; i <= 5; i++) {
                    tempRect = pauseRects[i];
                    if (HitTest.inRect(touchX, touchY, tempRect[0], tempRect[1], tempRect[2], tempRect[3])) {
                        if (action == MotionEvent.ACTION_UP) {
                            SoundPlayer.play(btnSoundPath);
                            pauseUI.setFrame(0);
                            GameView.resetInput();
                            if (i == 1) {
                                // 继续
                                if (slideState != 1) {
                                    state = 2;
                                    System.out.println("===aaa继续游戏");
                                    return;
                                }
                                slideState = 2;
                                System.out.println("===bbb继续游戏");
                                return;
                            }
                            if (i == 3) {
                                // 选关
                                finished = true;
                                GameView.switchScene(new SelectScene(worldIndex));
                                return;
                            }
                            if (i == 2) {
                                // Help and about screens receive this scene.
                                GameView.switchScene(new HelpScreen(this));
                                return;
                            }
                            if (i == 5) {
                                GameView.switchScene(new AboutScene(this));
                                return;
                            }
                            if (i == 4) {
                                // 重新开始
                                startIntro();
                            }
                        } else {
                            pauseUI.setFrame(i);
                            return;
                        }
                        return;
                    }
                }
                // The shop button shows the enlarged look only while held. Releasing opens the
                // shop without leaving the paused state.
                hoverIndex = -1;
                tempRect = pauseRects[6];
                if (HitTest.inRect(touchX, touchY, tempRect[0], tempRect[1], tempRect[2], tempRect[3])) {
                    if (action == MotionEvent.ACTION_UP) {
                        SoundPlayer.play(btnSoundPath);
                        GameView.resetInput();
                        GameView.switchScene(new ShopScreen(this));
                        hoverIndex = -1;
                    } else {
                        hoverIndex = 1;
                    }
                }
                break;
            case 4: // 道具不足弹窗
                handleDialogTouch(event);
                break;
            case 5: // 结算弹窗
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                action = event.getAction();
                // Results buttons only respond after the star and honour animations reach phase 4.
                if (resultPhase == 4) {
                    for (int i = 4; i <= 6; i++) {
                        tempRect = statRects[i];
                        if (HitTest.inRect(touchX, touchY, tempRect[0], tempRect[1], tempRect[2], tempRect[3])) {
                            if (action == MotionEvent.ACTION_UP) {
                                SoundPlayer.play(btnSoundPath);
                                // Frame 0 is the unpressed look, and resetInput runs before any
                                // scene change.
                                statsUI.setFrame(0);
                                GameView.resetInput();
                                if (i == 5) {
                                    // 选关
                                    finished = true;
                                    GameView.switchScene(new SelectScene(worldIndex));
                                    return;
                                }
                                if (i == 6) {
                                    // 下一关
                                    SaveStore.load("Role", RoleData.current);
                                    System.out.println(worldIndex + "关卡数" + levelIndex);
                                    // For world 2 level 2, while values[4] is 0, a message with
                                    // what 2 and payIndex 1 is posted to MainActivity and the
                                    // scene stays. A success in onResult sets values[4] to 1, so
                                    // the next press continues.
                                    if (worldIndex == 2 && levelIndex == 2
                                            && RoleData.current.values[4] == 0) {
                                        MainActivity.payResultCallback = this;
                                        MainActivity.payIndex = 1;
                                        Message msg = new Message();
                                        msg.what = 2;
                                        MainActivity.postMessage(msg);
                                        // This break leaves the button loop, and the outer break
                                        // then ends the touch handling.
                                        break;
                                    }
                                    finished = true;
                                    // World 6 level 2 always returns to SelectScene.
                                    if (worldIndex == 6 && levelIndex == 2) {
                                        GameView.switchScene(new SelectScene(worldIndex));
                                        break;
                                    }
                                    // Without a next level the player goes back to SelectScene.
                                    if (!LevelData.current.hasNext(worldIndex, levelIndex)) {
                                        GameView.switchScene(new SelectScene(worldIndex));
                                        break;
                                    }
                                    // Finishing level 2 of a world moves on to level 0 of the next
                                    // world.
                                    if (levelIndex == 2) {
                                        if (worldIndex != 6) {
                                            GameView.switchScene(new LevelSelect(worldIndex + 1, 0));
                                        } else {
                                            GameView.switchScene(new LevelSelect(worldIndex, -1));
                                        }
                                        break;
                                    }
                                    GameView.switchScene(new LevelSelect(worldIndex, levelIndex + 1));
                                    break;
                                } else {
                                    // Rect 4 restarts through the countdown.
                                    startIntro();
                                }
                            } else {
                                // Pressed frames 1 to 3 belong to rects 4 to 6.
                                statsUI.setFrame(i - 4 + 1);
                                return;
                            }
                            return;
                        }
                    }
                }
                break;
        }
    }

    // ==================== Drawing ====================
    @Override
    public final void draw(Graphics g) {
        // Draws three layers: the map into the offscreen bitmap, the scaled map and HUD on the
        // screen canvas, then the overlay for the current state.
        if (inactive) {
            return;
        }

        // === 地图区域 ===
        g.setCanvas(drawCanvas);
        // The map and everything on it are drawn at scale 1 into canvasBitmap, shifted by
        // mapOffsetX/Y.
        g.drawImage(mapBitmap, mapOffsetX, mapOffsetY, 4097);

        // 世界动画
        switch (worldIndex) {
            // Each animation is centred on its mapAnim rect, shifted by the centre offset and by
            // the map offset so it moves with the map.
            case 0:
                birdAnimA.draw(g,
                        animRects[0][0] + (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] + (animRects[0][3] >> 1) - GameConfig.centerY + mapOffsetY);
                birdAnimA.draw(g,
                        animRects[1][0] + (animRects[1][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[1][1] + (animRects[1][3] >> 1) - GameConfig.centerY + mapOffsetY);
                birdAnimB.draw(g,
                        animRects[2][0] + (animRects[2][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[2][1] + (animRects[2][3] >> 1) - GameConfig.centerY + mapOffsetY);
                lightAnimA.draw(g,
                        animRects[3][0] + (animRects[3][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[3][1] + (animRects[3][3] >> 1) - GameConfig.centerY + mapOffsetY);
                lightAnimB.draw(g,
                        animRects[4][0] + (animRects[4][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[4][1] + (animRects[4][3] >> 1) - GameConfig.centerY + mapOffsetY);
                break;
            case 1:
                birdAnimA.draw(g,
                        animRects[0][0] + (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] + (animRects[0][3] >> 1) - GameConfig.centerY + mapOffsetY);
                birdAnimB.draw(g,
                        animRects[1][0] + (animRects[1][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[1][1] + (animRects[1][3] >> 1) - GameConfig.centerY + mapOffsetY);
                lightAnimA.draw(g,
                        animRects[2][0] + (animRects[2][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[2][1] + (animRects[2][3] >> 1) - GameConfig.centerY + mapOffsetY);
                break;
            case 2:
                // World 2 places its three sparks at the rect's left edge minus half its width and
                // at its top edge, not at the centre.
                sparkA.draw(g,
                        animRects[0][0] - (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] - GameConfig.centerY + mapOffsetY);
                sparkB.draw(g,
                        animRects[0][0] - (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] - GameConfig.centerY + mapOffsetY);
                sparkC.draw(g,
                        animRects[0][0] - (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] - GameConfig.centerY + mapOffsetY);
                break;
            case 3:
                birdAnimA.draw(g,
                        animRects[0][0] + (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] + (animRects[0][3] >> 1) - GameConfig.centerY + mapOffsetY);
                birdAnimB.draw(g,
                        animRects[1][0] + (animRects[1][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[1][1] + (animRects[1][3] >> 1) - GameConfig.centerY + mapOffsetY);
                break;
            case 4:
                birdAnimA.draw(g,
                        animRects[0][0] + (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] + (animRects[0][3] >> 1) - GameConfig.centerY + mapOffsetY);
                break;
            case 5:
                birdAnimA.draw(g,
                        animRects[0][0] + (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] + (animRects[0][3] >> 1) - GameConfig.centerY + mapOffsetY);
                break;
            case 6:
                birdAnimA.draw(g,
                        animRects[0][0] + (animRects[0][2] >> 1) - GameConfig.centerX + mapOffsetX,
                        animRects[0][1] + (animRects[0][3] >> 1) - GameConfig.centerY + mapOffsetY);
                break;
        }

        // 可点击物品
        mapMoneyAnim.draw(g, mapOffsetX, mapOffsetY);

        // 已选中物品
        for (int i = 0; i < placedItems.size() - 1; i++) {
            // Every found item except the latest gets the static mark, 5 px up and left of the
            // item position.
            ImageUtil.drawScaled(g, yesBitmap,
                    ((Frame) placedItems.get(i)).x + mapOffsetX - 5,
                    ((Frame) placedItems.get(i)).y + mapOffsetY - 5, 1.0f);
        }
        // The latest find shows yesAnim while it plays. Once yesAnim is on its last frame, the
        // static mark is drawn instead.
        for (int i = 0; i < placedItems.size(); i++) {
            if (yesAnim.getFrame() == yesAnim.getFrameCount() - 1) {
                ImageUtil.drawScaled(g, yesBitmap,
                        ((Frame) placedItems.get(placedItems.size() - 1)).x + mapOffsetX - 5,
                        ((Frame) placedItems.get(placedItems.size() - 1)).y + mapOffsetY - 5, 1.0f);
                break;
            }
            yesAnim.draw(g,
                    ((Frame) placedItems.get(placedItems.size() - 1)).x + yesAnimOffsetX / 2 + mapOffsetX - 5,
                    ((Frame) placedItems.get(placedItems.size() - 1)).y + yesAnimOffsetY / 2 + mapOffsetY - 5);
        }

        // 天气特效
        if (levelIndex == 1) {
            // Level 0 draws no decor, level 1 the first effect, and level 2 both.
            leftDecor.draw(g, mapOffsetX, mapOffsetY);
        } else if (levelIndex == 2) {
            leftDecor.draw(g, mapOffsetX, mapOffsetY);
            rightDecor.draw(g, mapOffsetX, mapOffsetY);
        }

        // Later drawing goes to the screen. The map layer is copied at zoomScale: at zoom 1 it
        // lands at (0, topBarHeight), so the map starts below the top bar.
        g.setCanvas(GameView.getCanvas());
        ImageUtil.drawScaled(g, canvasBitmap,
                -(int) (GameConfig.centerX * (1.0f - zoomScale)) - (int) zoomOffsetX,
                -(int) zoomOffsetY + (int) (topBarHeight * zoomScale)
                        - (int) ((GameConfig.centerY - topBarHeight) * (1.0f - zoomScale)),
                zoomScale);

        if (showPopup) {
            // The miss mark is drawn in screen coordinates at the tap point, above the map and
            // below the HUD.
            ImageUtil.drawScaled(g, noBitmap, lastTouchX, lastTouchY, missMarkScale);
        }

        // === UI 层 ===
        layoutUI.draw(g, GameConfig.centerX, GameConfig.centerY);
        // 目标数
        SpriteDrawer.drawNumber(g, numBitmap, false, targetsLeft, 11,
                layoutRects[1][0], layoutRects[1][1], 4097);
        // The target counter draws targetsLeft at the left of rect 1, a second number with its
        // boolean flag set at the middle, and totalTargets at the right.
        SpriteDrawer.drawNumber(g, numBitmap, true, 11, 11,
                layoutRects[1][0] + (layoutRects[1][2] >> 1),
                layoutRects[1][1], 4112);
        SpriteDrawer.drawNumber(g, numBitmap, false, totalTargets, 11,
                layoutRects[1][0] + layoutRects[1][2],
                layoutRects[1][1], 4352);

        // 地名
        int[] mapNameRect = layoutRects[0];
        // Only one frame of the map-name strip is visible. For example, with frame height 40 and
        // worldIndex 3, the strip is drawn 120 px higher so its fourth frame fills the clip.
        g.clipRect(mapNameRect[0] - mapNameRect[3], mapNameRect[1],
                mapNameWidth, mapNameFrameHeight);
        g.drawImage(mapNameBitmap,
                mapNameRect[0] - mapNameRect[3],
                mapNameRect[1] - worldIndex * mapNameFrameHeight, 4097);
        ImageUtil.resetClip(g);

        // 时间条
        int[] timeBarRect = layoutRects[2];
        // The bar's width follows movesLeft / maxMoves, minus six units of slack. For example, a
        // 300 px bar with maxMoves 60 gives barScale 5, and movesLeft 30 clips to 150 - 30 = 120
        // px.
        Bitmap barBitmap1 = timeBar1Bitmap;
        Bitmap barBitmap3 = timeBar3Bitmap;
        int barX = timeBarRect[0];
        int barY = timeBarRect[1];
        int barMax = maxMoves;
        int barMove = movesLeft;
        int barW = barBitmap1.getWidth();
        int barH = barBitmap1.getHeight();
        float barScale = (float) barW / barMax;
        g.clipRect(barX, barY, barScale * barMove - (int) (barScale * 6.0f), barH);
        g.drawImage(barBitmap1, barX, barY, 4097);
        ImageUtil.resetClip(g);

        // The end cap sits at the clipped edge, only while more than 10 moves remain and no more
        // than the budget.
        if (barMove > 10) {
            if (barMove <= barMax) {
                g.drawImage(barBitmap3, (int) (barMove * barScale) + barX - (int) (barScale * 6.0f),
                        barY, 4097);
            }
        }

        // A negative count is not drawn, while the end delay runs.
        if (movesLeft >= 0) {
            SpriteDrawer.drawNumber(g, numBitmap, false, movesLeft, 11,
                    timeBarRect[0] + (timeBarRect[2] >> 1),
                    timeBarRect[1], 4112);
        }
        // The shield count is drawn at the right end of the time bar while a shield runs.
        if (shieldActive) {
            SpriteDrawer.drawNumber(g, numBitmap, false, shieldTimer, 11,
                    timeBarRect[0] + timeBarRect[2],
                    timeBarRect[1], 4097);
        }

        int[] shieldRect = layoutRects[2];
        // The blue frame around the time bar blinks with shieldTimer: shown for even values and
        // hidden for odd ones, each lasting 20 ticks.
        if (shieldActive && shieldTimer % 2 == 0) {
            Paint paint = new Paint();
            paint.setStrokeWidth(4.0f);
            paint.setColor(Color.BLUE);
            g.setPaint(paint);
            g.drawRect(shieldRect[0], shieldRect[1], shieldRect[2], shieldRect[3]);
            paint.reset();
            g.setPaint(paint);
        }

        // 道具按钮
        Bitmap btnBitmap;
        int[] propRect;
        // The prop buttons are drawn with their shake or press offsets, so both effects move the
        // button image.
        btnBitmap = buttonBitmaps[0];
        propRect = layoutRects[4];
        g.drawImage(btnBitmap,
                propRect[0] + offsetsX[0],
                propRect[1] + offsetsY[0], 4097);
        // 时间道具
        btnBitmap = buttonBitmaps[1];
        propRect = layoutRects[5];
        g.drawImage(btnBitmap,
                propRect[0] + offsetsX[1],
                propRect[1] + offsetsY[1], 4097);

        // 道具数量
        for (int i = 0; i <= 1; i++) {
            // Stock for each button comes from PropData 1 and 2 with the same add(0) read as the
            // touch code.
            int[] btnRect = layoutRects[i + 4];
            int count = PropData.get(i + 1).add(0);
            // A negative count, which the touch code spends without limit, shows the sign image
            // instead of a number.
            if (count >= 0) {
                SpriteDrawer.drawNumber(g, shopNum2Bitmap, false, count, 10,
                        btnRect[0] + (btnRect[2] >> 1) + offsetsX[i],
                        btnRect[1] + btnRect[3] + offsetsY[i], 1048592);
            } else {
                g.drawImage(shopSignBitmap,
                        btnRect[0] + (btnRect[2] >> 1) + offsetsX[i],
                        btnRect[1] + btnRect[3] + offsetsY[i], 1048592);
            }
        }

        // === 状态覆盖层 ===
        switch (state) {
            // The tutorial dims the whole screen under its sprite.
            case 0: // 教学
                g.drawImage(overlayBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
                teachUI.draw(g, GameConfig.centerX, GameConfig.centerY);
                break;
            case 1: // 倒计时
                // Countdown digits 3, 2, 1, 0 each show for frameDelay ticks. With frameDelay 15,
                // ticks 0 to 14 show 3 and ticks 45 to 59 show 0. From tick 60 the start image
                // shows until update begins play at tick 75.
                int totalFrames = frameDelay * 4;
                g.drawImage(overlayBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
                int curFrame = introTicks;
                if (curFrame < totalFrames) {
                    SpriteDrawer.drawNumber(g, levelNumBitmap, false,
                            3 - curFrame / frameDelay, 3,
                            GameConfig.centerX, GameConfig.centerY, 65552);
                } else {
                    g.drawImage(startGameBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
                }
                break;
            case 3: // 暂停
                g.drawImage(overlayBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
                // The panel is shifted by slideX, so it slides in from the right.
                pauseUI.draw(g, GameConfig.centerX + slideX, GameConfig.centerY);
                if (hoverIndex == 1) {
                    ImageUtil.drawTransformed(g, btn1Bitmap, pauseRects[6][0] + (pauseRects[6][2] >> 1),
                            pauseRects[6][1], false, 0.0f, 1.2f);
                } else {
                    g.drawImage(btn1Bitmap, pauseRects[6][0], pauseRects[6][1], 65537);
                }
                // The number from RoleData values[0] moves with the panel because slideX is added
                // to its x.
                SpriteDrawer.drawNumber(g, publicNumBitmap, false,
                        RoleData.current.values[0], 11,
                        slideX + pauseRects[0][0],
                        pauseRects[0][1], 4097);
                break;
            case 4: // 道具不足弹窗
                // The dialog text is wrapped inside dialogRects[2].
                g.drawImage(overlayBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
                int[] textRect = dialogRects[2];
                dialogUI.draw(g, GameConfig.centerX, GameConfig.centerY);
                g.setTextSize(GameConfig.textSize);
                g.setColor(-1);
                ImageUtil.drawText(g, GameText.dialogText,
                        textRect[0], textRect[1], textRect[2], textRect[3],
                        4097, textRect[1]);
                break;
            case 5: // 结算
                g.drawImage(overlayBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
                // scrollY lifts the panel and its level label together while phase 0 eases them
                // into place.
                statsUI.draw(g, GameConfig.centerX, GameConfig.centerY - scrollY);
                int[] worldNumRect = statRects[0];
                // The label shows world and level counted from 1, with a flagged separator number
                // in between.
                SpriteDrawer.drawNumber(g, numShopBitmap, true, 11, 13,
                        worldNumRect[0] + (worldNumRect[2] >> 1),
                        worldNumRect[1] - scrollY, 4112);
                SpriteDrawer.drawNumber(g, numShopBitmap, false, worldIndex + 1, 13,
                        worldNumRect[0], worldNumRect[1] - scrollY, 4112);
                SpriteDrawer.drawNumber(g, numShopBitmap, false, levelIndex + 1, 13,
                        worldNumRect[0] + worldNumRect[2],
                        worldNumRect[1] - scrollY, 4112);

                // 结算三颗星
                if (resultPhase == 2 || resultPhase == 3) {
                    // During the star animation the three empty stars are drawn, then a filled
                    // star for each earned one, scaled by its starProgress.
                    ImageUtil.drawScaled(g, starBitmaps[0],
                            statRects[1][0], statRects[1][1], 1.0f);
                    ImageUtil.drawScaled(g, starBitmaps[0],
                            statRects[2][0], statRects[2][1], 1.0f);
                    ImageUtil.drawScaled(g, starBitmaps[0],
                            statRects[3][0], statRects[3][1], 1.0f);
                    if (resultStars == 0) {
                        // 无操作
                    } else if (resultStars == 3) {
                        ImageUtil.drawScaled(g, starBitmaps[1],
                                statRects[1][0], statRects[1][1],
                                starProgress[0]);
                        ImageUtil.drawScaled(g, starBitmaps[1],
                                statRects[2][0], statRects[2][1],
                                starProgress[1]);
                        ImageUtil.drawScaled(g, starBitmaps[1],
                                statRects[3][0], statRects[3][1],
                                starProgress[2]);
                    } else if (resultStars == 1) {
                        ImageUtil.drawScaled(g, starBitmaps[1],
                                statRects[1][0], statRects[1][1],
                                starProgress[0]);
                    } else if (resultStars == 2) {
                        ImageUtil.drawScaled(g, starBitmaps[1],
                                statRects[1][0], statRects[1][1],
                                starProgress[0]);
                        ImageUtil.drawScaled(g, starBitmaps[1],
                                statRects[2][0], statRects[2][1],
                                starProgress[1]);
                    }
                } else if (resultPhase == 4 || resultPhase == 5) {
                    // After the animation the stars are drawn unscaled: filled for each earned
                    // star, empty for the rest.
                    if (resultStars == 0) {
                        g.drawImage(starBitmaps[0], statRects[1][0], statRects[1][1], 4097);
                        g.drawImage(starBitmaps[0], statRects[2][0], statRects[2][1], 4097);
                        g.drawImage(starBitmaps[0], statRects[3][0], statRects[3][1], 4097);
                    } else if (resultStars == 3) {
                        g.drawImage(starBitmaps[1], statRects[1][0], statRects[1][1], 4097);
                        g.drawImage(starBitmaps[1], statRects[2][0], statRects[2][1], 4097);
                        g.drawImage(starBitmaps[1], statRects[3][0], statRects[3][1], 4097);
                    } else if (resultStars == 1) {
                        g.drawImage(starBitmaps[1], statRects[1][0], statRects[1][1], 4097);
                        g.drawImage(starBitmaps[0], statRects[2][0], statRects[2][1], 4097);
                        g.drawImage(starBitmaps[0], statRects[3][0], statRects[3][1], 4097);
                    } else if (resultStars == 2) {
                        g.drawImage(starBitmaps[1], statRects[1][0], statRects[1][1], 4097);
                        g.drawImage(starBitmaps[1], statRects[2][0], statRects[2][1], 4097);
                        g.drawImage(starBitmaps[0], statRects[3][0], statRects[3][1], 4097);
                    }
                }
                // The honour badge and its frame rise together from the bottom, both rotated by
                // honorAngle at half scale.
                if (resultPhase == 5 || (resultPhase == 4 && bonusWin)) {
                    ImageUtil.drawTransformed(g, honorBitmap,
                            GameConfig.screenWidth - honorBitmap.getWidth(), GameConfig.screenHeight - okY,
                            true, honorAngle, 0.5f);
                    ImageUtil.drawTransformed(g, boundBitmap,
                            GameConfig.screenWidth - honorBitmap.getWidth()
                                    - (boundBitmap.getWidth() - honorBitmap.getWidth() >> 1),
                            GameConfig.screenHeight - okY,
                            true, honorAngle, 0.5f);
                }
                break;
        }
    }

    @Override
    public final void onResult(boolean isSuccess, int productIndex) {
        System.out.println("Prewar payResult result = " + isSuccess
                + " index = " + productIndex);
        // On success, index 0 sets RoleData values[3] and index 1 sets values[4], each saved at
        // once. Failures and other indexes change nothing.
        if (isSuccess) {
            switch (productIndex) {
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

    // ==================== Lifecycle ====================
    @Override
    public final void stop() {
        // Drops the layout and list references once the scene stops. Sprites, bitmaps and sounds
        // are left to releaseAssets.
        super.stop();
        layoutRects = null;
        animRects = null;
        pauseRects = null;
        dialogRects = null;
        statRects = null;
        offsetsX = null;
        offsetsY = null;
        placedItems = null;
        menuRect = null;
        animRects = null;
    }

    @Override
    public final void loadAssets() {
        // Skin assets come from GameConfig.resPath, while the map, world animation and sound
        // assets use fixed paths.
        String skin = GameConfig.resPath;
        String path;
        path = skin + "/Teach" + "/TeachUI";
        AnimFile file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
        teachUI = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);
        // 游戏UI
        if (GameConfig.screenType == 1) {
            // The layout sprite depends on the screen type, so every layoutRects value, including
            // the bar heights, follows the device.
            path = skin + "/Game" + "/GameUI720";
        } else if (GameConfig.screenType == 2) {
            path = skin + "/Game" + "/GameUI800";
        } else {
            path = skin + "/Game" + "/GameUI";
        }
        file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
        layoutUI = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);
        // 暂停UI
        path = skin + "/Pause" + "/PauseUI";
        file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
        pauseUI = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);
        path = "Anim/Map/GameMapMoney";
        file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), true);
        mapMoneyAnim = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);
        path = "Anim/Map/AnimMap";
        file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
        mapAnim = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);
        // 结算UI
        path = skin + "/Statistics" + "/StatisticsUI";
        file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
        statsUI = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);
        // Yes
        path = skin + "/Game" + "/Yes";
        file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
        yesAnim = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);
        yesAnim.setAction(0, 1);
        // Shared dimming overlay for all state overlays, the size of the screen.
        overlayBitmap = ImageUtil.createMask(150, GameConfig.screenWidth, GameConfig.screenHeight);

        path = skin + "/Dialog" + "/Dialog";
        file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), true);
        dialogUI = new AnimSprite(file, GameConfig.centerX, GameConfig.centerY);

        // The offscreen map layer is screen-sized. The map is clipped to it before being scaled
        // onto the screen.
        canvasBitmap = Bitmap.createBitmap(GameConfig.screenWidth,
                GameConfig.screenHeight, Bitmap.Config.ARGB_8888);

        // An IOException is printed and loading stops at the failing file, leaving that bitmap and
        // every later one in this block unset.
        try {
            mapBitmap = ImageUtil.loadBitmap("Anim/GameMap/Game" + worldIndex + ".png");
            levelNumBitmap = ImageUtil.loadBitmap(skin + "/Level" + "/Num0" + ".png");
            startGameBitmap = ImageUtil.loadBitmap(skin + "/Game" + "/StartGame" + ".png");
            numBitmap = ImageUtil.loadBitmap(skin + "/Public" + "/Num0" + ".png");
            shopNum2Bitmap = ImageUtil.loadBitmap(skin + "/Shop" + "/Num2" + ".png");
            shopSignBitmap = ImageUtil.loadBitmap(skin + "/Shop" + "/Sign3" + ".png");
            mapNameBitmap = ImageUtil.loadBitmap(skin + "/Public" + "/MapName" + ".png");
            timeBar1Bitmap = ImageUtil.loadBitmap(skin + "/Game" + "/TimeBar1" + ".png");
            timeBar3Bitmap = ImageUtil.loadBitmap(skin + "/Game" + "/TimeBar3" + ".png");
            numShopBitmap = ImageUtil.loadBitmap(skin + "/Shop" + "/Num0" + ".png");
            yesBitmap = ImageUtil.loadBitmap(skin + "/Game" + "/Yes" + ".png");
            animYesBitmap = ImageUtil.loadBitmap(skin + "/Game" + "/AnimYes" + ".png");
            noBitmap = ImageUtil.loadBitmap(skin + "/Game" + "/No" + ".png");
            publicNumBitmap = ImageUtil.loadBitmap(skin + "/Public" + "/Num0" + ".png");
            placedItems = new Vector();
            btn1Bitmap = ImageUtil.loadBitmap(skin + "/Select" + "/Btn1" + ".png");
            starBitmaps = new Bitmap[2];
            for (int i = 0; i < 2; i++) {
                starBitmaps[i] = ImageUtil.loadBitmap(skin + "/Statistics" + "/Star" + i + ".png");
            }
            buttonBitmaps = new Bitmap[2];
            for (int i = 0; i < 2; i++) {
                buttonBitmaps[i] = ImageUtil.loadBitmap(skin + "/Game" +
                        "/Btn" + i + ".png");
            }
            honorBitmap = ImageUtil.loadBitmap(skin + "/Honor" +
                    "/C" + worldIndex + ".png");
            boundBitmap = ImageUtil.loadBitmap(skin + "/Honor" + "/Bound1" + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Music depends on the world. The six sounds are loaded up front so the first play of each
        // is ready.
        musicPath = "Music/Music" + worldIndex + ".ogg";
        btnSoundPath = "Sound/Btn.ogg";
        noSoundPath = "Sound/No.ogg";
        yesSoundPath = "Sound/Yes.ogg";
        timeSoundPath = "Sound/Time.ogg";
        camSoundPath = "Sound/Cam.ogg";
        starSoundPath = "Sound/Star.ogg";
        SoundPlayer.load(timeSoundPath);
        SoundPlayer.load(noSoundPath);
        SoundPlayer.load(btnSoundPath);
        SoundPlayer.load(yesSoundPath);
        SoundPlayer.load(camSoundPath);
        SoundPlayer.load(starSoundPath);
        // Each world builds exactly the animations that draw, update and releaseAssets use for it.
        switch (worldIndex) {
            case 0:
                path = "Anim/Anim0/Bird1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimA = new AnimSprite(file, 0, 0);
                birdAnimA.setAction(0, -1);

                // World 0 loads Bird1 twice to get two independent sprites that animate at
                // different positions.
                path = "Anim/Anim0/Bird1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimB = new AnimSprite(file, 0, 0);
                birdAnimB.setAction(0, -1);

                path = "Anim/Anim0/Light0";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                lightAnimA = new AnimSprite(file, 0, 0);
                lightAnimA.setAction(0, -1);

                path = "Anim/Anim0/Light1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                lightAnimB = new AnimSprite(file, 0, 0);
                lightAnimB.setAction(0, -1);
                break;
            case 1:
                path = "Anim/Anim2/1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimA = new AnimSprite(file, 0, 0);
                birdAnimA.setAction(0, -1);

                path = "Anim/Anim2/2";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimB = new AnimSprite(file, 0, 0);
                birdAnimB.setAction(0, -1);

                path = "Anim/Anim2/3";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                lightAnimA = new AnimSprite(file, 0, 0);
                lightAnimA.setAction(0, -1);
                break;
            case 2:
                sparkA = new SparkEffect(0);
                sparkB = new SparkEffect(3);
                sparkC = new SparkEffect(6);
                break;
            case 3:
                path = "Anim/Anim6/1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimA = new AnimSprite(file, 0, 0);
                birdAnimA.setAction(0, -1);

                path = "Anim/Anim6/2";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimB = new AnimSprite(file, 0, 0);
                birdAnimB.setAction(0, -1);
                break;
            case 4:
                path = "Anim/Anim8/1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimA = new AnimSprite(file, 0, 0);
                birdAnimA.setAction(0, -1);
                break;
            case 5:
                path = "Anim/Anim7/1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimA = new AnimSprite(file, 0, 0);
                birdAnimA.setAction(0, -1);
                break;
            case 6:
                path = "Anim/Anim4/1";
                file = new AnimFile(path + ".anu", SpriteDrawer.readText(path + ".txt"), false);
                birdAnimA = new AnimSprite(file, 0, 0);
                birdAnimA.setAction(0, -1);
                break;
        }

        // Each world gets two weather effects sized to its map. Which ones draw depends on
        // levelIndex in draw.
        switch (worldIndex) {
            case 0:
                leftDecor = new WeatherEffect(0, mapBitmap.getWidth(), mapBitmap.getHeight());
                rightDecor = new WeatherEffect(1, mapBitmap.getWidth(), mapBitmap.getHeight());
                break;
            case 1:
                leftDecor = new WeatherEffect(3, mapBitmap.getWidth(), mapBitmap.getHeight());
                rightDecor = new WeatherEffect(2, mapBitmap.getWidth(), mapBitmap.getHeight());
                break;
            case 2:
                leftDecor = new WeatherEffect(0, mapBitmap.getWidth(), mapBitmap.getHeight());
                rightDecor = new WeatherEffect(2, mapBitmap.getWidth(), mapBitmap.getHeight());
                break;
            case 3:
                leftDecor = new WeatherEffect(0, mapBitmap.getWidth(), mapBitmap.getHeight());
                rightDecor = new WeatherEffect(1, mapBitmap.getWidth(), mapBitmap.getHeight());
                break;
            case 4:
                leftDecor = new WeatherEffect(3, mapBitmap.getWidth(), mapBitmap.getHeight());
                rightDecor = new WeatherEffect(1, mapBitmap.getWidth(), mapBitmap.getHeight());
                break;
            case 5:
                leftDecor = new WeatherEffect(0, mapBitmap.getWidth(), mapBitmap.getHeight());
                rightDecor = new WeatherEffect(2, mapBitmap.getWidth(), mapBitmap.getHeight());
                break;
            case 6:
                leftDecor = new WeatherEffect(0, mapBitmap.getWidth(), mapBitmap.getHeight());
                rightDecor = new WeatherEffect(2, mapBitmap.getWidth(), mapBitmap.getHeight());
                break;
        }
    }

    @Override
    public final void releaseAssets() {
        // Releases and clears every sprite made in loadAssets. The world switch mirrors the one in
        // loadAssets, so only the animations that were created are released.
        layoutUI.release();
        pauseUI.release();
        teachUI.release();
        statsUI.release();
        mapMoneyAnim.release();
        yesAnim.release();
        mapAnim.release();
        dialogUI.release();
        layoutUI = null;
        pauseUI = null;
        teachUI = null;
        statsUI = null;
        mapMoneyAnim = null;
        yesAnim = null;
        mapAnim = null;
        dialogUI = null;
        // 位图
        shopSignBitmap = null;
        overlayBitmap = null;
        mapBitmap = null;
        levelNumBitmap = null;
        startGameBitmap = null;
        numBitmap = null;
        timeBar1Bitmap = null;
        shopNum2Bitmap = null;
        mapNameBitmap = null;
        timeBar3Bitmap = null;
        numShopBitmap = null;
        buttonBitmaps = null;
        starBitmaps = null;
        noBitmap = null;
        yesBitmap = null;
        animYesBitmap = null;
        btn1Bitmap = null;
        publicNumBitmap = null;
        honorBitmap = null;
        boundBitmap = null;
        canvasBitmap = null;
        pickedItem = null;
        switch (worldIndex) {
            case 0:
                birdAnimA.release();
                birdAnimB.release();
                lightAnimA.release();
                lightAnimB.release();
                birdAnimA = null;
                birdAnimB = null;
                lightAnimA = null;
                lightAnimB = null;
                break;
            case 1:
                birdAnimA.release();
                birdAnimB.release();
                lightAnimA.release();
                birdAnimA = null;
                birdAnimB = null;
                lightAnimA = null;
                break;
            case 2:
                sparkA.release();
                sparkB.release();
                sparkC.release();
                sparkA = null;
                sparkB = null;
                sparkC = null;
                break;
            case 3:
                birdAnimA.release();
                birdAnimB.release();
                birdAnimA = null;
                birdAnimB = null;
                break;
            case 4:
                birdAnimA.release();
                birdAnimA = null;
                break;
            case 5:
                birdAnimA.release();
                birdAnimA = null;
                break;
            case 6:
                birdAnimA.release();
                birdAnimA = null;
                break;
        }

        // All sounds and the music are released together, including the ones loaded in resetLevel.
        SoundPlayer.release();
        Music.release();
        leftDecor.release();
        leftDecor = null;
        rightDecor.release();
        rightDecor = null;
        System.gc();
    }

    @Override
    public final void pause() {
        super.pause();
        // Music follows the scene's pause and resume.
        Music.pause(musicPath);
    }

    @Override
    public final void resume() {
        super.resume();
        Music.play(musicPath);
    }

    // ==================== Update ====================
    @Override
    public final void update() {
        // Advances one tick of the current state. Play handles zoom easing, miss-mark animation,
        // the reveal delay, the countdown, the shield and the end of the run, and the results
        // state runs its phase animation.
        if (inactive) {
            return;
        }
        int duration;
        switch (state) {
            case 0: // 教学
                break;
            case 1: // 倒计时
                // At introTicks 5 * frameDelay, 75 with frameDelay 15, play starts and resetLevel
                // loads the level.
                duration = frameDelay * 4;
                introTicks++;
                if (introTicks != duration) {
                    if (introTicks == frameDelay * 5) {
                        state = 2;
                        resetLevel();
                    }
                }
                break;
            case 2: // 游戏中
                // Grows the zoom by 0.08 per tick while a scale-back is requested, and stops once
                // the scale is at least 1.
                if (zoomAnimating) {
                    pinchScale += 0.08;
                    setZoom(pinchScale);
                }
                if (pinchScale >= 1.0f) {
                    zoomAnimating = false;
                }
                // The miss mark's scale grows from 1.0 to 1.18 over nine ticks. On the tenth tick it
                // resets and hides.
                if (shakeActive) {
                    // The mark grows for nine ticks to scale 1.18. On the tenth, blinkTicks is
                    // divisible by 10 and the mark resets and hides.
                    blinkTicks++;
                    missMarkScale += 0.02f;
                    if (blinkTicks % 10 == 0) {
                        blinkTicks = 0;
                        missMarkScale = 1.0f;
                        showPopup = false;
                    }
                }
                if (propPending) {
                    // After frameDelay ticks the revealed item counts as found, exactly like a
                    // tap.
                    propTicks++;
                    if (propTicks == frameDelay) {
                        propTicks = 0;
                        yesAnim.setFrame(0);
                        placedItems.add(pickedItem);
                        targetsLeft--;
                        propPending = false;
                        SoundPlayer.play(yesSoundPath);
                    }
                }
                // yesAnim advances every play tick, so the newest mark finishes its animation.
                yesAnim.nextFrame();
                // The run ends when moves run out or every target is found. The results are built
                // after frameDelay more ticks, and the countdown below is skipped meanwhile.
                if (movesLeft <= 0 || targetsLeft == 0) {
                    failTicks++;
                    if (failTicks == frameDelay) {
                        // The warning sound is stopped and unloaded here and reloaded in
                        // resetLevel.
                        SoundPlayer.stop(timeSoundPath);
                        SoundPlayer.unload(timeSoundPath);
                        scrollSpeed = GameConfig.centerY / 10;
                        okY = GameConfig.screenHeight;
                        honorAngle = 90;
                        bonusWin = false;

                        int starCount;
                        // Stars come from the moves left when the run ends. For example, 25 gives
                        // 3, 15 gives 2, 5 gives 1, and 0 or below gives none.
                        if (movesLeft > 20) {
                            starCount = 3;
                        } else if (movesLeft > 10) {
                            starCount = 2;
                        } else if (movesLeft > 0) {
                            starCount = 1;
                        } else {
                            starCount = 0;
                        }
                        // 计算总分
                        int totalStars = 0;
                        // Bonus check over levels 0 to 2 of the world, column 3 being each best
                        // score. For example, saved scores 3, 3, 2 and a new 3 on level 2 give 8 -
                        // 2 + 3 = 9, so bonusWin is set.
                        for (int i = 0; i < 3; i++) {
                            totalStars += LevelData.current.levels[worldIndex][i][3];
                        }
                        int newTotalStars = (totalStars -
                                LevelData.current.levels[worldIndex][levelIndex][3])
                                + starCount;
                        if (starCount > LevelData.current.levels[worldIndex][levelIndex][3]) {
                            if (newTotalStars == 9) {
                                bonusWin = true;
                            }
                        }
                        // Only an improvement overwrites the saved best.
                        if (LevelData.current.levels[worldIndex][levelIndex][3] < starCount) {
                            LevelData.current.levels[worldIndex][levelIndex][3] = starCount;
                        }
                        SaveStore.save("Level0", LevelData.current);
                        // 结算显示初始化
                        resultStars = starCount;
                        phaseTicks = 0;
                        starProgress = new float[3];
                        for (int i = 0; i < 3; i++) {
                            starProgress[i] = 0.0f;
                        }
                        // The panel starts below its final place by the bottom edge of rect 7 and
                        // eases up to 0.
                        scrollY = statRects[7][1] + statRects[7][3];
                        scrollStart = scrollY;
                        resultPhase = 0;
                        starStage = 0;
                        state = 5;
                        Music.stop(musicPath);
                        // 通关
                        if (resultStars > 0) {
                            // Any star unlocks the next level and adds 10 to values[0], or 20 on
                            // level 2. Two stars add 20 more and three add 40 more, so three stars
                            // on level 1 add 50.
                            LevelData.current.unlock(worldIndex, levelIndex);
                            if (levelIndex == 2) {
                                RoleData.current.values[0] += 20;
                            } else {
                                RoleData.current.values[0] += 10;
                            }
                        }
                        if (resultStars != 1) {
                            if (resultStars == 2) {
                                RoleData.current.values[0] += 20;
                            } else if (resultStars == 3) {
                                RoleData.current.values[0] += 40;
                            }
                        }
                        // All three stores are saved at once so the new best, the prop stock and
                        // values[0] stay in step.
                        SaveStore.save("Level0", LevelData.current);
                        SaveStore.save("Props", PropData.current);
                        SaveStore.save("Role", RoleData.current);
                        failTicks = 0;
                    }
                } else {
                    // frames drives the shakes and the animation pacing below.
                    frames++;
                    // Without a shield, moves drop by 1 every 20 ticks, and each drop at 10 or
                    // below plays the warning sound.
                    if (!shieldActive) {
                        moveTicks++;
                        if (moveTicks % 20 == 0) {
                            movesLeft--;
                            if (movesLeft <= 10) {
                                SoundPlayer.play(timeSoundPath);
                            }
                        }
                    } else {
                        // With a shield, shieldTimer drops instead. Starting at 20, with no misses
                        // it ends after 400 ticks and is refilled for the next use.
                        shieldFrame++;
                        if (shieldFrame % 20 == 0) {
                            shieldTimer--;
                        }
                        if (shieldTimer <= 0) {
                            shieldTimer = 20;
                            shieldFrame = 0;
                            shieldActive = false;
                        }
                    }
                    // Both shakes alternate a button's offset between 2 and 0 on each tick. They
                    // are skipped while a shield runs.
                    if (!shieldActive) {
                        if (startMoves - movesLeft >= 20) {
                            warnFlag = true;
                        }
                        if (warnFlag) {
                            if (frames % 2 == 0) {
                                offsetsX[0] = 2;
                                offsetsY[0] = 2;
                            } else {
                                offsetsX[0] = 0;
                                offsetsY[0] = 0;
                            }
                        }
                        if (movesLeft < 20) {
                            // This re-arms the shake after a shield ends if moves are still below
                            // 20.
                            lowMovesFlag = 1;
                        }
                        if (lowMovesFlag == 1) {
                            if (frames % 2 == 0) {
                                offsetsX[1] = 2;
                                offsetsY[1] = 2;
                            } else {
                                offsetsX[1] = 0;
                                offsetsY[1] = 0;
                            }
                        }
                    }

                    // World animations advance every third tick. World 2's sparks update only
                    // every sixth.
                    if (frames % 3 == 0) {
                        switch (worldIndex) {
                            case 0:
                                birdAnimA.nextFrame();
                                birdAnimB.nextFrame();
                                lightAnimA.nextFrame();
                                lightAnimB.nextFrame();
                                break;
                            case 1:
                                birdAnimA.nextFrame();
                                birdAnimB.nextFrame();
                                lightAnimA.nextFrame();
                                break;
                            case 2:
                                if (frames % 6 == 0) {
                                    sparkA.update();
                                    sparkB.update();
                                    sparkC.update();
                                }
                                break;
                            case 3:
                                birdAnimA.nextFrame();
                                birdAnimB.nextFrame();
                                break;
                            case 4:
                                birdAnimA.nextFrame();
                                break;
                            case 5:
                                birdAnimA.nextFrame();
                                break;
                            case 6:
                                birdAnimA.nextFrame();
                                break;
                        }
                    }
                }
                // Decor keeps animating during the end delay as well.
                leftDecor.update();
                rightDecor.update();
                break;
            case 3: // 暂停
                // Slide states: 0 sliding in, 1 resting, 2 sliding out. The panel is gone once
                // slideX is back at slideWidth.
                switch (slideState) {
                    // Slides in by one step per tick until slideX is at most one step.
                    case 0:
                        slideX -= slideStep;
                        if (slideX <= slideStep) {
                            slideState = 1;
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        // Slides out by one step per tick. Once back at slideWidth the pending
                        // flags choose tutorial, countdown or play.
                        slideX += slideStep;
                        if (slideX >= slideWidth) {
                            if (pendingMenu) {
                                state = 0;
                                pendingMenu = false;
                            } else if (pendingRetry) {
                                state = 1;
                                pendingRetry = false;
                            } else {
                                state = 2;
                            }
                        }
                        break;
                }
                break;
            case 4: // 道具不足弹窗
                break;
            case 5: // 结算
                // resultPhase=0 结算缓慢上移
                // resultPhase=2 星级动画
                // resultPhase=3 星级动画结束
                // resultPhase=4 等待返回选关、下一关
                // resultPhase=5 荣誉动画
                int targetScrollY;
                switch (resultPhase) {
                    // The panel eases up by 20 * t * t. For example, scrollStart 400 gives 380,
                    // 320, 220, 80, then -100, and the next tick sees the negative value, snaps to
                    // 0 and starts the stars.
                    case 0:
                        phaseTicks++;
                        targetScrollY = phaseTicks * 20 * phaseTicks;
                        if (scrollY >= 0) {
                            scrollY = scrollStart - targetScrollY;
                            break;
                        } else {
                            scrollY = 0;
                            phaseTicks = 0;
                        }
                        resultPhase = 2;
                        break;
                    case 1:
                        break;
                    case 2:
                        // Stars pop one after another: each starts at 0.8, grows by 0.2 per tick
                        // to 1.6 with a sound, then shrinks by 0.3 toward 1.0 while the next one
                        // grows.
                        phaseTicks++;
                        switch (starStage) {
                            case 0:
                                // With no stars the animation is skipped straight to phase 3.
                                if (resultStars == 0) {
                                    resultPhase = 3;
                                    break;
                                }
                                if (starProgress[0] == 0.0f) {
                                    starProgress[0] = 0.8f;
                                }
                                starProgress[0] += 0.2f;
                                if (starProgress[0] >= 1.6f) {
                                    starProgress[0] = 1.6f;
                                    starStage = 1;
                                    SoundPlayer.play(starSoundPath);
                                    break;
                                }
                                break;
                            case 1:
                                // With one star, the first star shrinks back and the animation
                                // ends once its scale is at most 1.0.
                                if (resultStars == 1) {
                                    if (starProgress[0] <= 1.0f) {
                                        starProgress[0] = 1.0f;
                                        resultPhase = 3;
                                    }
                                    starProgress[0] -= 0.3f;
                                    break;
                                } else {
                                    if (starProgress[1] == 0.0f) {
                                        starProgress[1] = 0.8f;
                                    }
                                    starProgress[1] += 0.2f;
                                    starProgress[0] -= 0.3f;
                                    if (starProgress[0] <= 1.0f) {
                                        starProgress[0] = 1.0f;
                                    }
                                    if (starProgress[1] >= 1.6f) {
                                        starProgress[1] = 1.6f;
                                        starStage = 2;
                                        SoundPlayer.play(starSoundPath);
                                        break;
                                    }
                                    break;
                                }
                            case 2:
                                // With two stars, the second star settles and ends the animation.
                                // Otherwise the third star pops.
                                if (resultStars == 2) {
                                    if (starProgress[1] <= 1.0f) {
                                        starProgress[1] = 1.0f;
                                        resultPhase = 3;
                                    }
                                    starProgress[1] -= 0.3f;
                                    break;
                                } else {
                                    if (starProgress[2] == 0.0f) {
                                        starProgress[2] = 0.8f;
                                    }
                                    starProgress[2] += 0.2f;
                                    starProgress[1] -= 0.3f;
                                    if (starProgress[1] <= 1.0f) {
                                        starProgress[1] = 1.0f;
                                    }
                                    if (starProgress[2] >= 1.6f) {
                                        starProgress[2] = 1.6f;
                                        SoundPlayer.play(starSoundPath);
                                        starStage = 3;
                                        break;
                                    }
                                    break;
                                }
                            case 3:
                                // The third star shrinks back to 1.0 and ends the animation.
                                starProgress[2] -= 0.3f;
                                if (starProgress[2] <= 1.0f) {
                                    starProgress[2] = 1.0f;
                                    resultPhase = 3;
                                }
                                break;
                        }
                        break;
                    case 3:
                        // Phase 3 lasts one tick: the screen shakes, the device vibrates if
                        // enabled, and a bonus win goes to the honour animation.
                        GameView.startShake();
                        if (GameConfig.vibrationEnabled) {
                            GameView.vibrate();
                        }
                        if (bonusWin) {
                            resultPhase = 5;
                            SoundPlayer.play(camSoundPath);
                        } else {
                            resultPhase = 4;
                        }
                        break;
                    case 4:
                        break;
                    case 5:
                        // The badge turns 20 degrees and rises by scrollSpeed each tick, stopping
                        // at phase 4 once its centre is within one step of its target.
                        honorAngle += 20;
                        if (okY - (boundBitmap.getHeight() >> 1) <= scrollSpeed) {
                            resultPhase = 4;
                        } else {
                            okY -= scrollSpeed;
                        }
                        break;
                }
                break;
        }
    }
}
