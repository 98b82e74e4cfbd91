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
    private Bitmap bg1; //BG
    private Bitmap arr; //Pic
    private int mapWidth;
    private int mapHeight;
    private String musicPath;
    private Bitmap arr1; //Btn1
    private Bitmap arr0; //Btn0
    private Bitmap numBitmap; //Num
    private Bitmap[] stars; //Star
    private Bitmap lockBitmap; //Lock
    private Bitmap bg; //Shadow
    private Bitmap mapNameBitmap; //MapName
    private int[][] rects;
    private int[] rect;
    private int chapter;
    private Frame backFrame;
    private Bitmap backBitmap; //BtnBack
    private int pressed;
    private AnimSprite anim1;
    private String soundPath;
    private int[] btn0Rect, btn1Rect;
    private int backOffset, autoLevel;

    /**
     * idx1 is the chapter, used as the first index into LevelData records and as the map-name row.
     * idx2 is a level index; any value other than -1 makes update() jump straight into that level.
     */
    public LevelSelect(int idx1, int idx2)
    {
        this.chapter = idx1;
        this.autoLevel = idx2;
    }

    @Override
    public final void start()
    {
        super.start();
        // The Level0 save must be loaded before draw() and onTouch() read LevelData records for
        // this chapter.
        SaveStore.load("Level0", LevelData.current);
        this.backFrame = new Frame();
        // start() dereferences backBitmap, anim1 and mapNameBitmap, so loadAssets() must have run
        // first.
        this.backFrame.width = this.backBitmap.getWidth();
        this.backFrame.height = this.backBitmap.getHeight();
        // Places the button 1/8 of its size inside the bottom-right corner. For example, width 80
        // gives 80*9>>3 = 90, so x = screenWidth-90 and the right edge sits 10 px from the screen
        // edge.
        this.backFrame.x = GameConfig.screenWidth - (this.backFrame.width * 9 >> 3);
        this.backFrame.y = GameConfig.screenHeight - (this.backFrame.height * 9 >> 3);
        this.pressed = -1;
        // The layout rects come from the UI animation. 0 and 1 are the two buttons, 2 is the
        // map-name area, 3..5 are the three level slots, and 6..14 are the star slots, three per
        // level.
        this.rects = new int[15][];
        for (int i1 = 0; i1 < 15; i1++)
            this.rects[i1] = this.anim1.getRect(i1);
        this.btn0Rect = this.rects[0];
        this.btn1Rect = this.rects[1];
        this.mapWidth = this.mapNameBitmap.getWidth();
        // MapName.png holds 7 name rows stacked vertically, and one row is shown per chapter. For
        // example, a height of 350 gives rows of 50 px.
        this.mapHeight = this.mapNameBitmap.getHeight() / 7;
        this.inactive = false;
    }

    @Override
    public final void onKey(KeyEvent k)
    {
        // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP, so the exit prompt opens on
        // release only.
        if (! this.inactive)
            if (4 == k.getKeyCode())
                if (1 == k.getAction())
                    GameView.switchScene(new ExitScreen(this));
    }

    @Override
    public final void onTouch(MotionEvent te)
    {
        if (! this.inactive)
        {
            int tx = (int)te.getX();
            int ty = (int)te.getY();
            int ta = te.getAction();
            // This is cleared on every touch event, so a button highlight disappears as soon as
            // the finger leaves it.
            this.pressed = -1;
            if (HitTest.inFrame(tx, ty, this.backFrame))
            {
                // The switch happens on ACTION_UP. Down and move only push the back button 3 px
                // lower for drawing.
                if (ta == 1)
                {
                    this.backOffset = 0;
                    SoundPlayer.play(this.soundPath);
                    this.finished = true;
                    Music.stop(this.musicPath);
                    GameView.switchScene(new SelectScene(this.chapter));
                }
                else
                {
                    this.backOffset = 3;
                }
            }
            else
            {
                // Rect 0 opens HonorScreen and rect 1 opens ShopScreen. finished stays false, so
                // GameView does not stop this screen and it can be returned to.
                for (int ti = 0; ti <= 1; ti++)
                {
                    this.rect = this.rects[ti];
                    if (HitTest.inRect(tx, ty, this.rect[0], this.rect[1], this.rect[2], this.rect[3]))
                    {
                        if (ta == 1)
                        {
                            SoundPlayer.play(this.soundPath);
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
                            this.pressed = ti + 0;
                        }
                        return;
                    }
                }
                // Rects 3..5 are the level slots, so ti-3 is the level index 0..2 used in records
                // and in LevelScene.
                for (int ti = 3; ti <= 5; ti++)
                {
                    this.rect = this.rects[ti];
                    if (HitTest.inRect(tx, ty, this.rect[0], this.rect[1], this.rect[2], this.rect[3]))
                    {
                        if (ta == 1)
                        {
                            // A record value of 0 marks the level as locked, and touching it only
                            // plays the click.
                            if (LevelData.current.levels[this.chapter][ti - 3][0] == 0)
                            {
                                SoundPlayer.play(this.soundPath);
                            }
                            else
                            {
                                // Role data is reloaded so the level starts from the stored role
                                // state.
                                SaveStore.load("Role", RoleData.current);
                                System.out.println("小关卡" + ti);
                                Music.stop(this.musicPath);
                                SoundPlayer.play(this.soundPath);
                                GameView.redraw();
                                // Setting finished makes GameView stop this screen when the switch
                                // is applied.
                                this.finished = true;
                                GameView.switchScene(new LevelScene(this.chapter, ti - 3));
                            }
                        }
                        else
                        {
                            this.pressed = ti + 0;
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
            g.drawImage(this.bg1, GameConfig.centerX, GameConfig.centerY, 65552);
            g.drawImage(this.backBitmap, this.backFrame.x, this.backFrame.y + this.backOffset, 4097);
            int ti;
            for (ti = 0; ti < 3; ti++)
                g.drawImage(this.arr, this.rects[ti + 3][0], this.rects[ti + 3][1], 4097);
            this.anim1.draw(g, GameConfig.centerX, GameConfig.centerY);
            for (ti = 0; ti < 3; ti++)
            {
                // Only a record value of 1 shows the level number. Any other value shows the lock.
                if (LevelData.current.levels[this.chapter][ti][0] != 1)
                {
                    g.drawImage(this.lockBitmap, this.rects[ti + 3][0], this.rects[ti + 3][1], 4097);
                }
                else
                {
                    Bitmap bi = this.numBitmap;
                    int tx = this.rects[ti + 3][0];
                    int tw = this.rects[ti + 3][2];
                    int ty = this.rects[ti + 3][1];
                    int th = this.rects[ti + 3][3];

                    // The number is centred in the slot: x 100 with width 60 gives 130.
                    SpriteDrawer.drawNumber(g, bi, false, ti, 3, tx + (tw >> 1), ty + (th >> 1), 65552);
                }
            }
            // 地图名称：裁剪后按章节偏移显示
            int[] mapRect = this.rects[2];
            // The clip is one name row. Shifting the bitmap up by chapter*mapHeight brings that
            // chapter's row into the clip; for example, chapter 2 with 50 px rows is drawn 100 px
            // higher. This only shows a row for chapters 0..6.
            g.clipRect((float)mapRect[0], (float)mapRect[1], (float)this.mapWidth, (float)this.mapHeight);
            g.drawImage(this.bg, mapRect[0], mapRect[1], 4097);
            g.drawImage(this.mapNameBitmap, mapRect[0], mapRect[1] - this.chapter * this.mapHeight, 4097);
            // The clip must be reset here, or the buttons and stars below would be cut to the name
            // area.
            ImageUtil.resetClip(g);
            if (this.pressed == 0)
            {
                ImageUtil.drawTransformed(g, this.arr0, this.btn0Rect[0] + (this.btn0Rect[2] >> 1), this.btn0Rect[1], false, 0.0F, 1.2F);
            }
            else
            {
                g.drawImage(this.arr0, this.btn0Rect[0], this.btn0Rect[1], 65537);
            }
            if (this.pressed == 1)
            {
                Bitmap btnBitmap = this.arr1;
                int bx = this.btn1Rect[0];
                int bw = this.btn1Rect[2];
                int by = this.btn1Rect[1];
                ImageUtil.drawTransformed(g, btnBitmap, bx + (bw >> 1), by, false, 0.0F, 1.2F);
            }
            else
            {
                g.drawImage(this.arr1, this.btn1Rect[0], this.btn1Rect[1], 65537);
            }
            //星级：0~3颗
            int ti2;
            int ti3;
            for (ti = 0; ti < 3; ti++)
            {
                // Star rects for level ti start at 6+3*ti: level 0 uses 6..8, level 1 uses 9..11,
                // and level 2 uses 12..14.
                ti3 = ti * 3 + 6;
                // Field 3 holds the earned star count, 0..3. stars[1] is drawn for earned stars
                // and stars[0] for empty ones. Any other value draws no stars.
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


    /**
     * This is the payment result callback. On success, index 0 sets role flag 3 and index 1 sets
     * role flag 4, and each is saved at once. A failure or any other index changes nothing.
     */
    @Override
    public final void onResult(boolean bool, int index)
    {
        System.out.println("Prewar payResult result = " + bool + " index = " + index);
        if (bool)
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
        // Once the rect arrays are cleared, start() must run again before this screen handles
        // touches or draws.
        this.rects = null;
        this.btn0Rect = null;
        this.btn1Rect = null;
        this.rect = null;
    }

    @Override
    public final void loadAssets()
    {
        int i1 = 0;
        String str = GameConfig.resPath + "/Level" + "/LevelUI";
        this.anim1 = new AnimSprite(new AnimFile(str + ".anu", SpriteDrawer.readText(str + ".txt"), false), GameConfig.centerX, GameConfig.centerY);
        try
        {
            this.backBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BtnBack" + ".png");
            this.arr1 = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Btn1" + ".png");
            this.arr0 = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Btn0" + ".png");
            this.bg1 = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BG" + ".png");

            // Screen type 2 reads the chapter picture from the fixed res480800 Honor folder
            // instead of resPath/Select.
            if (GameConfig.screenType == 2)
            	this.arr = ImageUtil.loadBitmap("res480800/Honor/C" + this.chapter + ".png");
            else
            	this.arr = ImageUtil.loadBitmap(GameConfig.resPath + "/Select" + "/Pic" + this.chapter + ".png");

            this.mapNameBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/MapName" + ".png");
            this.bg = ImageUtil.createMask(51, GameConfig.centerX, GameConfig.centerY >> 1);
            this.numBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Level" + "/Num0" + ".png");
            this.stars = new Bitmap[2];
            for (i1 = 0; i1 < 2; i1++)
            {
            	this.stars[i1] = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Star" + i1 + ".png");
            }

            this.lockBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/Lock" + ".png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Sound and music are set up outside the try block, so they still start when an image
        // fails to load.
        this.soundPath = "Sound/Btn.ogg";
        SoundPlayer.load(this.soundPath);
        this.musicPath = "Music/Select.ogg";
        Music.play(this.musicPath);
    }

    @Override
    public final void releaseAssets()
    {
        anim1.release();
        anim1 = null;
        bg1 = null;
        lockBitmap = null;
        arr = null;
        arr1 = null;
        arr0 = null;
        backBitmap = null;
        numBitmap = null;
        stars = null;
        mapNameBitmap = null;
        bg = null;
        // This releases Music and SoundPlayer as a whole, not just this screen's paths.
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
        // Resuming replays the same track that pause() paused.
        Music.play(this.musicPath);
    }

    @Override
    public final void update()
    {
        if (! this.inactive)
        {
            // With an auto level set, the first active update leaves for that level at once.
            // finished is set so GameView stops this screen.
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
