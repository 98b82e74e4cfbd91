/*
 * Shows one logo image centred on a cleared screen, then replaces itself with StageMapScreen after
 * a fixed number of update ticks. loadAssets must run before draw, because draw reads the first
 * bitmap that loadAssets fills. Key and touch input are ignored while the logo shows.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.ImageUtil;

import java.io.IOException;

public final class LogoScreen extends Screen {
    private Bitmap[] logoBitmaps;
    private int logoCount;

    @Override
    public final void onKey(KeyEvent e) {
    }

    @Override
    public final void onTouch(MotionEvent e) {
    }

    @Override
    public final void draw(Graphics g) {
        ImageUtil.fillColor(g, -1);
        g.drawImage(this.logoBitmaps[0], GameConfig.centerX, GameConfig.centerY, 65552);
    }

    @Override
    public final void loadAssets() {
        this.logoCount = 1;
        this.logoBitmaps = new Bitmap[this.logoCount];
        // A failed load is only logged, and the slot stays null.
        try {
            for (int i = 0; i < this.logoCount; i++) {
                System.out.println(this.logoBitmaps[i] + "logo路径"
                        + ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Logo" + "/Logo" + i + ".png"));
                this.logoBitmaps[i] = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Logo" + "/Logo" + i + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageUtil.textPaint.setTextSize(GameConfig.textSize);
    }

    @Override
    public final void releaseAssets() {
        this.logoBitmaps = null;
    }

    @Override
    public final void update() {
        // frames comes from Screen. If it starts at zero, the check below passes on the 39th
        // update, when frames first exceeds 38.
        this.frames += 1;
        if (this.frames > 38) {
            GameView.switchScene(new StageMapScreen());
        }
    }
}
