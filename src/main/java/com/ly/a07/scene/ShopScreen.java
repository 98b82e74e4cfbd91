/*
 * Runs an in-game shop over a parent screen, with two layouts chosen by mode; each layout's hit
 * rectangles are read from frames of one animated sprite. Touches on those rectangles either open
 * a confirm dialog (mode 0) or go straight to a payment request. A payment request is posted to
 * MainActivity as a message, with this screen set as the result callback. On success, onResult
 * calls grantPurchase, which applies the reward from the mode and selectedIdx still held in
 * fields, then saves the level, prop and role stores. loadAssets must run before start, because
 * start sizes the back button from its bitmap and reads the dialog button rectangles from the
 * loaded sprite.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.ly.a07.engine.SoundPlayer;
import com.ly.a07.core.LevelData;
import com.ly.a07.core.PropData;
import com.ly.a07.core.RoleData;
import com.ly.a07.core.SaveStore;
import com.ly.a07.core.SpriteDrawer;
import com.ly.pay.text.ResultCallback;

import java.io.IOException;
import java.util.Vector;

public final class ShopScreen extends Screen implements ResultCallback {
    /**
     * Row 0 holds the prices drawn over layout rects 7 and 8 in mode 0, where only its first two
     * entries are read. Row 1 holds the four prices drawn over rects 9 to 12 in mode 1.
     */
    private static final int[][] prices = {{2, 1, 50, 400}, {3, 2, 2, 6}};
    private Frame backRect;
    private Bitmap backBitmap;
    /**
     * 0 while the shop itself takes input. 1 while the buy confirmation dialog is shown; touches
     * then go to the dialog buttons and update does nothing.
     */
    private int dialogState;
    private int mode;
    /**
     * In mode 0 it is 0 or 1 for the two buy buttons; in mode 1 it is 6 or 7. grantPurchase reads
     * it when the payment result arrives.
     */
    private int selectedIdx;
    /**
     * Each row is {x, y, width, height}, read from the current shopView frame: 11 rows in mode 0,
     * 13 in mode 1.
     */
    private int[][] layoutRects;
    private int[][] dialogButtons;
    /**
     * Both button states are 0 or 1 and are used directly as the index into buyBitmaps, so they
     * must stay in that range.
     */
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
    private AnimSprite shopView;
    private AnimSprite buyDialog;
    private String btnSoundPath;
    private String buySoundPath;
    /**
     * Vertical pixel shift of the back button image: 3 while a touch is held on it, 0 after
     * release.
     */
    private int pressOffset;
    /**
     * Alpha for the blinking arrows in mode 1. update lowers it by 15 each tick and wraps it back
     * to 255.
     */
    private int fadeAlpha;
    private int payIdx;
    private int pendingPayId;
    private int swapIdx;
    /**
     * Eight flags. Mode 1 reads entries 4 to 7 to choose the price style, and entry 6 or 7 to
     * allow a purchase.
     */
    private boolean[] itemEnabled;
    /**
     * Created in start and dropped in stop, so draw and update rely on start having run.
     */
    private Vector effects;

    /**
     * Starts in mode 0. parent is the screen the back button returns to, and it receives forwarded
     * pause and resume calls.
     */
    public ShopScreen(Screen parent) {
        this.parent = parent;
        this.mode = 0;
    }

    /**
     * Sets shopView to the frame for the current mode and reads 11 rectangles from it, with the
     * back button at rect 6. It serves mode 0 both at start and when mode 1 switches back.
     */
    private void loadLayout() {
        this.shopView.setFrame(this.mode);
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
        // add(0) serves as a read of the count. A result of -1 is treated as locked and disables
        // that prop's items.
        if (PropData.get(1).add(0) == -1) {
            this.itemEnabled[0] = false;
            this.itemEnabled[1] = false;
            this.itemEnabled[4] = false;
        }
        if (PropData.get(2).add(0) == -1) {
            this.itemEnabled[2] = false;
            this.itemEnabled[3] = false;
            this.itemEnabled[5] = false;
        }
        // values[0] is the money drawn at rect 0. The checks are independent: with 300 money,
        // items 1 and 3 are disabled while items 0 and 2 stay enabled.
        if (RoleData.current.values[0] < 800) {
            this.itemEnabled[1] = false;
        }
        if (RoleData.current.values[0] < 400) {
            this.itemEnabled[3] = false;
        }
        if (RoleData.current.values[0] < 100) {
            this.itemEnabled[0] = false;
        }
        if (RoleData.current.values[0] < 50) {
            this.itemEnabled[2] = false;
        }
        if (LevelData.current.levels[3][0][0] != 2) {
            this.itemEnabled[7] = false;
        }
        this.itemEnabled[7] = false;
    }

    /**
     * Grants the reward for the current mode and selectedIdx, not for the payment index, so those
     * fields must not change between posting a payment and its result. Every branch saves all
     * three stores, even when selectedIdx matches no case.
     */
    private void grantPurchase() {
        switch (this.mode) {
            case 0:
                switch (this.selectedIdx) {
                    case 0:
                        // In mode 0, selectedIdx 0 adds five of prop 1 and selectedIdx 1 adds five
                        // of prop 2.
                        PropData.get(1).add(5);
                        break;
                    case 1:
                        PropData.get(2).add(5);
                        break;
                }
                SaveStore.save("Level0", LevelData.current);
                SaveStore.save("Props", PropData.current);
                SaveStore.save("Role", RoleData.current);
                break;
            case 1:
                switch (this.selectedIdx) {
                    case 4:
                        PropData.get(1).unlock();
                        break;
                    case 5:
                        PropData.get(2).unlock();
                        break;
                    case 6:
                        RoleData.current.values[0] += 1000;
                        break;
                    case 7:
                        // Every level among the first seven whose [0][0] value is 2 is set back to
                        // 0.
                        for (int i = 0; i < 7; i++) {
                            if (LevelData.current.levels[i][0][0] == 2) {
                                LevelData.current.levels[i][0][0] = 0;
                            }
                        }
                        break;
                }
                SaveStore.save("Level0", LevelData.current);
                SaveStore.save("Props", PropData.current);
                SaveStore.save("Role", RoleData.current);
                break;
        }
    }

    @Override
    public final void start() {
        super.start();
        // Reloads the saved stores so the counts and money on screen reflect the last save.
        SaveStore.load("Level0", LevelData.current);
        SaveStore.load("Props", PropData.current);
        SaveStore.load("Role", RoleData.current);
        this.backRect = new Frame();
        // backBitmap is set by loadAssets and must already exist here.
        this.backRect.width = this.backBitmap.getWidth();
        this.backRect.height = this.backBitmap.getHeight();
        this.itemEnabled = new boolean[8];
        this.dialogState = 0;
        for (int i = 0; i < 8; i++) {
            this.itemEnabled[i] = true;
        }
        updateItemEnabled();
        this.dialogButtons = new int[2][];
        for (int i = 0; i < 2; i++) {
            // Rect 0 is the confirm button and rect 1 the cancel button, as onTouch handles them.
            this.dialogButtons[i] = this.buyDialog.getRect(i);
        }
        switch (this.mode) {
            case 0:
                loadLayout();
                break;
            case 1:
                // The mode 1 layout has 13 rectangles with the back button at rect 8, so it is
                // built here rather than by loadLayout.
                this.shopView.setFrame(this.mode);
                this.layoutRects = new int[13][4];
                for (int i = 0; i < 13; i++) {
                    this.layoutRects[i] = this.shopView.getRect(i);
                }
                this.backRect.x = this.layoutRects[8][0];
                this.backRect.y = this.layoutRects[8][1];
                break;
        }
        this.effects = new Vector();
        // Touches, keys and updates are ignored while inactive is true; clearing it enables them.
        this.inactive = false;
    }

    @Override
    public final void onKey(KeyEvent e) {
        // Reacts only on key release, so one press opens one ExitScreen.
        if (!this.inactive && KeyEvent.KEYCODE_BACK == e.getKeyCode() && KeyEvent.ACTION_UP == e.getAction()) {
            GameView.switchScene(new ExitScreen(this));
        }
    }

    @Override
    public final void onTouch(MotionEvent e) {
        if (!this.inactive) {
            switch (this.dialogState) {
                case 0:
                    switch (this.mode) {
                        case 0:
                            int action = e.getAction();
                            int x = (int) e.getX();
                            int y = (int) e.getY();
                            // A release on the back button returns to parent, and the break skips
                            // the buy buttons. Any other action there only shows the pressed
                            // offset.
                            if (HitTest.inFrame(x, y, this.backRect)) {
                                if (action == MotionEvent.ACTION_UP) {
                                    this.pressOffset = 0;
                                    SoundPlayer.play(this.btnSoundPath);
                                    this.finished = true;
                                    GameView.switchScene(this.parent);
                                    break;
                                }
                                this.pressOffset = 3;
                            }
                            // Rects 9 and 10 are the two buy buttons. Releasing on rect 10, for
                            // example, gives selectedIdx 1 and pendingPayId 3, which selects that
                            // dialog action.
                            for (int i = 9; i <= 10; i++) {
                                int[] rect = this.layoutRects[i];
                                if (HitTest.inRect(x, y, rect[0], rect[1], rect[2], rect[3])) {
                                    if (action == MotionEvent.ACTION_UP) {
                                        this.selectedIdx = i - 9;
                                        this.pendingPayId = this.selectedIdx + 2;
                                        this.buyDialog.setAction(this.pendingPayId, -1);
                                        SoundPlayer.play(this.buySoundPath);
                                        this.dialogState = 1;
                                        this.leftBtnState = 0;
                                        this.rightBtnState = 0;
                                    }
                                    // A down event marks the touched button as pressed. Any other
                                    // action inside it, including the release above, resets both
                                    // buttons to the normal image.
                                    if (action == MotionEvent.ACTION_DOWN) {
                                        if (i == 9) {
                                            this.leftBtnState = 1;
                                        }
                                        if (i == 10) {
                                            this.rightBtnState = 1;
                                        }
                                    } else {
                                        this.leftBtnState = 0;
                                        this.rightBtnState = 0;
                                    }
                                }
                            }
                            break;
                        case 1:
                            int action2 = e.getAction();
                            int x2 = (int) e.getX();
                            int y2 = (int) e.getY();
                            if (HitTest.inFrame(x2, y2, this.backRect)) {
                                if (action2 == MotionEvent.ACTION_UP) {
                                    this.pressOffset = 0;
                                    SoundPlayer.play(this.btnSoundPath);
                                    this.finished = true;
                                    GameView.switchScene(this.parent);
                                    break;
                                }
                                this.pressOffset = 3;
                            }
                            // A release on rect 5 returns to mode 0 and reloads its layout; the
                            // break ends handling of this touch.
                            int[] rect2 = this.layoutRects[5];
                            if (HitTest.inRect(x2, y2, rect2[0], rect2[1], rect2[2], rect2[3]) && action2 == MotionEvent.ACTION_UP) {
                                SoundPlayer.play(this.btnSoundPath);
                                this.mode = 0;
                                loadLayout();
                                break;
                            }
                            // Rects 5 and 6 give selectedIdx 6 and 7 (i - 3 + 4) and payIndex 3
                            // and 4. The payment is requested directly, with no dialog, and only
                            // if that item is enabled.
                            for (int i = 5; i <= 6; ++i) {
                                int[] rect3 = this.layoutRects[i];
                                if (HitTest.inRect(x2, y2, rect3[0], rect3[1], rect3[2], rect3[3])) {
                                    if (action2 == MotionEvent.ACTION_UP) {
                                        this.selectedIdx = i - 3 + 4;
                                        if (this.itemEnabled[this.selectedIdx]) {
                                            SoundPlayer.play(this.buySoundPath);
                                            System.out.println("m_nBtnBuyIdx" + this.selectedIdx);
                                            MainActivity.payResultCallback = this;
                                            MainActivity.payIndex = this.selectedIdx - 3;
                                            // Message what 2 is the request posted to
                                            // MainActivity, together with the payIndex and
                                            // callback set just above.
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
                    // Rect 0 confirms and rect 1 cancels. Dialog frames 1 and 2 show the pressed
                    // confirm or cancel look, and frame 0 the normal one.
                    int[] rect4 = this.dialogButtons[0];
                    if (HitTest.inRect(x3, y3, rect4[0], rect4[1], rect4[2], rect4[3])) {
                        if (action3 == MotionEvent.ACTION_UP) {
                            SoundPlayer.play(this.btnSoundPath);
                            this.buyDialog.setFrame(0);
                            GameView.redraw();
                            this.dialogState = 0;
                            // payIdx is selectedIdx + 2, so 0 gives 2 and 1 gives 3. swapIdx takes
                            // the other of the two.
                            this.payIdx = this.selectedIdx + 2;
                            System.out.println("m_nPayIdx===" + this.payIdx);
                            if (this.payIdx == 2) {
                                this.swapIdx = 3;
                            } else if (this.payIdx == 3) {
                                this.swapIdx = 2;
                            }
                            // The dialog closes before the payment request, so the shop takes
                            // input again. selectedIdx keeps its value for grantPurchase.
                            MainActivity.payResultCallback = this;
                            MainActivity.payIndex = this.selectedIdx + 2;
                            Message message = new Message();
                            message.what = 2;
                            MainActivity.postMessage(message);
                        } else {
                            this.buyDialog.setFrame(1);
                        }
                    } else {
                        int[] rect5 = this.dialogButtons[1];
                        if (HitTest.inRect(x3, y3, rect5[0], rect5[1], rect5[2], rect5[3])) {
                            if (action3 == MotionEvent.ACTION_UP) {
                                SoundPlayer.play(this.btnSoundPath);
                                this.buyDialog.setFrame(0);
                                GameView.redraw();
                                this.dialogState = 0;
                            } else {
                                this.buyDialog.setFrame(2);
                            }
                        }
                    }
            }
        }
    }

    @Override
    public final void draw(Graphics g) {
        // Layers are drawn in this order: background, layout sprite, back button, money, prop
        // counts, mode-specific prices and buttons, then the floating effects. The paint alpha is
        // reset to 255 at the end.
        ImageUtil.fillColor(g, Color.BLACK);
        g.drawImage(this.bgBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
        this.shopView.draw(g, GameConfig.centerX, GameConfig.centerY);
        g.drawImage(this.backBitmap, this.backRect.x, this.backRect.y + this.pressOffset, 4097);

        SpriteDrawer.drawNumber(g, this.num1Bitmap, false, RoleData.current.values[0], 11, this.layoutRects[0][0] + this.layoutRects[0][2], this.layoutRects[0][1], 4352);

        for (int i = 1; i <= 2; i++) {
            int[] rect = this.layoutRects[i];
            // A negative count draws sign3 instead of a number, the same locked state
            // updateItemEnabled checks.
            int j = PropData.get(i).add(0);
            if (j >= 0) {
                SpriteDrawer.drawNumber(g, this.num2Bitmap, false, j, 10, rect[0] + (rect[2] >> 1), rect[1] + rect[3],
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
                    SpriteDrawer.drawNumber(g, this.num1Bitmap, false, ShopScreen.prices[0][i], 11, rect[0] + (rect[2] >> 1), rect[1],
                            4352);
                    g.drawImage(this.sign1Bitmap, rect[0] + (rect[2] >> 1), rect[1], 4097);
                }
                int[] rect = this.layoutRects[9];
                // Each buy button's image is chosen by its press state, 0 or 1.
                ImageUtil.drawTransformed(g, this.buyBitmaps[this.leftBtnState], rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), false,
                        0.0f, 1.0f);
                int[] rect2 = this.layoutRects[10];
                ImageUtil.drawTransformed(g, this.buyBitmaps[this.rightBtnState], rect2[0] + (rect2[2] >> 1), rect2[1] + (rect2[3] >> 1), false,
                        0.0f, 1.0f);
                // The confirm dialog is drawn only over the mode 0 layout, the only mode that
                // opens it.
                if (this.dialogState == 1) {
                    this.buyDialog.draw(g, GameConfig.centerX, GameConfig.centerY);
                }
                g.getPaint().setAlpha(255);
                break;
            }
            case 1: {
                for (int i = 0; i < 4; i++) {
                    int[] rect = this.layoutRects[i + 9];
                    // Price i belongs to item i + 4. Disabled items use the num4 and sign4 images,
                    // enabled ones num1 and sign1.
                    if (!itemEnabled[i + 4]) {
                        SpriteDrawer.drawNumber(g, this.num4Bitmap, false, ShopScreen.prices[1][i], 11, rect[0] + (rect[2] >> 1), rect[1],
                                4352);
                        g.drawImage(this.sign4Bitmap, rect[0] + (rect[2] >> 1), rect[1], 4097);
                    } else {
                        SpriteDrawer.drawNumber(g, this.num1Bitmap, false, ShopScreen.prices[1][i], 11, rect[0] + (rect[2] >> 1), rect[1],
                                4352);
                        g.drawImage(this.sign1Bitmap, rect[0] + (rect[2] >> 1), rect[1], 4097);
                    }
                }
                int[] rect = this.layoutRects[7];
                // fadeAlpha makes the arrows blink. The alpha is reset right after, so later
                // drawing is opaque.
                g.getPaint().setAlpha(this.fadeAlpha);
                ImageUtil.drawTransformed(g, this.arrowsBitmap, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), false, 0.0f, 1.0f);
                g.getPaint().setAlpha(255);
                break;
            }
        }

        // Floating number effects: {x, y, offsetY, alpha, value}
        for (int[] fx : (Vector<int[]>) effects) {
            g.getPaint().setAlpha(fx[3]);
            SpriteDrawer.drawNumber(g, this.num3Bitmap, true, 13, 13, fx[0], fx[1] + fx[2],
                    1048832);
            SpriteDrawer.drawNumber(g, this.num3Bitmap, false, fx[4], 13, fx[0], fx[1] + fx[2],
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
        // Drops the state built in start; start creates it again on the next visit.
        super.stop();
        this.effects = null;
        this.itemEnabled = null;
        this.backRect = null;
    }

    @Override
    public final void loadAssets() {
        String basePath = String.valueOf(GameConfig.resPath) + "/Shop" + "/ShopUI";
        // The layout sprite and the dialog sprite are each built from an .anu file plus a matching
        // .txt file read through SpriteDrawer.
        this.shopView = new AnimSprite(new AnimFile(basePath + ".anu", SpriteDrawer.readText(basePath + ".txt"), false), GameConfig.centerX, GameConfig.centerY);

        basePath = String.valueOf(GameConfig.resPath) + "/Dialog" + "/Dialog_Buy";
        this.buyDialog = new AnimSprite(new AnimFile(basePath + ".anu", SpriteDrawer.readText(basePath + ".txt"), true), GameConfig.centerX, GameConfig.centerY);

        // One try block covers every bitmap, so a failing load is logged and all bitmaps loaded
        // after it stay null.
        try {
            this.bgBitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Public" + "/BG2" + ".png");
            this.backBitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Public" + "/BtnBack" + ".png");
            this.num1Bitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Num1" + ".png");
            this.num4Bitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Num4" + ".png");
            this.num3Bitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Num3" + ".png");
            this.num2Bitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Num2" + ".png");
            this.sign3Bitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Sign3" + ".png");
            this.arrowsBitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Public" + "/Arrows" + ".png");
            this.sign1Bitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Sign1" + ".png");
            this.sign4Bitmap = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Sign4" + ".png");
            this.buyBitmaps = new Bitmap[2];
            for (int i = 0; i < 2; i++) {
                this.buyBitmaps[i] = ImageUtil.loadBitmap(String.valueOf(GameConfig.resPath) + "/Shop" + "/Buy" + i + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // These paths are kept in fields and reused by SoundPlayer.play in onTouch, so they must
        // match what is loaded here.
        this.btnSoundPath = "Sound/Btn.ogg";
        this.buySoundPath = "Sound/Buy.ogg";
        SoundPlayer.load(this.btnSoundPath);
        SoundPlayer.load(this.buySoundPath);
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
        // Sprites are released before their fields are cleared.
        this.shopView.release();
        this.buyDialog.release();
        this.buyDialog = null;
        this.shopView = null;
    }

    @Override
    public final void pause() {
        super.pause();
        // The parent screen is paused and resumed together with the shop.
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
        // Nothing advances while inactive is set or while the buy dialog is open (dialogState 1).
        if (!this.inactive) {
            switch (this.dialogState) {
                case 0:
                    // From 255 it steps through 240, 225 and so on down to 0; the next step gives
                    // -15, which wraps to 255, for an 18-tick blink cycle.
                    this.fadeAlpha -= 15;
                    if (this.fadeAlpha < 0) {
                        this.fadeAlpha = 255;
                    }
                    // Recomputed every tick, so money or unlock changes after a purchase show up
                    // without reopening the shop.
                    updateItemEnabled();
                    switch (this.mode) {
                        case 0:
                            // Iterates backward so removeElementAt does not shift effects not yet
                            // visited. Each tick lifts an effect 3 pixels and lowers its alpha by
                            // 50. An effect starting at offset 0 is removed on the sixth tick,
                            // when its offset reaches -18.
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
