/*
 * Title screen. loadAssets decodes the background and start button and loads the click sound.
 * start then centres the button's hit box on the screen and, if the save shows world 0's tutorial
 * unwatched, plays that video. A touch on the box lowers the button 3 pixels until release, which
 * plays the sound and switches to a SelectScene made with 0. Back opens the exit screen, and every
 * handler returns early while inactive is set.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.core.Info;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.TutorialVideo;
import com.ly.a07.engine.Frame;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.HitTest;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.SoundPlayer;

import java.io.IOException;

/**
 * Title: 封面场景
 */
public final class StageMapScreen extends Screen {
    // 位图
    private Bitmap background;
    private Bitmap startIcon;
    // 开始按钮区域
    private Frame startFrame;
    // 按钮偏移
    private int pressOffset;

    private String soundPath;

    @Override
    public final void start() {
        super.start();
        // The box is sized from startIcon, so loadAssets must have set it first; e.g. a 200x80
        // icon with centre (240, 400) gets its corner at (140, 360).
        startFrame = new Frame();
        startFrame.width = startIcon.getWidth();
        startFrame.height = startIcon.getHeight();
        startFrame.x = GameConfig.centerX - (startFrame.width >> 1);
        startFrame.y = GameConfig.centerY - (startFrame.height >> 1);
        // 未看过教学视频时先播放视频，播完标记已看并回到封面
        SaveStore.load("Info", Info.instance);
        // Only world 0's flag decides whether the video plays here.
        if (Info.instance.tutorialWatched[0] == 0) {
            TutorialVideo.play(1, 0);
        }
        inactive = false;
    }

    @Override
    public final void onKey(KeyEvent e) {
        if (inactive) return;
        // Acting only on ACTION_UP means one press of Back opens the exit screen once, not on both
        // down and up.
        if (KeyEvent.KEYCODE_BACK == e.getKeyCode() && KeyEvent.ACTION_UP == e.getAction()) {
            GameView.switchScene(new ExitScreen(this));
        }
    }

    @Override
    public final void onTouch(MotionEvent e) {
        if (inactive) return;
        if (HitTest.inFrame((int) e.getX(), (int) e.getY(), startFrame)) {
            // 按下时按钮下移3像素，松开进入选关
            if (e.getAction() == MotionEvent.ACTION_UP) {
                pressOffset = 0;
                SoundPlayer.play(this.soundPath);
                this.finished = true;
                GameView.switchScene(new SelectScene(0));
            } else {
                // Any other action inside the box, such as down or move, holds the pressed look.
                pressOffset = 3;
            }
        }
    }

    @Override
    public final void draw(Graphics g) {
        if (inactive) return;
        // 65552 is HCENTER|VCENTER, so the background is centred on the screen centre; 4097 below
        // is left|top, matching startFrame's corner.
        g.drawImage(background, GameConfig.centerX, GameConfig.centerY, 65552);
        g.drawImage(startIcon, startFrame.x, startFrame.y + pressOffset, 4097);
    }

    @Override
    public final void loadAssets() {
        try {
            this.background = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BG" + ".png");
            this.startIcon = ImageUtil.loadBitmap(GameConfig.resPath + "/Menu" + "/BtnStart" + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.soundPath = "Sound/Btn.ogg";
        SoundPlayer.load(this.soundPath);
    }

    @Override
    public final void releaseAssets() {
        this.background = null;
        this.startIcon = null;
    }

    @Override
    public final void update() {
        if (inactive) return;
    }
}
