/*
 * Base class for the game's screens: start runs loadAssets and stop runs releaseAssets, so
 * subclasses call super.start() before using their assets. Input, drawing and updates are
 * abstract. Each screen starts inactive until its subclass clears the flag.
 */
package com.ly.a07.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.pay.base.PayBase;
import com.ly.a07.engine.Graphics;

/**
 * Title: 触屏场景
 */
public abstract class Screen extends PayBase {
    /**
     * Subclasses read and write state; HonorScreen uses 0, 3, 4 and 5 for its medal view.
     */
    public int state = 0;
    private int frameCount = 0;
    public int frames = 0;
    private long startTime = 0L;
    private long lastTime = 0L;
    public boolean inactive = true;
    // 销毁标识
    public boolean finished = false;
    private boolean loaded = false;

    // 父场景
    public Screen parent = null;

    public void start() {
        loadAssets();
    }

    public abstract void onKey(KeyEvent event);

    public abstract void onTouch(MotionEvent event);

    public abstract void draw(Graphics g);

    public void stop() {
        releaseAssets();
    }

    public abstract void loadAssets();

    public abstract void releaseAssets();

    public void pause() {
    }

    public void resume() {
    }

    public abstract void update();
}
