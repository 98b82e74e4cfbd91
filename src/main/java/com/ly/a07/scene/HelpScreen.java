/*
 * Help screen that draws the layout sprite with the help text in rect 0 and one tip in rect 1. The
 * tip is picked at random each time the screen starts. A back button in the bottom-right corner
 * returns to the parent screen, and a released Back key opens an ExitScreen with this screen as
 * its parent. start sizes the back button from the bitmap loaded in loadAssets, so it relies on
 * super.start() running first. Pause and resume are forwarded to the parent.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.data.GameText;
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
 * Title: 帮助场景
 */
public final class HelpScreen extends Screen {
    // 位图
    private Bitmap backIcon;
    // 动画
    private AnimSprite layout;
    // 帧
    private Frame backFrame;
    // 布局区域
    private int[][] layouts;
    private int[] leftLayout;
    private int[] rightLayout;
    // 随机数
    private int side;
    // 按钮偏移
    private int pressOffset;

    private String soundPath;

    public HelpScreen(Screen scene) {
        this.parent = scene;
    }

    @Override
    public final void start() {
        super.start();
        backFrame = new Frame();
        backFrame.width = backIcon.getWidth();
        backFrame.height = backIcon.getHeight();
        // x = screenWidth - width*9/8 and y likewise; for example, an 80-pixel icon gives 80*9>>3
        // = 90, so x = screenWidth - 90.
        backFrame.x = GameConfig.screenWidth - (backFrame.width * 9 >> 3);
        backFrame.y = GameConfig.screenHeight - (backFrame.height * 9 >> 3);
        layouts = new int[2][];
        for (int i = 0; i < 2; i++) {
            // Rect 0 of the sprite holds the help text and rect 1 the tip; both are kept as x, y,
            // width and height for drawText.
            layouts[i] = layout.getRect(i);
        }
        leftLayout = layouts[0];
        rightLayout = layouts[1];
        // 随机数
        side = (int) Math.round(Math.random() * 2);
        System.err.println(side);
        inactive = false;
    }

    @Override
    public final void onKey(KeyEvent e) {
        if (inactive) return;
        // Only a released Back key reacts here; it opens the exit dialog and passes this screen as
        // the one to return to.
        if (KeyEvent.KEYCODE_BACK == e.getKeyCode() && KeyEvent.ACTION_UP == e.getAction()) {
            GameView.switchScene(new ExitScreen(this));
        }
    }

    @Override
    public final void onTouch(MotionEvent e) {
        int action = e.getAction();
        // While held on the back button, its image is drawn 3 pixels lower. Releasing on the
        // button resets the offset, plays the click and returns to the parent.
        if (HitTest.inFrame((int) e.getX(), (int) e.getY(), backFrame)) {
            if (action == MotionEvent.ACTION_UP) {
                this.pressOffset = 0;
                SoundPlayer.play(this.soundPath);
                this.finished = true;
                GameView.switchScene(this.parent);
            } else {
                this.pressOffset = 3;
            }
        }
    }

    @Override
    public final void draw(Graphics g) {
        layout.draw(g, GameConfig.centerX, GameConfig.centerY);
        // pressOffset is added to y, so the button appears pressed down while it is touched.
        g.drawImage(backIcon, backFrame.x, backFrame.y + pressOffset, 4097);
        System.out.println(GameConfig.textFontSize);
        g.setTextSize(GameConfig.textFontSize);
        g.setColor(-1);
        ImageUtil.drawText(g, GameText.helpText, leftLayout[0], leftLayout[1], leftLayout[2], leftLayout[3], 4097, leftLayout[1]);
        g.setTextSize(GameConfig.textFontSize);
        g.setColor(-5052929);
        // The tip is chosen by side, which is set only in start, so the same tip shows until the
        // screen is started again.
        ImageUtil.drawText(g, GameText.tips[side], rightLayout[0], rightLayout[1], rightLayout[2], rightLayout[3], 4112, rightLayout[1]);
    }

    @Override
    public final void stop() {
        super.stop();
        // Only layout data and the sound path are dropped here; the bitmap is cleared by
        // releaseAssets, which super.stop() calls first.
        layouts = null;
        leftLayout = null;
        rightLayout = null;
        backFrame = null;
        this.soundPath = null;
    }

    @Override
    public final void loadAssets() {
        String prefix = GameConfig.resPath + "/Help" + "/HelpUI";
        layout = new AnimSprite(new AnimFile(prefix + ".anu", SpriteDrawer.readText(prefix + ".txt"), false), GameConfig.centerX, GameConfig.centerY);
        try {
            this.backIcon = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BtnBack" + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.soundPath = "Sound/Btn.ogg";
        // This is the same click sound path that the exit and honor screens use.
        SoundPlayer.load(this.soundPath);
    }

    @Override
    public final void releaseAssets() {
        this.backIcon = null;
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
    }
}
