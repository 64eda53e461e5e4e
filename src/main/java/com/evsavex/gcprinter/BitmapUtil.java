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
     * padding narrower ones with white.
     */
    public static Bitmap scaleToWidth384(Bitmap sour, int type)
    {
        float nScale;
        Matrix matrix;
        Bitmap bmp2;
        if (sour.getWidth() > 384)
        {// need scale
            nScale = 384.0f / sour.getWidth();
            matrix = new Matrix();
            matrix.postScale(nScale, nScale); // resizing
            sour = Bitmap.createBitmap(sour, 0, 0, sour.getWidth(),
                    sour.getHeight(), matrix, true);
        }
        else if (sour.getWidth() < 384)
        { // need fill the right pixel
            bmp2 = Bitmap.createBitmap(384, sour.getHeight(), Bitmap.Config.ARGB_8888);
            bmp2.eraseColor(Color.parseColor("#ffffff"));
            // type is used as the x offset of the narrow image on the white canvas.
            sour = drawAt(bmp2, sour, type);
        }
        return sour;
    }

    /**
     * Returns null when either bitmap is null or recycled; otherwise the foreground is drawn
     * unscaled onto a mutable copy of the background.
     */
    private static Bitmap drawAt(Bitmap background, Bitmap forgeground,
                                 int xStart)
    {
        if (background == null || background.isRecycled()
                || forgeground == null || forgeground.isRecycled())
        {
            return null;
        }

        Bitmap bmp;
        Canvas canvas;
        Rect rect;

        bmp = background.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bmp);
        rect = new Rect(xStart, 0, xStart + forgeground.getWidth(),
                forgeground.getHeight());

        canvas.drawBitmap(
                forgeground,
                new Rect(0, 0, forgeground.getWidth(), forgeground.getHeight()),
                rect, null);
        return bmp;
    }
}
