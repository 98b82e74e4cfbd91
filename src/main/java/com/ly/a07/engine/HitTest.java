package com.ly.a07.engine;

/**
 * Point-in-rectangle tests for touches. The left and top edges are inside, the right and bottom
 * edges are not.
 */
public final class HitTest
{
    public static boolean inFrame(int x, int y, Frame f)
    {
        return inRect(x, y, f.x, f.y, f.width, f.height);
    }

    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh)
    {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }
}
