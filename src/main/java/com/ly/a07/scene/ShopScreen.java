package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.MainActivity;
import com.ly.a07.anim.AnimData;
import com.ly.a07.anim.AnimView;
import com.ly.a07.engine.Bounds;
import com.ly.a07.engine.Config;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.HitTest;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.Sound;
import com.ly.a07.game.GameUtil;
import com.ly.a07.game.Level;
import com.ly.a07.game.Props;
import com.ly.a07.game.Role;
import com.ly.a07.game.Storage;
import com.ly.pay.text.ResultCallback;

import java.io.IOException;
import java.util.Vector;

public final class ShopScreen extends Screen implements ResultCallback {
    private static final int[][] sideOffsets = {{2, 1, 50, 400}, {3, 2, 2, 6}};
    private Bounds backRect;
    private Bitmap backBitmap;
    private int state2;
    private int mode;
    private int selectedIdx;
    private int[][] layoutRects;
    private int[][] dialogButtons;
    private int rightBtnState;
    private int leftBtnState;
    private Bitmap[] buyBitmaps;
    private Bitmap bgBitmap;
    private Bitmap sign1Bitmap;
    private Bitmap sign3Bitmap;
    private Bitmap num1Bitmap;
    private Bitmap num2Bitmap;
    private Bitmap num3Bitmap;
    private Bitmap num4Bitmap;
    private Bitmap arrowsBitmap;
    private Bitmap sign4Bitmap;
    private AnimView shopView;
    private AnimView buyDialog;
    private String btnSoundPath;
    private String buySoundPath;
    private int pressOffset;
    private int fadeAlpha;
    private int payIdx;
    private int pendingPayId;
    private int swapIdx;
    private boolean[] itemEnabled;
    private Vector effects;

    public ShopScreen(Screen parent) {
        this.parent = parent;
        this.mode = 0;
    }

    private void loadLayout() {
        this.shopView.setAction(this.mode);
        this.layoutRects = new int[11][4];
        for (int i = 0; i < 11; i++) {
            this.layoutRects[i] = this.shopView.getRect(i);
        }
        this.backRect.x = this.layoutRects[6][0];
        this.backRect.y = this.layoutRects[6][1];
    }

    // Items are disabled when locked or when the player's money is too low.
    private void updateItemEnabled() {
        for (int i = 0; i < 8; i++) {
            this.itemEnabled[i] = true;
        }
        if (Props.get(1).add(0) == -1) {
            this.itemEnabled[0] = false;
            this.itemEnabled[1] = false;
            this.itemEnabled[4] = false;
        }
        if (Props.get(2).add(0) == -1) {
            this.itemEnabled[2] = false;
            this.itemEnabled[3] = false;
            this.itemEnabled[5] = false;
        }
        if (Role.current.stats[0] < 800) {
            this.itemEnabled[1] = false;
        }
        if (Role.current.stats[0] < 400) {
            this.itemEnabled[3] = false;
        }
        if (Role.current.stats[0] < 100) {
            this.itemEnabled[0] = false;
        }
        if (Role.current.stats[0] < 50) {
            this.itemEnabled[2] = false;
        }
        if (Level.current.states[3][0][0] != 2) {
            this.itemEnabled[7] = false;
        }
        this.itemEnabled[7] = false;
    }

    private void grantPurchase() {
        switch (this.mode) {
            case 0:
                switch (this.selectedIdx) {
                    case 0:
                        Props.get(1).add(5);
                        break;
                    case 1:
                        Props.get(2).add(5);
                        break;
                }
                Storage.save("Level0", Level.current);
                Storage.save("Props", Props.all);
                Storage.save("Role", Role.current);
                break;
            case 1:
                switch (this.selectedIdx) {
                    case 4:
                        Props.get(1).unlock();
                        break;
                    case 5:
                        Props.get(2).unlock();
                        break;
                    case 6:
                        Role.current.stats[0] += 1000;
                        break;
                    case 7:
                        for (int i = 0; i < 7; i++) {
                            if (Level.current.states[i][0][0] == 2) {
                                Level.current.states[i][0][0] = 0;
                            }
                        }
                        break;
                }
                Storage.save("Level0", Level.current);
                Storage.save("Props", Props.all);
                Storage.save("Role", Role.current);
                break;
        }
    }

