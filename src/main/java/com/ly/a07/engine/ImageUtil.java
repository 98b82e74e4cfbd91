package com.ly.a07.engine;

import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ly.a07.MainActivity;

/**
 * Bitmap loading and the drawing helpers that go beyond Graphics.drawImage. Everything draws into
 * the canvas the Graphics currently holds.
 */
public final class ImageUtil
{
    /**
     * The paint drawText uses; it takes the colour and text size of the Graphics' paint.
     */
    public static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Added to the text size in drawText. MainActivity makes it negative on large screens.
     */
    public static int sizeOffset = 0;

    /**
     * Decodes an image from the assets, e.g. "res480800/Public/BG.png".
     */
    public static Bitmap loadBitmap(String assetPath) throws IOException
    {
        InputStream in = MainActivity.getAppContext().getAssets().open(assetPath);
        Bitmap b;
        try
        {
            b = BitmapFactory.decodeStream(in);
        }
        finally
        {
            in.close();
        }
        if (b == null) throw new IOException("cannot decode " + assetPath);
        return b;
    }

    // 整个画布填色
    public static void fillColor(Graphics g, int color)
    {
        g.canvas.drawColor(color);
    }

    /**
     * A w*h bitmap of black at the given alpha (0..255), laid over the screen to darken it.
     */
    public static Bitmap createMask(int alpha, int w, int h)
    {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.argb(alpha, 0, 0, 0));
        return b;
    }

    /**
     * Top-left corner at (x, y), both sides multiplied by scale.
     */
    public static void drawScaled(Graphics g, Bitmap b, int x, int y, float scale)
    {
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(x, y);
        g.canvas.drawBitmap(b, m, g.paint);
    }

    /**
     * Centred at (cx, cy): mirrored left to right when flip, then rotated by degrees (clockwise)
     * and scaled, both about the bitmap's centre.
     */
    public static void drawTransformed(Graphics g, Bitmap b, int cx, int cy, boolean flip, float degrees, float scale)
    {
        Matrix m = new Matrix();
        m.setTranslate(-b.getWidth() / 2.0f, -b.getHeight() / 2.0f);
        if (flip) m.postScale(-1.0f, 1.0f);
        m.postRotate(degrees);
        m.postScale(scale, scale);
        m.postTranslate(cx, cy);
        g.canvas.drawBitmap(b, m, g.paint);
    }

    /**
     * Draws text inside the box (x, y, w, h): lines break at '\n' and wherever the next character
     * would pass the width (Chinese has no spaces, so the break can fall between any two
     * characters). The first line's top is at `top` and the lines follow downwards. The
     * horizontal bit of the anchor puts each line at the left, centre or right of the box; nothing
     * is drawn outside the box.
     */
    public static void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor, int top)
    {
        textPaint.setColor(g.paint.getColor());
        textPaint.setTextSize(g.paint.getTextSize() + sizeOffset);
        textPaint.setAntiAlias(true);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float baseline = top - fm.ascent;

        Canvas canvas = g.canvas;
        int save = canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        int length = text.length();
        int start = 0;
        while (start < length)
        {
            // 一行至少一个字, 放不下下一个字时断行
            int end = start;
            while (end < length && text.charAt(end) != '\n')
            {
                if (end > start && textPaint.measureText(text, start, end + 1) > w) break;
                end++;
            }
            String line = text.substring(start, end);
            float lineWidth = textPaint.measureText(line);
            float lx = x;
            if ((anchor & Graphics.HCENTER) != 0) lx = x + (w - lineWidth) / 2.0f;
            else if ((anchor & Graphics.RIGHT) != 0) lx = x + w - lineWidth;
            canvas.drawText(line, lx, baseline, textPaint);
            baseline += lineHeight;

            if (end < length && text.charAt(end) == '\n') end++;
            start = end;
        }
        canvas.restoreToCount(save);
    }

    /**
     * Undoes Graphics.clipRect.
     */
    public static void resetClip(Graphics g)
    {
        g.unclip();
    }
}
