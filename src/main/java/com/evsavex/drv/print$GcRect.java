package com.evsavex.drv;

/**
 * Holds the drawing area passed to PrintNString, where bottom, right and the font sizes are filled
 * in by callers.
 */
public class print$GcRect {
    public int x;
    public int y;
    public int width;
    public int height;
    public int font_h;
    public int font_w;
    public int bottom;
    public int right;

    final print owner;

    public print$GcRect(print owner) {
        this.owner = owner;
    }
}
