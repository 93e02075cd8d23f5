/*
 * Base of the objects a theme moves over its background: each frame the theme calls
 * updataParameters, then draw.
 */
package com.sylerex.livewallpaper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class AbLiveObject {

    protected int mWidth;
    protected int mHeight;
    private Bitmap mBitmap;

    public AbLiveObject(int windowWidth, int windowHeight, Bitmap bitmap) {
        mWidth = windowWidth;
        mHeight = windowHeight;
        mBitmap = bitmap;
    }

    public abstract void updataParameters();

    public abstract void draw(Canvas canvas);

    /**
     * Releases the bitmap; objects that share one release it together.
     */
    public void destory() {
        mBitmap.recycle();
    }
}
