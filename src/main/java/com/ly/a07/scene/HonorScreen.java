/*
 * Honor gallery with seven slots: four in a top row for levels 0-3 and three in a bottom row for
 * levels 4-6. Each slot shows a medal, a lock when that level's levels[i][0][0] is not 1, a frame,
 * a label and 0-3 full stars. Both rows share one horizontal offset, scroll[0], which drags follow
 * and swipes fling, and which is kept within one slot width. Releasing a tap on an open medal
 * starts a state machine driven by update: state 3 zooms the medal to the screen centre, 4 waits
 * for a tap, 5 shrinks it, and then browsing in state 0 resumes. start needs the sprite and
 * bitmaps from loadAssets.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.core.LevelData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.engine.Frame;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.HitTest;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.SoundPlayer;
import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;

import java.io.IOException;

/**
 * Title: 荣誉场景
 */
public final class HonorScreen extends Screen {
    // 位图
    private Bitmap background;
    private Bitmap backIcon;
    private Bitmap lockIcon;
    private Bitmap clampIcon;
    private Bitmap bound0Icon;
    private Bitmap bound1Icon;
    private Bitmap starFull;
    private Bitmap starEmpty;
    private Bitmap[] medalIcons;
    private Bitmap overlay;
    // 帧
    private Frame backFrame;
    // 动画
    private AnimSprite grid;
    // 布局区域
    private int[][] layout;
    // 按钮偏移
    private int backState;
    // 透明度
    private int alpha;
    // 宽度
    private int slotWidth;
    /**
     * row0Y and row1Y are the y values of rects 0 and 6, the first slot of each row.
     */
    private int row0Y;
    private int row1Y;
    /**
     * halfGap and rowOffset, set in start from rects 0 and 1, shift the lock, frame and label
     * images relative to each slot.
     */
    private int halfGap;
    private int rowOffset;
    private int bonusOffset;
    /**
     * Half the width of rect 0; it is added to the label x.
     */
    private int labelOffset;
    /**
     * Slot 0-6 whose medal is shown enlarged in states 3 to 5.
     */
    private int pressedIndex;
    /**
     * Full-star count per slot, 0 to 3, computed once in start.
     */
    private int[] starCounts;

    /**
     * Centre of the enlarged medal: it starts at the tap point and moves to the screen centre
     * during state 3.
     */
    private int dragX;
    private int dragY;

    /**
     * True from the first drag move until release, or until scroll[0] reaches scroll[2]; while it
     * is true, releasing over a medal does not open it.
     */
    private boolean scrolling;
    // [0] 当前位置, [2] 目标位置, [4] 惯性步数
    private int[] scroll;
    /**
     * Move events in the current gesture; a release after fewer than 5 counts as a swipe that
     * flings.
     */
    private int moveCount;
    private boolean flinging;
    private boolean touching = false;
    /**
     * touchStartX and touchEndX give the swipe distance; lastX is the previous move x, where 0
     * means that none has been recorded yet.
     */
    private float touchStartX;
    private float touchEndX;
    private float moveX;
    private float lastX;

    private String clickSound;

    /**
     * Scale of the enlarged medal, from 0 to 1 in steps of 0.25; it starts at 0 as a field
     * default.
     */
    private float zoom;

    /**
     * Keeps scroll[0] between layout[0][0] - slotWidth and layout[0][0], so the grid moves at most
     * one slot left of its start. For example, with layout[0][0] = 100 and slotWidth = 200 the
     * range is -100 to 100. Hitting either bound also zeroes scroll[4], the fling step count.
     */
    private void clampScroll() {
        if (scroll[0] >= layout[0][0]) {
            scroll[0] = layout[0][0];
            scroll[4] = 0;
        } else if (scroll[0] < layout[0][0] - slotWidth * 1) {
            scroll[0] = layout[0][0] - slotWidth * 1;
            scroll[4] = 0;
        }
    }

