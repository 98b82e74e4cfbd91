package com.ly.a07.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The canvas the current frame draws into and the paint it draws with. Anchors are bit sets:
 * 0x1 left, 0x10 horizontal centre, 0x100 right; 0x1000 top, 0x10000 vertical centre, 0x100000
 * bottom. A missing horizontal bit means left and a missing vertical bit means top.
 */
public final class Graphics
{
    public static final int HCENTER = 0x10;
    public static final int RIGHT = 0x100;
    public static final int VCENTER = 0x10000;
    public static final int BOTTOM = 0x100000;

    Canvas canvas = null;
    Paint paint = null;
    /**
     * The canvas save count from before clipRect, or -1 while unclipped.
     */
    private int clipSave = -1;

    public Graphics() {}

    /**
     * A clip left on the previous canvas is undone, so the new canvas starts unclipped.
     */
    public void setCanvas(Canvas canvas)
    {
        this.unclip();
        this.canvas = canvas;
    }

    public void setPaint(Paint paint)
    {
        this.paint = paint;
    }

    public Paint getPaint()
    {
        return this.paint;
    }

    public int getFontHeight()
    {
        Paint.FontMetricsInt fm = this.paint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    public void setTextSize(int size)
    {
        this.paint.setTextSize(size);
    }

    public void setColor(int color)
    {
        this.paint.setColor(color);
    }

    /**
     * Draws with the current paint, so an alpha set on getPaint() applies.
     */
    public void drawImage(Bitmap b, int x, int y, int anchor)
    {
        if ((anchor & HCENTER) != 0) x -= b.getWidth() >> 1;
        else if ((anchor & RIGHT) != 0) x -= b.getWidth();
        if ((anchor & VCENTER) != 0) y -= b.getHeight() >> 1;
        else if ((anchor & BOTTOM) != 0) y -= b.getHeight();
        this.canvas.drawBitmap(b, x, y, this.paint);
    }

    /**
     * Clips to the box until ImageUtil.resetClip. A later clipRect replaces this one instead of
     * narrowing it.
     */
    public void clipRect(float x, float y, float w, float h)
    {
        this.unclip();
        this.clipSave = this.canvas.save();
        this.canvas.clipRect(x, y, x + w, y + h);
    }

    /**
     * An outline in the paint's colour and stroke width; the paint's style is put back after.
     */
    public void drawRect(int x, int y, int w, int h)
    {
        Paint.Style style = this.paint.getStyle();
        this.paint.setStyle(Paint.Style.STROKE);
        this.canvas.drawRect(x, y, x + w, y + h, this.paint);
        this.paint.setStyle(style);
    }

    // 取消裁剪
    void unclip()
    {
        if (this.clipSave >= 0)
        {
            this.canvas.restoreToCount(this.clipSave);
            this.clipSave = -1;
        }
    }
}
