/*
 * Hosts the game on a SurfaceView with one background loop thread. That thread handles scene
 * switches, delivers input and calls update and draw, aiming for about 20 frames per second. Key
 * and touch events arrive on the UI thread and are only stored in fields; the loop thread delivers
 * them on its next frame. Other classes go through the static methods, which act on the single
 * instance set by the constructor, so none of them may be called before a GameView exists. A
 * static clock leaves out the time spent paused, and a short screen shake is drawn by blitting an
 * offscreen buffer at small offsets.
 */
package com.ly.a07.scene;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ly.a07.MainActivity;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.Music;
import com.ly.a07.engine.SoundPlayer;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    private volatile boolean running = true; //整个游戏是否在运行
    private boolean ready = false;
    private volatile boolean paused = false; //是否被中止，如果true则无动画
    private boolean switchPending = false; //场景正在切换中
    private boolean drawing = true; //是否有绘画中
    private int frameRate = 20; //帧数
    /**
     * With the 20-frame rate this is 1000 / 20 = 50 ms per frame.
     */
    private int sleepMs = 1000 / this.frameRate; //毫秒
    private int frameCount = 0; //帧计数器
    /**
     * -1 means no shake is running. Otherwise it indexes both rows of shakeOffsets and is counted
     * down by one on each drawn frame.
     */
    private int shakeIndex = -1;
    private static long timeBase = 0L; //时间基数
    private static long pauseStart = 0L; //暂停时间
    private static long totalPaused = 0L; //总共暂停时间
    private Thread thread = null; // 游戏循环线程
    private static GameView instance = null;
    /**
     * Row 0 holds the x steps and row 1 the y steps. draw() doubles each step and reads the
     * columns from the last one back to the first.
     */
    private static final int[][] shakeOffsets = new int[][] {{ - 1, 1, - 1, 0, 1, - 1, 1, 0},
    { - 1, 0, 1, - 1, 1, 0, - 1, 1} };
    private Vibrator vibrator = null;
    private Graphics graphics = null;
    private SurfaceHolder holder = null; //surface Holder
    private Bitmap buffer;
    private Canvas bufferCanvas;
    /**
     * scene0 is the scene that currently gets input, updates and drawing; scene1 holds the scene
     * queued by switchScene until the loop swaps it in.
     */
    private Screen scene0 = null;
    private Screen scene1 = null;
    private Canvas canvas = null;
    private Paint paint = null;
    private static int debugCounter = 0;
    /**
     * The UI thread writes these and the loop thread reads them; an event stays here until the
     * loop clears it.
     */
    private KeyEvent lastKey = null;
    private MotionEvent lastTouch = null;

    public GameView(MainActivity activity)
    {
        super(activity);
        // Set before anything else, because every static helper reads it.
        instance = this;
        this.vibrator = MainActivity.getVibrator();
        this.paint = new Paint();
        GameConfig.textSize = (int)this.paint.getTextSize();
        this.paint.setTextSize(GameConfig.textSize);
        this.graphics = new Graphics();
        this.graphics.setPaint(this.paint);
        GameConfig.fontHeight = this.graphics.getFontHeight();
        GameConfig.halfFontHeight = GameConfig.fontHeight >> 1;
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        this.setFocusable(true);

        this.buffer = Bitmap.createBitmap(GameConfig.screenWidth, GameConfig.screenHeight, Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(this.buffer);
        this.scene0 = new StageMapScreen();
        switchScene(this.scene0);
        // The first scene is assigned to scene0 directly and the pending flag is cleared. The
        // first frame therefore goes straight to input, update and draw for it, not through the
        // switch branch that calls start().
        this.switchPending = false;
        timeBase = System.currentTimeMillis() - totalPaused;
    }

    public static long elapsedTime()
    {
        // Wall-clock time since the last reset, minus all paused time. For example, a reset at
        // 10000, 500 ms paused and now = 12000 gives 12000 - 500 - 10000 = 1500.
        return System.currentTimeMillis() - totalPaused - timeBase;
    }

    public static void setPaused(boolean paused)
    {
        instance.paused = paused;
        if (instance.scene0 != null)
            if (paused)
            {
                // The pause is only timed when a scene exists; with scene0 null only the flag
                // changes.
                pauseStart = System.currentTimeMillis();
                instance.scene0.pause();
            }
            else {
                // If resume comes without a recorded pause start, pauseStart is set to now so that
                // zero is added. For example, paused at 1000 and resumed at 1500 adds 500 to
                // totalPaused.
                if (pauseStart < 1L) pauseStart = System.currentTimeMillis();
                totalPaused += System.currentTimeMillis() - pauseStart;
                instance.scene0.resume();
            }
    }

    /**
     * Drops the touch waiting for the next frame, so it is not delivered to the next screen.
     */
    public static void resetInput()
    {
        instance.lastTouch = null;
    }

    public static void resetTimer()
    {
        timeBase = System.currentTimeMillis() - totalPaused;
    }

    /**
     * Only records the request; the swap happens at the start of the loop's next frame. A second
     * call before then replaces the first request.
     */
    public static void switchScene(Screen next)
    {
        instance.scene1 = next;
        instance.switchPending = true;
    }

    public static void startShake()
    {
        // Starts at column 7, so the shake lasts eight drawn frames, about 400 ms at 50 ms per
        // frame.
        instance.shakeIndex = shakeOffsets[0].length - 1;
    }

    public static void vibrate()
    {
        instance.vibrator.vibrate(300L);
    }
    public static void redraw()
    {
    	// Draws straight away on the calling thread, outside the normal frame step.
    	instance.draw();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        this.lastKey = event;
        return true;
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        return true;
    }

    @Override
    public final boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
    {
        return true;
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        this.lastKey = event;
        return true;
    }

    @Override
    public final boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        this.lastKey = event;
        // Volume up also turns sound and music back on.
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode)
        {
            Music.adjustVolume(SoundPlayer.volumeStep);
            SoundPlayer.adjustVolume(SoundPlayer.volumeStep);
            GameConfig.soundOn = true;
            GameConfig.musicOn = true;
        }

        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)
        {
            Music.adjustVolume( - SoundPlayer.volumeStep);
            SoundPlayer.adjustVolume( -SoundPlayer.volumeStep);
        }
        
        // The volume and on/off settings are saved to the "Options" preferences on every key
        // release, not only on the volume keys.
        SharedPreferences.Editor editor = MainActivity.loadPrefs("Options").edit();
        editor.putInt("OptionsSound_VOLUME", SoundPlayer.volume);
        editor.putInt("OptionsMusic_VOLUME", Music.volume);
        editor.putBoolean("OptionsMusic", GameConfig.musicOn);
        editor.putBoolean("OptionsSound", GameConfig.soundOn);
        editor.commit();

        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // obtain makes a copy, because the framework may reuse the event object after this call
        // returns.
        this.lastTouch = MotionEvent.obtain(event);
        return true;
    }

    @Override
    public final void run()
    {
        try
        {
            while (this.running)
            {
                while (this.paused) Thread.sleep(this.sleepMs);

                long frameStart = System.currentTimeMillis();
                ++this.frameCount;
                if (this.switchPending)
                {
                    Screen next = this.scene1;
                    // The old scene is stopped only if it marked itself finished. A scene that
                    // opens an overlay, such as the exit prompt, stays alive so the overlay can
                    // switch back to it.
                    if (this.scene0 != null && this.scene0.finished)
                    {
                        this.scene0.stop();
                        this.scene0 = null;
                        System.gc();
                    }

                    this.scene0 = next;
                    // A returning parent that is already active is not started again, so its state
                    // is kept.
                    if (this.scene0.inactive) this.scene0.start();

                    this.switchPending = false;
                }
                else if (this.scene0 != null)
                {
                    int action;
                    MotionEvent touch;
                    // A touch that is not ACTION_UP stays stored, so a held press is delivered
                    // again on every frame until the next event replaces it.
                    if (this.lastTouch != null && ! this.scene0.finished)
                    {
                        touch = this.lastTouch;
                        action = touch.getAction();
                        // ACTION_HOVER_MOVE is turned into ACTION_UP and delivered on the next
                        // frame.
                        if (action == MotionEvent.ACTION_HOVER_MOVE)
                            this.lastTouch.setAction(MotionEvent.ACTION_UP);
                        else
                        {
                            this.scene0.onTouch(this.lastTouch);
                            if (action == MotionEvent.ACTION_UP) this.lastTouch = null;
                        }
                    }

                    // scene0 is checked again because the touch handler may have ended the scene;
                    // a key is also delivered again each frame until its ACTION_UP.
                    if (this.scene0 != null && this.lastKey != null && ! this.scene0.finished)
                    {
                        this.scene0.onKey(this.lastKey);
                        if (this.lastKey.getAction() == KeyEvent.ACTION_UP) this.lastKey = null;
                    }

                    if (this.scene0 != null && ! this.scene0.finished) this.scene0.update();

                    if (this.drawing) this.draw();
                }

                long elapsed = System.currentTimeMillis() - frameStart;
                // Sleeps for the rest of the 50 ms budget, and at least 1 ms. For example, a 12 ms
                // frame sleeps 38 ms, and a 60 ms frame sleeps 1 ms.
                Thread.sleep(elapsed < this.sleepMs ? this.sleepMs - elapsed : 1L);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached when stop() clears running or when any exception leaves the loop; either way the
        // app exits.
        MainActivity.exitApp();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        // The loop thread is created only once. surfaceDestroyed does not stop it, and draw()
        // skips frames while lockCanvas returns null.
        if (this.thread == null)
        {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}

    // 屏幕绘画
    private void draw()
    {
        if (this.scene0 != null && ! this.scene0.finished)
        {
            this.canvas = this.holder.lockCanvas();
            if (this.canvas != null)
            {
                if (this.shakeIndex >= 0)
                {
                    // During a shake the scene is drawn into the offscreen buffer, which is then
                    // posted at an offset. For example, at index 7 the steps (0, 1) place it at
                    // (0, 2).
                    this.graphics.setCanvas(this.bufferCanvas);
                    ImageUtil.fillColor(this.graphics, Color.BLACK);
                    this.scene0.draw(this.graphics);
                    this.canvas.drawBitmap(this.buffer, shakeOffsets[0][this.shakeIndex] * 2, shakeOffsets[1][this.shakeIndex] * 2, this.paint);
                    --this.shakeIndex;
                }
                else
                {
                    this.graphics.setCanvas(this.canvas);
                    ImageUtil.fillColor(this.graphics, Color.BLACK);
                    this.scene0.draw(this.graphics);
                }

                this.holder.unlockCanvasAndPost(this.canvas);
            }
        }
    }

    public final static AssetManager getAssets()
    {
        return instance.getResources().getAssets();
    }

    public static Canvas getCanvas()
    {
        // During a shake, scenes that draw through this canvas reach the buffer that is about to
        // be blitted instead of the surface.
        return instance.shakeIndex >= 0 ? instance.bufferCanvas : instance.canvas;
    }
    
    public static void stop()
    {
    	instance.running = false;
    }
}