    public HonorScreen(Screen scene) {
        this.parent = scene;
    }

    @Override
    public final void start() {
        super.start();
        // 读取关卡数据
        SaveStore.load("Level0", LevelData.current);
        backFrame = new Frame();
        backFrame.width = backIcon.getWidth();
        backFrame.height = backIcon.getHeight();
        backFrame.x = GameConfig.screenWidth - (backFrame.width * 9 >> 3);
        backFrame.y = GameConfig.screenHeight - (backFrame.height * 9 >> 3);
        // Rects 0 and 6 are each row's first slot, 2-4 and 8-10 the star positions, and 5 and 11
        // the label rows; rect 1 is read only for size differences.
        layout = new int[12][4];
        for (int i = 0; i < 12; i++) {
            layout[i] = grid.getRect(i);
        }
        // Slot spacing is a quarter of the screen width when screenType is 2 and a third
        // otherwise; for example, 1280/4 = 320 or 800/3 = 266.
        if (2 == GameConfig.screenType) {
            slotWidth = GameConfig.screenWidth / 4;
        } else {
            slotWidth = GameConfig.screenWidth / 3;
        }
        row0Y = layout[0][1];
        row1Y = layout[6][1];
        // Subtraction binds before >>, so this is half of (width of rect 1 - width of rect 0); the
        // next line takes a quarter of the height difference the same way.
        halfGap = layout[1][2] - layout[0][2] >> 1;
        rowOffset = layout[1][3] - layout[0][3] >> 2;
        scrolling = false;
        // 滚动参数
        scroll = new int[5];
        // The offset starts at the upper bound of the clamp range, so from here the grid can only
        // be dragged left.
        scroll[0] = layout[0][0];
        moveCount = 0;
        // 31 is past the fling limit of 30, so no fling step runs until a release sets scroll[4]
        // again.
        scroll[4] = 31;
        flinging = false;
        labelOffset = layout[0][2] >> 1;
        starCounts = new int[7];
        // A level's star count is how many of its three entries j have levels[i][j][3] above 0,
        // taken from the data loaded above.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 3; j++) {
                if (LevelData.current.levels[i][j][3] > 0) {
                    starCounts[i]++;
                }
            }
        }
        inactive = false;
    }

    @Override
    public final void onKey(KeyEvent e) {
        if (inactive) return;
        if (KeyEvent.KEYCODE_BACK == e.getKeyCode() && KeyEvent.ACTION_UP == e.getAction()) {
            GameView.switchScene(new ExitScreen(this));
        }
    }

    @Override
    public final void onTouch(MotionEvent e) {
        if (inactive) return;
        int x;
        int y;
        int action;
        // Only states 0 (browsing) and 4 (enlarged medal shown) handle touches; states 3 and 5 are
        // animations and ignore input.
        switch (state) {
            case 0:
                x = (int) e.getX();
                y = (int) e.getY();
                action = e.getAction();
                // 点中锁定或选中的奖章时不再处理滚动
                hitCheck:
                {
                    // Top-row slots 0-3 are hit-tested at their scrolled x with rect 0's y and
                    // size; the bottom-row loop below uses rect 6 and maps to slots 4-6.
                    for (int i = 0; i < 4; i++) {
                        int[] buttonRect = layout[0];
                        if (HitTest.inRect(x, y, scroll[0] + slotWidth * i, buttonRect[1], buttonRect[2], buttonRect[3])) {
                            // A touch on a locked slot leaves the labelled block at once, so it
                            // neither opens a medal nor scrolls; the back-button check after the
                            // block still runs.
                            if (LevelData.current.levels[i][0][0] != 1) {
                                break hitCheck;
                            }
                            // On the release that ends a drag, scrolling is still true because the
                            // switch below clears it only afterwards. Lifting a finger after
                            // dragging over a medal therefore does not open it.
                            if (action == MotionEvent.ACTION_UP && !scrolling) {
                                pressedIndex = i;
                                // Opening hands off to state 3 in update, which grows the medal
                                // from the tap point; leaving the block also skips scroll handling
                                // for this event.
                                state = 3;
                                dragX = x;
                                dragY = y;
                                break hitCheck;
                            }
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        int[] buttonRect = layout[6];
                        if (HitTest.inRect(x, y, scroll[0] + slotWidth * i, buttonRect[1], buttonRect[2], buttonRect[3])) {
                            if (LevelData.current.levels[i + 4][0][0] != 1) {
                                break hitCheck;
                            }
                            if (action == MotionEvent.ACTION_UP && !scrolling) {
                                pressedIndex = i + 4;
                                state = 3;
                                dragX = x;
                                dragY = y;
                                break hitCheck;
                            }
                        }
                    }
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touching = true;
                            touchStartX = e.getX();
                            // A down starts a gesture, and setting the target to the current
                            // offset cancels any leftover fling.
                            scroll[2] = scroll[0];
                            break;
                        case MotionEvent.ACTION_UP:
                            touchEndX = e.getX();
                            lastX = 0.0f;
                            touching = false;
                            flinging = true;
                            // A release after fewer than 5 moves is a swipe: the target is three
                            // times the finger's travel away, and scroll[4] = 10 starts a short
                            // ease. For example, moving from x 300 to 240 sets the target to
                            // scroll[0] - 180. Longer drags stop where they are.
                            if (moveCount < 5) {
                                scroll[2] = scroll[0] + (int) (touchEndX - touchStartX) * 3;
                                scroll[4] = 10;
                            } else {
                                scroll[2] = scroll[0];
                                scroll[4] = 0;
                            }
                            moveCount = 0;
                            touchStartX = 0.0f;
                            scrolling = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (touching) {
                                scrolling = true;
                                moveX = e.getX();
                                // The first move only records a reference x. Later moves shift
                                // scroll[0] by the finger's movement since the previous event, so
                                // the grid follows the finger, and the result is clamped.
                                if (lastX == 0.0f) {
                                    lastX = moveX;
                                    break;
                                }
                                scroll[0] -= (lastX - moveX);
                                lastX = moveX;
                                clampScroll();
                            } else {
                                // A move that arrives without a prior down in this gesture starts
                                // one here, as a down would.
                                touching = true;
                                touchStartX = e.getX();
                                scroll[2] = scroll[0];
                            }
                            moveCount++;
                            break;
                        default:
                            break;
                    }
                }
                action = e.getAction();
                // The back button is checked for every state-0 touch, including one that hit a
                // medal; while held, its image is drawn 3 pixels lower.
                if (HitTest.inFrame((int) e.getX(), (int) e.getY(), backFrame)) {
                    if (action == MotionEvent.ACTION_UP) {
                        this.backState = 0;
                        SoundPlayer.play(this.clickSound);
                        this.finished = true;
                        GameView.switchScene(this.parent);
                    } else {
                        this.backState = 3;
                    }
                }
                break;
            case 4:
                // In state 4, a release anywhere plays the click and starts the shrink in state 5.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    SoundPlayer.play(this.clickSound);
                    state = 5;
                }
            default:
                break;
        }
    }

    @Override
    public final void draw(Graphics g) {
        if (inactive) return;
        g.clipRect(0.0F, 0.0F, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(background, GameConfig.centerX, GameConfig.centerY, 65552);
        grid.draw(g, GameConfig.centerX, GameConfig.centerY);
        for (int i = 0; i < 4; i++) {
            // Medals are drawn at half size at scroll[0] + slotWidth*i minus half of rect 0's
            // width, and lowered by rowOffset from the row's y.
            ImageUtil.drawScaled(g, medalIcons[i], scroll[0] + slotWidth * i - (layout[0][2] >> 1), row0Y + rowOffset - (layout[0][3] >> 1), 0.5f);
            // The lock is drawn only for slots whose levels[i][0][0] is not 1, the same test that
            // blocks touches on them.
            if (LevelData.current.levels[i][0][0] != 1) {
                g.drawImage(lockIcon, scroll[0] + slotWidth * i - halfGap, row0Y - (rowOffset >> 1), 4097);
            }
            g.drawImage(bound0Icon, scroll[0] + slotWidth * i - halfGap, row0Y - (rowOffset >> 1), 4097);
            int[] r = layout[5];
            g.drawImage(clampIcon, scroll[0] + slotWidth * i + bonusOffset - halfGap + labelOffset, r[1], 4097);
            // 绘制星星
            if (starCounts[i] == 0) {
                int[] temp = layout[2];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[3];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[4];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            } else if (starCounts[i] == 1) {
                int[] temp = layout[2];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[3];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[4];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            } else if (starCounts[i] == 2) {
                int[] temp = layout[2];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[3];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[4];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            } else if (starCounts[i] == 3) {
                int[] temp = layout[2];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[3];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[4];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            }
        }
        // The bottom row repeats the top row for slots 4-6, with row1Y, star rects 8-10 and label
        // rect 11, and uses the same scroll[0].
        for (int i = 0; i < 3; i++) {
            ImageUtil.drawScaled(g, medalIcons[i + 4], scroll[0] + slotWidth * i - (layout[0][2] >> 1), row1Y + rowOffset - (layout[0][3] >> 1), 0.5f);
            if (LevelData.current.levels[i + 4][0][0] != 1) {
                g.drawImage(lockIcon, scroll[0] + slotWidth * i - halfGap, row1Y - (rowOffset >> 1),
                        4097);
            }
            g.drawImage(bound0Icon, scroll[0] + slotWidth * i - halfGap, row1Y - (rowOffset >> 1),
                    4097);
            int[] r = layout[11];
            g.drawImage(clampIcon, scroll[0] + slotWidth * i + bonusOffset - halfGap + labelOffset, r[1],
                    4097);
            // 绘制星星
            if (starCounts[i + 4] == 0) {
                int[] temp = layout[8];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[9];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[10];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            } else if (starCounts[i + 4] == 1) {
                int[] temp = layout[8];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[9];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[10];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            } else if (starCounts[i + 4] == 2) {
                int[] temp = layout[8];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[9];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[10];
                g.drawImage(starEmpty, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            } else if (starCounts[i + 4] == 3) {
                int[] temp = layout[8];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i, temp[1], 4097);
                temp = layout[9];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + (temp[2] >> 1),
                        temp[1], 4112);
                temp = layout[10];
                g.drawImage(starFull, temp[0] + scroll[0] - layout[0][0] + slotWidth * i + temp[2],
                        temp[1], 4352);
            }
        }
        g.drawImage(backIcon, backFrame.x, backFrame.y + backState, 4097);
        // In states 3 to 5, a full-screen mask covers the grid, and the chosen medal and its
        // Bound1 frame are drawn at dragX, dragY, scaled by zoom.
        if (state == 3 || state == 4 || state == 5) {
            g.drawImage(overlay, GameConfig.centerX, GameConfig.centerY, 65552);
            ImageUtil.drawTransformed(g, medalIcons[pressedIndex], dragX, dragY, false, 0.0F, this.zoom);
            ImageUtil.drawTransformed(g, bound1Icon, dragX, dragY, false, 0.0F, this.zoom);
        }
    }

    @Override
    public final void stop() {
        super.stop();
    }

    @Override
    public final void loadAssets() {
        String prefix = GameConfig.resPath + "/Honor" + "/HonorUI";
        grid = new AnimSprite(new AnimFile(prefix + ".anu", SpriteDrawer.readText(prefix + ".txt"), false),
                GameConfig.centerX, GameConfig.centerY);
        try {
            this.background = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BG2" + ".png");
            this.backIcon = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BtnBack" + ".png");
            // The overlay is a screen-sized bitmap built by createMask rather than loaded from a
            // file.
            this.overlay = ImageUtil.createMask(150, GameConfig.screenWidth, GameConfig.screenHeight);
            this.lockIcon = ImageUtil.loadBitmap(GameConfig.resPath + "/Honor" + "/Lock" + ".png");
            this.medalIcons = new Bitmap[7];
            // Images C0 to C6 map to slots 0 to 6 in the order the rows draw them.
            for (int i = 0; i < 7; i++) {
                this.medalIcons[i] = ImageUtil.loadBitmap(GameConfig.resPath + "/Honor" + "/C" + i + ".png");
            }
            this.bound0Icon = ImageUtil.loadBitmap(GameConfig.resPath + "/Honor" + "/Bound0" + ".png");
            this.bound1Icon = ImageUtil.loadBitmap(GameConfig.resPath + "/Honor" + "/Bound1" + ".png");
            this.clampIcon = ImageUtil.loadBitmap(GameConfig.resPath + "/Honor" + "/Clamp" + ".png");
            this.starEmpty = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Star0" + ".png");
            this.starFull = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Star1" + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.clickSound = "Sound/Btn.ogg";
        SoundPlayer.load(this.clickSound);
    }

    @Override
    public final void releaseAssets() {
        this.background = null;
        this.backIcon = null;
        this.medalIcons = null;
        this.lockIcon = null;
        this.clampIcon = null;
        this.bound0Icon = null;
        this.bound1Icon = null;
        this.starEmpty = null;
        this.starFull = null;
    }

    @Override
    public final void pause() {
        // Pausing or resuming this screen also pauses or resumes its parent.
        super.pause();
        if (null != parent) {
            parent.pause();
        }
    }

    @Override
    public final void resume() {
        super.resume();
        if (null != parent) {
            parent.resume();
        }
    }

    @Override
    public final void update() {
        if (inactive) return;
        // alpha counts down from 255 by 15 per update and wraps back to 255 once it falls below 0.
        this.alpha -= 15;
        if (this.alpha < 0) {
            alpha = 255;
        }
        // Once the offset reaches its target, the drag flag clears and medal taps work again.
        if (scroll[0] == scroll[2]) {
            scrolling = false;
        }
        switch (state) {
            case 3:
                // Each update adds 0.25 to zoom and moves the medal a quarter of its remaining
                // distance to the centre, so from zoom 0 this takes 4 updates. For example, dragX
                // 100 with a centre of 400 goes to 175, 231 and 273, then snaps to 400.
                this.zoom += 0.250;
                int xGap = (GameConfig.centerX - dragX);
                int yGap = (GameConfig.centerY - dragY);
                dragX += (xGap / 4);
                dragY += (yGap / 4);
                if (zoom >= 1.0) {
                    zoom = 1.0f;
                    dragX = GameConfig.centerX;
                    dragY = GameConfig.centerY;
                    state = 4;
                }
                break;
            case 0:
                frames++;
                // A fling eases toward scroll[2]: each step moves (target - current)/(scroll[4] +
                // 5), a shrinking share as scroll[4] counts up to 30. For example, with 180 to go
                // and scroll[4] = 10 the step is 12. Integer division stops motion once the
                // remaining gap is smaller than the divisor.
                if (flinging) {
                    if (scroll[4] < 30) {
                        scroll[0] += (scroll[2] - scroll[0]) / (scroll[4] + 5);
                    } else {
                        flinging = false;
                    }
                    scroll[4]++;
                }
                clampScroll();
                break;
            case 5:
                // The medal shrinks in place by 0.25 per update, 4 updates from 1, and then
                // browsing resumes in state 0.
                this.zoom -= 0.250;
                if (this.zoom <= 0) {
                    zoom = 0.0f;
                    state = 0;
                }
                break;
            default:
                break;
        }
    }
}
