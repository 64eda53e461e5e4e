/*
 * Brings a bitmap to a width of exactly 384 pixels, either by proportional scaling or by drawing
 * it onto a white canvas; a bitmap already 384 wide is returned as the same object.
 */
package com.evsavex.gcprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

public class BitmapUtil
{
    /**
     * Makes the bitmap exactly 384 pixels wide, scaling wider images down in proportion and
     * padding narrower ones with white, the image xStart pixels from the left.
     */
    public static Bitmap scaleToWidth384(Bitmap source, int xStart)
    {
        float nScale;
        Matrix matrix;
        Bitmap background;
        if (source.getWidth() > 384)
        {// need scale
            // For example, a 768×200 source gives scale 0.5 and a 384×100 result; filtering is
            // enabled for the resize.
            nScale = 384.0f / source.getWidth();
            matrix = new Matrix();
            matrix.postScale(nScale, nScale); // resizing
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    source.getHeight(), matrix, true);
        }
        else if (source.getWidth() < 384)
        { // need fill the right pixel
            background = Bitmap.createBitmap(384, source.getHeight(), Bitmap.Config.ARGB_8888);
            background.eraseColor(Color.parseColor("#ffffff"));
            // drawAt returns null when either bitmap is recycled, and the caller then gets null;
            // any part past column 384 is clipped.
            source = drawAt(background, source, xStart);
        }
        return source;
    }

    private static Bitmap drawAt(Bitmap background, Bitmap foreground,
                                 int xStart)
    {
        if (background == null || background.isRecycled()
                || foreground == null || foreground.isRecycled())
        {
            return null;
        }

        Bitmap bmp;
        Canvas canvas;
        Rect rect;

        // Draws on a mutable copy so the passed background stays unchanged; the destination rect
        // matches the foreground size, so no scaling happens.
        bmp = background.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bmp);
        rect = new Rect(xStart, 0, xStart + foreground.getWidth(),
                foreground.getHeight());

        canvas.drawBitmap(
                foreground,
                new Rect(0, 0, foreground.getWidth(), foreground.getHeight()),
                rect, null);
        return bmp;
    }
}
