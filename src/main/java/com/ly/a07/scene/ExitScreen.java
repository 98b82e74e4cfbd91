/*
 * Confirm-exit screen that keeps the screen it was opened from as its parent. The two rectangles
 * of the menu sprite act as buttons: the first adds this session's play time to the saved role
 * record and to the stored total score, then quits the app; the second, or releasing any key,
 * returns to the parent. start reads the button rects from the sprite that loadAssets creates, and
 * super.start() runs loadAssets first. Input and drawing are ignored until start clears inactive,
 * and pause and resume are passed on to the parent.
 */
package com.ly.a07.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.MainActivity;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.HitTest;
import com.ly.a07.engine.Score;
import com.ly.a07.engine.SoundPlayer;
import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;

/**
 * Title: 退出场景
 */
public final class ExitScreen extends Screen {
    // 动画
    private AnimSprite menu;
    // 按钮区域
    private int[][] buttonRects;

    private String clickSound;

    public ExitScreen(Screen scene) {
        this.parent = scene;
    }

    @Override
    public final void start() {
        super.start();
        // Sprite rects 0 and 1 are the two buttons; menu already exists here because super.start()
        // has run loadAssets.
        buttonRects = new int[2][];
        for (int i = 0; i < 2; i++) {
            buttonRects[i] = menu.getRect(i);
        }
        inactive = false;
    }

    @Override
    public final void onKey(KeyEvent e) {
        if (inactive) return;
        // Any released key closes the dialog, not only Back, and control goes back to the parent
        // screen.
        if (KeyEvent.ACTION_UP == e.getAction()) {
            this.finished = true;
            GameView.switchScene(this.parent);
        }
    }

    @Override
    public final void onTouch(MotionEvent e) {
        if (inactive) return;
        int x = (int) e.getX();
        int y = (int) e.getY();
        int action = e.getAction();
        int[] buttonRect;
        for (int i = 0; i < 2; i++) {
            buttonRect = buttonRects[i];
            // Buttons are tested in order and the method returns after the first hit, so where the
            // rects overlap, button 0 wins.
            if (HitTest.inRect(x, y, buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3])) {
                if (action == MotionEvent.ACTION_UP) {
                    // On release the sprite goes back to its idle frame 0 before the chosen action
                    // runs.
                    menu.setFrame(0);
                    SoundPlayer.play(this.clickSound);
                    GameView.redraw();
                    if (i == 0) {
                        this.finished = true;
                        RoleData roleData = RoleData.current;
                        // Adds the session time to the role record and to the stored total
                        // score, and resets the timer before saving it.
                        long playTime = GameView.elapsedTime();
                        // The long elapsed time is narrowed to int before it is added to
                        // values[1].
                        roleData.values[1] += (int) playTime;
                        Score totalScore = new Score(MainActivity.getAppContext());
                        totalScore.setValue(playTime + totalScore.getValue());
                        GameView.resetTimer();
                        // The record is saved before exitApp is called, so the added time is
                        // stored before the app quits.
                        SaveStore.save("Role", RoleData.current);
                        MainActivity.exitApp();
                    } else {
                        this.finished = true;
                        GameView.switchScene(this.parent);
                    }
                } else {
                    // Any other action inside a button, such as down or move, shows that button's
                    // pressed frame i+1: frame 1 for button 0 and frame 2 for button 1.
                    menu.setFrame(i + 1);
                }
                return;
            }
        }
    }

    @Override
    public final void draw(Graphics g) {
        if (inactive) return;
        menu.draw(g, GameConfig.centerX, GameConfig.centerY);
    }

    @Override
    public final void stop() {
        // super.stop() releases the sprite through releaseAssets; the button rects are dropped
        // after that.
        super.stop();
        buttonRects = null;
    }

    @Override
    public final void loadAssets() {
        String prefix = GameConfig.resPath + "/Exit" + "/ExitUI";
        menu = new AnimSprite(new AnimFile(prefix + ".anu", SpriteDrawer.readText(prefix + ".txt"), false), GameConfig.centerX, GameConfig.centerY);
        this.clickSound = "Sound/Btn.ogg";
        SoundPlayer.load(this.clickSound);
        // Loads the saved "Role" record into RoleData.current, so the time added on exit is added
        // to the stored values.
        SaveStore.load("Role", RoleData.current);
    }

    @Override
    public final void releaseAssets() {
        menu.release();
        menu = null;
    }

    @Override
    public final void pause() {
        // Pausing or resuming this screen also pauses or resumes the parent it will return to.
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
    }
}
