package com.ly.a07.engine;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.ly.a07.MainActivity;

/**
 * Looping background music, one track at a time through one MediaPlayer, named by asset paths
 * ("Music/Select.ogg"). The player is prepared asynchronously and starts once prepared. The
 * methods are synchronized because onPrepared arrives on the main thread while the game thread
 * plays, pauses and releases.
 */
public final class Music
{
    public static int volume = 5; //音量 0..10
    private static MediaPlayer player = null;
    private static String current = null; //当前曲目
    private static boolean prepared = false;
    private static boolean paused = false;

    /**
     * Resumes the track if it is the current one and paused; otherwise any other track is
     * released and this one starts from the beginning.
     */
    public static synchronized void play(String path)
    {
        if (player != null && path.equals(current))
        {
            if (paused)
            {
                paused = false;
                if (prepared) player.start();
            }
            return;
        }

        release();
        MediaPlayer mp = new MediaPlayer();
        try
        {
            AssetFileDescriptor fd = MainActivity.getAppContext().getAssets().openFd(path);
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mp.release();
            return;
        }
        mp.setLooping(true);
        float v = volume / 10.0f;
        mp.setVolume(v, v);
        mp.setOnPreparedListener(Music::onPrepared);
        player = mp;
        current = path;
        mp.prepareAsync();
    }

    private static synchronized void onPrepared(MediaPlayer mp)
    {
        // A player released before it was prepared is no longer the current one.
        if (mp != player) return;
        prepared = true;
        if (!paused) mp.start();
    }

    /**
     * Pauses the track if it is the current one. A pause before it is prepared keeps it from
     * starting.
     */
    public static synchronized void pause(String path)
    {
        if (player == null || !path.equals(current)) return;
        if (prepared && player.isPlaying()) player.pause();
        paused = true;
    }

    /**
     * Stops and releases the track if it is the current one.
     */
    public static synchronized void stop(String path)
    {
        if (player == null || !path.equals(current)) return;
        if (prepared) player.stop();
        release();
    }

    public static synchronized void release()
    {
        if (player != null) player.release();
        player = null;
        current = null;
        prepared = false;
        paused = false;
    }

    /**
     * Changes the volume by delta (kept within 0..10) and applies it to the playing track.
     */
    public static synchronized void adjustVolume(int delta)
    {
        volume += delta;
        if (volume < 0) volume = 0;
        if (volume > 10) volume = 10;
        if (player != null)
        {
            float v = volume / 10.0f;
            player.setVolume(v, v);
        }
    }
}
