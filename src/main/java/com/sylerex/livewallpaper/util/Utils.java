/*
 * Decodes a drawable at its resource size and redraws it through a matrix, keeping only the
 * resulting bitmap.
 */
package com.sylerex.livewallpaper.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class Utils {

    /**
     * Decodes the drawable and transforms it by the matrix.
     */
    public static Bitmap scaleBitmap(Resources res, int resId, Matrix matrix) {
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        // The filter argument true smooths the result when it is scaled. createBitmap can return
        // src itself, for example for an identity matrix over the whole bitmap.
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        // src is recycled only when it is a separate bitmap, never when it is the one being
        // returned.
        if (dst != src) {
            src.recycle();
        }
        return dst;
    }
}
