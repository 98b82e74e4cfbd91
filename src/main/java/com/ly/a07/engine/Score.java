package com.ly.a07.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A long kept in the preferences file "Score", so it survives the process.
 */
public final class Score
{
    private static final String KEY = "Score";
    private SharedPreferences prefs = null;

    public Score(Context context)
    {
        this.prefs = context.getSharedPreferences("Score", Context.MODE_PRIVATE);
    }

    public long getValue()
    {
        return this.prefs.getLong(KEY, 0L);
    }

    public void setValue(long value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong(KEY, value);
        editor.commit();
    }
}
