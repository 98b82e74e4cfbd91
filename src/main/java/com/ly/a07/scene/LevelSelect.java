/*
 * Shows the level choices for one chapter. The positions come from the LevelUI animation
 * rectangles: 0 and 1 are the Honor and Shop buttons, 2 is the map-name area, 3 to 5 are the three
 * level slots and 6 to 14 are three star slots per level. start() reloads the "Level0" progress.
 * Per level, field 0 decides lock or open and field 3 gives the star count. A released touch on an
 * open slot loads the "Role" save and switches to that LevelScene. The back button returns to
 * SelectScene, and the Shop and Honor screens open with this screen kept as their parent. Purchase
 * results from the shop write role flags.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;
import com.ly.a07.core.LevelData;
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

//选择关卡界面
public final class LevelSelect extends Screen implements ResultCallback
{
    private Bitmap bgBitmap; //BG
    private Bitmap picBitmap; //Pic
    private int mapWidth;
    private int mapHeight;
    private String musicPath;
    private Bitmap btn1Bitmap; //Btn1
    private Bitmap btn0Bitmap; //Btn0
    private Bitmap numBitmap; //Num
    private Bitmap[] stars; //Star
    private Bitmap lockBitmap; //Lock
    private Bitmap shadowBitmap; //Shadow
    private Bitmap mapNameBitmap; //MapName
    /**
     * Rectangles read from levelUi as {x, y, width, height}; rect is just the one being tested
     * during a touch.
     */
    private int[][] rects;
    private int[] rect;
    private int chapter;
    private Frame backFrame;
    private Bitmap backBitmap; //BtnBack
    /**
     * Index of the rectangle under the current press, or -1. Only 0 and 1 change how anything is
     * drawn.
     */
    private int pressed;
    private AnimSprite levelUi;
    private String soundPath;
    private int[] btn0Rect, btn1Rect;
    private int backOffset, autoLevel;

    /**
     * chapter is used as the first index into LevelData records and as the map-name row.
     * autoLevel is a level index; any value other than -1 makes update() jump straight into that
     * level.
     */
    public LevelSelect(int chapter, int autoLevel)
    {
        this.chapter = chapter;
        this.autoLevel = autoLevel;
    }

    @Override
    public final void start()
    {
        super.start();
        // The progress is reloaded on each start, and GameView starts a screen only while it is
        // inactive, so returning from Shop or Honor does not reload it.
        SaveStore.load("Level0", LevelData.current);
        this.backFrame = new Frame();
        // start() dereferences backBitmap, levelUi and mapNameBitmap, so loadAssets() must have run
        // first.
        this.backFrame.width = this.backBitmap.getWidth();
        this.backFrame.height = this.backBitmap.getHeight();
        this.backFrame.x = GameConfig.screenWidth - (this.backFrame.width * 9 >> 3);
        this.backFrame.y = GameConfig.screenHeight - (this.backFrame.height * 9 >> 3);
        this.pressed = -1;
        this.rects = new int[15][];
        for (int i = 0; i < 15; i++)
            this.rects[i] = this.levelUi.getRect(i);
        this.btn0Rect = this.rects[0];
        this.btn1Rect = this.rects[1];
        this.mapWidth = this.mapNameBitmap.getWidth();
        // The map-name image is a vertical strip of seven equal rows, one per chapter.
        this.mapHeight = this.mapNameBitmap.getHeight() / 7;
        this.inactive = false;
    }

    @Override
    public final void onKey(KeyEvent k)
    {
        // The exit prompt opens on release only.
        if (! this.inactive)
            if (KeyEvent.KEYCODE_BACK == k.getKeyCode())
                if (KeyEvent.ACTION_UP == k.getAction())
                    GameView.switchScene(new ExitScreen(this));
    }

    @Override
    public final void onTouch(MotionEvent event)
    {
        if (! this.inactive)
        {
            int x = (int)event.getX();
            int y = (int)event.getY();
            int action = event.getAction();
            // Cleared on every event, so a highlight lasts only while the latest event is on a
            // button, and a release clears it.
            this.pressed = -1;
            if (HitTest.inFrame(x, y, this.backFrame))
            {
                if (action == MotionEvent.ACTION_UP)
                {
                    this.backOffset = 0;
                    SoundPlayer.play(this.soundPath);
                    this.finished = true;
                    Music.stop(this.musicPath);
                    // The back button marks this screen finished, so GameView stops it and a new
                    // SelectScene is built for the same chapter.
                    GameView.switchScene(new SelectScene(this.chapter));
                }
                else
                {
                    this.backOffset = 3;
                }
            }
            else
            {
                for (int ti = 0; ti <= 1; ti++)
                {
                    this.rect = this.rects[ti];
                    if (HitTest.inRect(x, y, this.rect[0], this.rect[1], this.rect[2], this.rect[3]))
                    {
                        if (action == MotionEvent.ACTION_UP)
                        {
                            SoundPlayer.play(this.soundPath);
                            // The Shop and Honor screens get this screen as parent without setting
                            // finished, so it stays alive and is not restarted when they switch
                            // back.
                            GameView.redraw();
                            if (ti == 1)
                            {
                                GameView.switchScene(new ShopScreen(this));
                            }
                            else
                            {
                                GameView.switchScene(new HonorScreen(this));
                            }
                        }
                        else
                        {
                            this.pressed = ti;
                        }
                        // The first hit ends the handling, so one event acts on at most one
                        // rectangle.
                        return;
                    }
                }
                for (int ti = 3; ti <= 5; ti++)
                {
                    this.rect = this.rects[ti];
                    if (HitTest.inRect(x, y, this.rect[0], this.rect[1], this.rect[2], this.rect[3]))
                    {
                        if (action == MotionEvent.ACTION_UP)
                        {
                            // Level slot ti maps to level ti - 3; a stored field 0 of zero leaves
                            // the level closed and only plays the click.
                            if (LevelData.current.levels[this.chapter][ti - 3][0] == 0)
                            {
                                SoundPlayer.play(this.soundPath);
                            }
                            else
                            {
                                SaveStore.load("Role", RoleData.current);
                                System.out.println("小关卡" + ti);
                                Music.stop(this.musicPath);
                                SoundPlayer.play(this.soundPath);
                                GameView.redraw();
                                // The music is stopped and the screen is marked finished before
                                // the switch, so GameView stops this screen when the level scene
                                // takes over.
                                this.finished = true;
                                GameView.switchScene(new LevelScene(this.chapter, ti - 3));
                            }
                        }
                        else
                        {
                            this.pressed = ti;
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void draw(Graphics g)
    {
        if (! this.inactive)
        {
            g.drawImage(this.bgBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
            g.drawImage(this.backBitmap, this.backFrame.x, this.backFrame.y + this.backOffset, 4097);
            int ti;
            for (ti = 0; ti < 3; ti++)
                g.drawImage(this.picBitmap, this.rects[ti + 3][0], this.rects[ti + 3][1], 4097);
            this.levelUi.draw(g, GameConfig.centerX, GameConfig.centerY);
            for (ti = 0; ti < 3; ti++)
            {
                // Only a field 0 of exactly 1 shows the number; any other value shows the lock,
                // while touch treats any value other than 0 as open.
                if (LevelData.current.levels[this.chapter][ti][0] != 1)
                {
                    g.drawImage(this.lockBitmap, this.rects[ti + 3][0], this.rects[ti + 3][1], 4097);
                }
                else
                {
                    int[] slot = this.rects[ti + 3];
                    // The number is centred in its slot, at x + width/2 and y + height/2.
                    SpriteDrawer.drawNumber(g, this.numBitmap, false, ti, 3, slot[0] + (slot[2] >> 1), slot[1] + (slot[3] >> 1), 65552);
                }
            }
            // 地图名称：裁剪后按章节偏移显示
            int[] mapRect = this.rects[2];
            // The clip keeps one row of the strip visible, and shifting the strip up by chapter
            // rows puts the wanted row inside it. For example, with 40-pixel rows, chapter 2 is
            // drawn at y - 80.
            g.clipRect(mapRect[0], mapRect[1], this.mapWidth, this.mapHeight);
            g.drawImage(this.shadowBitmap, mapRect[0], mapRect[1], 4097);
            g.drawImage(this.mapNameBitmap, mapRect[0], mapRect[1] - this.chapter * this.mapHeight, 4097);
            // The clip is reset so later drawing is not cut to the map-name area.
            ImageUtil.resetClip(g);
            if (this.pressed == 0)
            {
                // A pressed button goes through drawTransformed with 1.2F and an x at the button's
                // horizontal centre instead of the plain draw.
                ImageUtil.drawTransformed(g, this.btn0Bitmap, this.btn0Rect[0] + (this.btn0Rect[2] >> 1), this.btn0Rect[1], false, 0.0F, 1.2F);
            }
            else
            {
                g.drawImage(this.btn0Bitmap, this.btn0Rect[0], this.btn0Rect[1], 65537);
            }
            if (this.pressed == 1)
            {
                ImageUtil.drawTransformed(g, this.btn1Bitmap, this.btn1Rect[0] + (this.btn1Rect[2] >> 1), this.btn1Rect[1], false, 0.0F, 1.2F);
            }
            else
            {
                g.drawImage(this.btn1Bitmap, this.btn1Rect[0], this.btn1Rect[1], 65537);
            }
            //星级：0~3颗
            int ti2;
            int ti3;
            for (ti = 0; ti < 3; ti++)
            {
                // Each level owns three consecutive star slots starting at 6; for example, level 1
                // uses rects 9, 10 and 11.
                ti3 = ti * 3 + 6;
                // stars[1] fills the first n slots and stars[0] the rest. Stored values outside 0
                // to 3 draw no stars for that level.
                if (LevelData.current.levels[this.chapter][ti][3] == 0)
                {
                    for (ti2 = 0; ti2 < 3; ti2++)
                        g.drawImage(this.stars[0], this.rects[ti3 + ti2][0], this.rects[ti3 + ti2][1], 4097);
                }
                else if (LevelData.current.levels[this.chapter][ti][3] == 1)
                {
                    g.drawImage(this.stars[1], this.rects[ti3][0], this.rects[ti3][1], 4097);
                    for (ti2 = 0; ti2 < 2; ti2++)
                        g.drawImage(this.stars[0], this.rects[ti3 + ti2 + 1][0], this.rects[ti3 + ti2 + 1][1], 4097);
                }
                else if (LevelData.current.levels[this.chapter][ti][3] == 2)
                {
                    for (ti2 = 0; ti2 < 2; ti2++)
                        g.drawImage(this.stars[1], this.rects[ti3 + ti2][0], this.rects[ti3 + ti2][1], 4097);
                    g.drawImage(this.stars[0], this.rects[ti3 + 2][0], this.rects[ti3 + 2][1], 4097);
                }
                else if (LevelData.current.levels[this.chapter][ti][3] == 3)
                {
                    for (ti2 = 0; ti2 < 3; ti2++)
                        g.drawImage(this.stars[1], this.rects[ti3 + ti2][0], this.rects[ti3 + ti2][1], 4097);
                }
            }
        }
    }


    @Override
    public final void onResult(boolean success, int index)
    {
        System.out.println("Prewar payResult result = " + success + " index = " + index);
        // Failed results and any index other than 0 or 1 change nothing; a success sets the
        // matching role value to 1 and saves the "Role" record at once.
        if (success)
        {
            switch (index)
            {
            default:
                break;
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

    @Override
    public final void stop()
    {
        super.stop();
        // stop() drops only the rectangle arrays; the bitmaps are cleared in releaseAssets().
        this.rects = null;
        this.btn0Rect = null;
        this.btn1Rect = null;
        this.rect = null;
    }

    @Override
    public final void loadAssets()
    {
        String prefix = GameConfig.resPath + "/Level" + "/LevelUI";
        this.levelUi = new AnimSprite(new AnimFile(prefix + ".anu", SpriteDrawer.readText(prefix + ".txt"), false), GameConfig.centerX, GameConfig.centerY);
        try
        {
            this.backBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BtnBack" + ".png");
            this.btn1Bitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Btn1" + ".png");
            this.btn0Bitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Btn0" + ".png");
            this.bgBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BG" + ".png");

            // screenType 2 takes the chapter picture from a fixed folder rather than resPath.
            if (GameConfig.screenType == 2)
            	this.picBitmap = ImageUtil.loadBitmap("res480800/Honor/C" + this.chapter + ".png");
            else
            	this.picBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Pic" + this.chapter + ".png");

            this.mapNameBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/MapName" + ".png");
            this.shadowBitmap = ImageUtil.createMask(51, GameConfig.centerX, GameConfig.centerY >> 1);
            this.numBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Level" + "/Num0" + ".png");
            this.stars = new Bitmap[2];
            for (int i = 0; i < 2; i++)
            {
            	this.stars[i] = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Star" + i + ".png");
            }

            this.lockBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Lock" + ".png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        this.soundPath = "Sound/Btn.ogg";
        SoundPlayer.load(this.soundPath);
        this.musicPath = "Music/Select.ogg";
        // Music starts as soon as the assets are loaded, and resume() plays the same track again
        // after a pause.
        Music.play(this.musicPath);
    }

    @Override
    public final void releaseAssets()
    {
        levelUi.release();
        levelUi = null;
        bgBitmap = null;
        lockBitmap = null;
        picBitmap = null;
        btn1Bitmap = null;
        btn0Bitmap = null;
        backBitmap = null;
        numBitmap = null;
        stars = null;
        mapNameBitmap = null;
        shadowBitmap = null;
        // These release calls are on the shared players, not on this screen's own sound alone.
        Music.release();
        SoundPlayer.release();
    }

    @Override
    public final void pause()
    {
        super.pause();
        Music.pause(this.musicPath);
    }

    @Override
    public final void resume()
    {
        super.resume();
        Music.play(this.musicPath);
    }

    @Override
    public final void update()
    {
        if (! this.inactive)
        {
            // Any autoLevel other than -1 enters that level on the first update. The swap happens
            // on the next frame, so this runs only once before the screen is stopped.
            if (this.autoLevel != -1)
            {
                System.gc();
                this.finished = true;
                Music.stop(this.musicPath);
                GameView.switchScene(new LevelScene(this.chapter, this.autoLevel));
            }
        }
    }

}