    @Override
    public final void start() {
        super.start();
        Storage.load("Level0", Level.current);
        Storage.load("Props", Props.all);
        Storage.load("Role", Role.current);
        this.backRect = new Bounds();
        this.backRect.width = this.backBitmap.getWidth();
        this.backRect.height = this.backBitmap.getHeight();
        this.itemEnabled = new boolean[8];
        this.state2 = 0;
        for (int i = 0; i < 8; i++) {
            this.itemEnabled[i] = true;
        }
        updateItemEnabled();
        this.dialogButtons = new int[2][];
        for (int i = 0; i < 2; i++) {
            this.dialogButtons[i] = this.buyDialog.getRect(i);
        }
        switch (this.mode) {
            case 0:
                loadLayout();
                break;
            case 1:
                this.shopView.setAction(this.mode);
                this.layoutRects = new int[13][4];
                for (int i = 0; i < 13; i++) {
                    this.layoutRects[i] = this.shopView.getRect(i);
                }
                this.backRect.x = this.layoutRects[8][0];
                this.backRect.y = this.layoutRects[8][1];
                break;
        }
        this.effects = new Vector();
        this.inactive = false;
    }

    @Override
    public final void onKey(KeyEvent e) {
        if (!this.inactive && 4 == e.getKeyCode() && 1 == e.getAction()) {
            sceneManager.switchScene(new ExitScreen(this));
        }
    }

