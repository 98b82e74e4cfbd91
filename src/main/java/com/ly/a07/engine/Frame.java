package com.ly.a07.engine;

/**
 * A rectangle: top-left corner and size.
 */
public class Frame
{
    public int x;
    public int y;
    public int width;
    public int height;
}
