package com.ly.a07.engine;

import java.io.IOException;
import java.util.HashMap;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.ly.a07.MainActivity;

/**
 * Short sound effects, all through one SoundPool, named by their asset paths ("Sound/Btn.ogg").
 * The pool is made by the first load and thrown away by release().
 */
public final class SoundPlayer
{
    public static int volume = 5; //音量 0..10
    public static int volumeStep = 1;
    private static SoundPool pool = null;
    private static HashMap<String, Integer> sounds = new HashMap<String, Integer>(); //路径 -> sound id
    private static HashMap<String, Integer> streams = new HashMap<String, Integer>(); //路径 -> 最后播放的 stream id

    /**
     * Loads the sound once; a path already loaded is left as it is.
     */
    public static void load(String path)
    {
        if (sounds.containsKey(path)) return;
        if (pool == null)
        {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(attributes).build();
        }
        try
        {
            AssetFileDescriptor fd = MainActivity.getAppContext().getAssets().openFd(path);
            sounds.put(path, pool.load(fd, 1));
            fd.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plays a loaded sound once at volume/10; at volume 0 nothing plays.
     */
    public static void play(String path)
    {
        if (volume <= 0 || pool == null) return;
        Integer id = sounds.get(path);
        if (id == null) return;
        float v = volume / 10.0f;
        streams.put(path, pool.play(id, v, v, 1, 0, 1.0f));
    }

    /**
     * Stops the stream the last play of this sound started.
     */
    public static void stop(String path)
    {
        Integer stream = streams.remove(path);
        if (stream != null && pool != null) pool.stop(stream);
    }

    public static void unload(String path)
    {
        streams.remove(path);
        Integer id = sounds.remove(path);
        if (id != null && pool != null) pool.unload(id);
    }

    /**
     * Releases the pool and forgets every sound; the next load makes a new pool.
     */
    public static void release()
    {
        if (pool != null)
        {
            pool.release();
            pool = null;
        }
        sounds.clear();
        streams.clear();
    }

    public static void adjustVolume(int delta)
    {
        volume += delta;
        if (volume < 0) volume = 0;
        if (volume > 10) volume = 10;
    }
}