    @Override
    public final void onTouch(MotionEvent e) {
        if (!this.inactive) {
            switch (this.state2) {
                case 0:
                    switch (this.mode) {
                        case 0:
                            int action = e.getAction();
                            int x = (int) e.getX();
                            int y = (int) e.getY();
                            if (HitTest.contains(x, y, this.backRect)) {
                                if (action == 1) {
                                    this.pressOffset = 0;
                                    Sound.play(this.btnSoundPath);
                                    this.finished = true;
                                    sceneManager.switchScene(this.parent);
                                    break;
                                }
                                this.pressOffset = 3;
                            }
                            int n6 = 9;
                            while (true) {
                                if (n6 <= 10) {
                                    int[] rect = this.layoutRects[n6];
                                    if (HitTest.contains(x, y, rect[0], rect[1], rect[2], rect[3])) {
                                        if (action == 1) {
                                            this.selectedIdx = n6 - 9;
                                            this.pendingPayId = this.selectedIdx + 2;
                                            this.buyDialog.play(this.pendingPayId, -1);
                                            Sound.play(this.buySoundPath);
                                            this.state2 = 1;
                                            this.leftBtnState = 0;
                                            this.rightBtnState = 0;
                                        }
                                        if (action == 0) {
                                            if (n6 == 9) {
                                                this.leftBtnState = 1;
                                            }
                                            if (n6 == 10) {
                                                this.rightBtnState = 1;
                                            }
                                        } else {
                                            this.leftBtnState = 0;
                                            this.rightBtnState = 0;
                                        }
                                    }
                                    ++n6;
                                    continue;
                                }
                                break;
                            }
                            break;
                        case 1:
                            int action2 = e.getAction();
                            int x2 = (int) e.getX();
                            int y2 = (int) e.getY();
                            if (HitTest.contains(x2, y2, this.backRect)) {
                                if (action2 == 1) {
                                    this.pressOffset = 0;
                                    Sound.play(this.btnSoundPath);
                                    this.finished = true;
                                    sceneManager.switchScene(this.parent);
                                    break;
                                }
                                this.pressOffset = 3;
                            }
                            int[] rect2 = this.layoutRects[5];
                            if (HitTest.contains(x2, y2, rect2[0], rect2[1], rect2[2], rect2[3]) && action2 == 1) {
                                Sound.play(this.btnSoundPath);
                                this.mode = 0;
                                loadLayout();
                                break;
                            }
                            for (int n8 = 5; n8 <= 6; ++n8) {
                                int[] rect3 = this.layoutRects[n8];
                                if (HitTest.contains(x2, y2, rect3[0], rect3[1], rect3[2], rect3[3])) {
                                    if (action2 == 1) {
                                        this.selectedIdx = n8 - 3 + 4;
                                        if (this.itemEnabled[this.selectedIdx]) {
                                            Sound.play(this.buySoundPath);
                                            System.out.println("m_nBtnBuyIdx" + this.selectedIdx);
                                            MainActivity.payCallback = this;
                                            MainActivity.payIndex = this.selectedIdx - 3;
                                            Message message = new Message();
                                            message.what = 2;
                                            MainActivity.postMessage(message);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case 1:
                    int x3 = (int) e.getX();
                    int y3 = (int) e.getY();
                    int action3 = e.getAction();
                    int[] rect4 = this.dialogButtons[0];
                    if (HitTest.contains(x3, y3, rect4[0], rect4[1], rect4[2], rect4[3])) {
                        if (action3 == 1) {
                            Sound.play(this.btnSoundPath);
                            this.buyDialog.setAction(0);
                            sceneManager.redraw();
                            this.state2 = 0;
                            this.payIdx = this.selectedIdx + 2;
                            System.out.println("m_nPayIdx===" + this.payIdx);
                            if (this.payIdx == 2) {
                                this.swapIdx = 3;
                            } else if (this.payIdx == 3) {
                                this.swapIdx = 2;
                            }
                            MainActivity.payCallback = this;
                            MainActivity.payIndex = this.selectedIdx + 2;
                            Message message = new Message();
                            message.what = 2;
                            MainActivity.postMessage(message);
                        } else {
                            this.buyDialog.setAction(1);
                        }
                    } else {
                        int[] rect5 = this.dialogButtons[1];
                        if (HitTest.contains(x3, y3, rect5[0], rect5[1], rect5[2], rect5[3])) {
                            if (action3 == 1) {
                                Sound.play(this.btnSoundPath);
                                this.buyDialog.setAction(0);
                                sceneManager.redraw();
                                this.state2 = 0;
                            } else {
                                this.buyDialog.setAction(2);
                            }
                        }
                    }
            }
        }
    }

    @Override
    public final void draw(Graphics g) {
        ImageUtil.fill(g, -16777216);
        g.drawImage(this.bgBitmap, Config.centerX, Config.centerY, 65552);
        this.shopView.draw(g, Config.centerX, Config.centerY);
        g.drawImage(this.backBitmap, this.backRect.x, this.backRect.y + this.pressOffset, 4097);

        GameUtil.drawNumber(g, this.num1Bitmap, false, Role.current.stats[0], 11, this.layoutRects[0][0] + this.layoutRects[0][2], this.layoutRects[0][1], 4352);

        for (int i = 1; i <= 2; i++) {
            int[] rect = this.layoutRects[i + 1 - 1];
            int j = Props.get(i + 1 - 1).add(0);
            if (j >= 0) {
                GameUtil.drawNumber(g, this.num2Bitmap, false, j, 10, rect[0] + (rect[2] >> 1), rect[1] + rect[3],
                        1048592);
            } else {
                g.drawImage(this.sign3Bitmap, rect[0] + (rect[2] >> 1), rect[1] + rect[3],
                        1048592);
            }
        }

        switch (this.mode) {
            case 0: {
                for (int i = 0; i < 2; i++) {
                    int[] rect = this.layoutRects[i + 7];
                    GameUtil.drawNumber(g, this.num1Bitmap, false, ShopScreen.sideOffsets[0][i], 11, rect[0] + (rect[2] >> 1), rect[1],
                            4352);
                    g.drawImage(this.sign1Bitmap, rect[0] + (rect[2] >> 1), rect[1], 4097);
                }
                int[] rect = this.layoutRects[9];
                ImageUtil.drawTransformed(g, this.buyBitmaps[this.leftBtnState], rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), false,
                        0.0f, 1.0f);
                int[] rect2 = this.layoutRects[10];
                ImageUtil.drawTransformed(g, this.buyBitmaps[this.rightBtnState], rect2[0] + (rect2[2] >> 1), rect2[1] + (rect2[3] >> 1), false,
                        0.0f, 1.0f);
                if (this.state2 == 1) {
                    this.buyDialog.draw(g, Config.centerX, Config.centerY);
                }
                g.getPaint().setAlpha(255);
                break;
            }
            case 1: {
                for (int i = 0; i < 4; i++) {
                    int[] rect = this.layoutRects[i + 9];
                    if (!itemEnabled[i + 4]) {
                        GameUtil.drawNumber(g, this.num4Bitmap, false, ShopScreen.sideOffsets[1][i], 11, rect[0] + (rect[2] >> 1), rect[1],
                                4352);
                        g.drawImage(this.sign4Bitmap, rect[0] + (rect[2] >> 1), rect[1], 4097);
                    } else {
                        GameUtil.drawNumber(g, this.num1Bitmap, false, ShopScreen.sideOffsets[1][i], 11, rect[0] + (rect[2] >> 1), rect[1],
                                4352);
                        g.drawImage(this.sign1Bitmap, rect[0] + (rect[2] >> 1), rect[1], 4097);
                    }
                }
                int[] rect = this.layoutRects[7];
                g.getPaint().setAlpha(this.fadeAlpha);
                ImageUtil.drawTransformed(g, this.arrowsBitmap, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), false, 0.0f, 1.0f);
                g.getPaint().setAlpha(255);
                break;
            }
        }

        // Floating number effects: {x, y, offsetY, alpha, value}
        for (int[] fx : (Vector<int[]>) effects) {
            g.getPaint().setAlpha(fx[3]);
            GameUtil.drawNumber(g, this.num3Bitmap, true, 13, 13, fx[0], fx[1] + fx[2],
                    1048832);
            GameUtil.drawNumber(g, this.num3Bitmap, false, fx[4], 13, fx[0], fx[1] + fx[2],
                    1048577);
        }

        g.getPaint().setAlpha(255);
    }

    @Override
    public final void onResult(boolean success, int index) {
        System.out.println("Prewar payResult result = " + success + " index = " + index);
        if (success) {
            switch (index) {
                case 2:
                case 3:
                    grantPurchase();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void stop() {
        super.stop();
        this.effects = null;
        this.itemEnabled = null;
        this.backRect = null;
    }

    @Override
    public final void loadAssets() {
        String basePath = String.valueOf(Config.resPath) + "/Shop" + "/ShopUI";
        this.shopView = new AnimView(new AnimData(basePath + ".anu", GameUtil.readText(basePath + ".txt"), false), Config.centerX, Config.centerY);

        basePath = String.valueOf(Config.resPath) + "/Dialog" + "/Dialog_Buy";
        this.buyDialog = new AnimView(new AnimData(basePath + ".anu", GameUtil.readText(basePath + ".txt"), true), Config.centerX, Config.centerY);

        try {
            this.bgBitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Public" + "/BG2" + ".png");
            this.backBitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Public" + "/BtnBack" + ".png");
            this.num1Bitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Num1" + ".png");
            this.num4Bitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Num4" + ".png");
            this.num3Bitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Num3" + ".png");
            this.num2Bitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Num2" + ".png");
            this.sign3Bitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Sign3" + ".png");
            this.arrowsBitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Public" + "/Arrows" + ".png");
            this.sign1Bitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Sign1" + ".png");
            this.sign4Bitmap = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Sign4" + ".png");
            this.buyBitmaps = new Bitmap[2];
            for (int i = 0; i < 2; i++) {
                this.buyBitmaps[i] = ImageUtil.load(String.valueOf(Config.resPath) + "/Shop" + "/Buy" + i + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.btnSoundPath = "Sound/Btn.ogg";
        this.buySoundPath = "Sound/Buy.ogg";
        Sound.load(this.btnSoundPath);
        Sound.load(this.buySoundPath);
    }

    @Override
    public final void releaseAssets() {
        this.bgBitmap = null;
        this.backBitmap = null;
        this.num1Bitmap = null;
        this.num4Bitmap = null;
        this.num3Bitmap = null;
        this.num2Bitmap = null;
        this.sign3Bitmap = null;
        this.arrowsBitmap = null;
        this.sign1Bitmap = null;
        this.sign4Bitmap = null;
        this.shopView.release();
        this.buyDialog.release();
        this.buyDialog = null;
        this.shopView = null;
    }

    @Override
    public final void pause() {
        super.pause();
        if (this.parent != null) {
            this.parent.pause();
        }
    }

    @Override
    public final void resume() {
        super.resume();
        if (this.parent != null) {
            this.parent.resume();
        }
    }

    @Override
    public final void update() {
        if (!this.inactive) {
            switch (this.state2) {
                case 0:
                    this.fadeAlpha -= 15;
                    if (this.fadeAlpha < 0) {
                        this.fadeAlpha = 255;
                    }
                    updateItemEnabled();
                    switch (this.mode) {
                        case 0:
                            for (int i = this.effects.size() - 1; i >= 0; i--) {
                                int[] fx = (int[]) this.effects.get(i);
                                fx[2] -= 3;
                                fx[3] -= 50;
                                if (fx[2] < -15) {
                                    this.effects.removeElementAt(i);
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
