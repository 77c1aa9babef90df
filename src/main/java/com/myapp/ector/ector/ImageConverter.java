/*
 * Rounds a bitmap's corners with a mask. An anti-aliased rounded rectangle is drawn on a
 * transparent ARGB_8888 canvas of the same size. The source is then drawn over it with SRC_IN,
 * which keeps source pixels only where the mask is opaque.
 */
package com.myapp.ector.ector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageConverter {

    /**
     * Returns a copy of bitmap whose corners are rounded with the given radius in pixels; a radius
     * of half the side or more gives a disc.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // The transfer mode is set only after the mask is drawn, because SRC_IN on the still-empty
        // canvas would draw nothing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
