/*
 * Shows the About screen: a background, an animated UI sprite centred on screen and a back button
 * near the bottom-right corner. start() places the button's hit area from the back bitmap's size,
 * so loadAssets() must run before it. Releasing a touch on that area plays a click sound, marks
 * the screen finished and switches back to the parent screen. A BACK key release opens the exit
 * prompt instead. Pause and resume are passed on to the parent as well.
 */
package com.ly.a07.scene;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a07.anim.AnimFile;
import com.ly.a07.anim.AnimSprite;
import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.engine.Frame;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.HitTest;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.SoundPlayer;

import java.io.IOException;

//关于界面
public final class AboutScene extends Screen
{
    /**
     * Number of pixels the back button is drawn lower while it is touched: 3 during a press and 0
     * after the release.
     */
    private int pressOffset;
    private Frame hitArea;
    private String soundPath;
    private Bitmap bgBitmap;
	private Bitmap backBitmap;
    private AnimSprite ui;

    public AboutScene(Screen parent)
    {
        this.parent = parent;
    }

    @Override
    public final void start()
    {
        super.start();
        this.hitArea = new Frame();
        this.hitArea.width = this.backBitmap.getWidth();
        this.hitArea.height = this.backBitmap.getHeight();
        // Nine eighths of the button size is taken from the screen edge, which leaves a margin of
        // one eighth of the button. For example, on an 800-pixel-wide screen with an 80-pixel
        // button, 80*9>>3 = 90, so x = 710 and 10 pixels stay free on the right.
        this.hitArea.x = GameConfig.screenWidth - (this.hitArea.width * 9 >> 3);
        this.hitArea.y = GameConfig.screenHeight - (this.hitArea.height * 9 >> 3);
        this.inactive = false;
    }

    @Override
    public final void onKey(KeyEvent e)
    {
        if (! this.inactive)
        {
            if (KeyEvent.KEYCODE_BACK == e.getKeyCode())
            {
                if (KeyEvent.ACTION_UP == e.getAction())
                {
                    // This screen is handed to the exit prompt as its parent and is not marked
                    // finished, so the game loop swaps to the prompt without stopping this screen.
                    GameView.switchScene(new ExitScreen(this));
                }
            }
        }
    }

    @Override
    public final void onTouch(MotionEvent e)
    {
        int action = e.getAction();

        int x = (int)e.getX();
        int y = (int)e.getY();

        if (HitTest.inFrame(x, y, this.hitArea))
        {
            if (action == MotionEvent.ACTION_UP)
            {
                this.pressOffset = 0;
                SoundPlayer.play(this.soundPath);
                // finished is set before the switch so the game loop stops this screen when it
                // swaps in the parent. The parent is only restarted if it is still inactive.
                this.finished = true;
                GameView.switchScene(this.parent);
            }
            else
            {
                this.pressOffset = 3;
            }
        }
    }

    @Override
    public final void draw(Graphics g)
    {
        if (! this.inactive)
        {
            g.drawImage(this.bgBitmap, GameConfig.centerX, GameConfig.centerY, 65552);
            this.ui.draw(g, GameConfig.centerX, GameConfig.centerY);
            g.drawImage(this.backBitmap, this.hitArea.x, this.hitArea.y + this.pressOffset, 4097);
        }
    }

    @Override
    public final void stop()
    {
        super.stop();
    }

    @Override
    public final void loadAssets()
    {
        try
        {
            this.bgBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BG2" + ".png");
            this.backBitmap = ImageUtil.loadBitmap(GameConfig.resPath + "/Public" + "/BtnBack" + ".png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String prefix = GameConfig.resPath + "/About" + "/AboutUI";
        AnimFile ani = new AnimFile(prefix + ".anu", SpriteDrawer.readText(prefix + ".txt"), false);
        this.ui = new AnimSprite(ani, GameConfig.centerX, GameConfig.centerY);

        this.soundPath = "Sound/Btn.ogg";
        SoundPlayer.load(this.soundPath);
    }

    @Override
    public final void releaseAssets()
    {
        this.bgBitmap = null;
        this.backBitmap = null;
        this.ui.release();
        this.ui = null;
    }

    @Override
    public final void pause()
    {
        super.pause();
        // GameView.setPaused only notifies the current scene, so a parent that is still visible
        // underneath would otherwise keep running.
        if (this.parent != null) this.parent.pause();
    }

    @Override
    public final void resume()
    {
        super.resume();
        if (this.parent != null) this.parent.resume();
    }

    @Override
    public final void update()
    {
        if (this.inactive)
        {
        }
    }
}
