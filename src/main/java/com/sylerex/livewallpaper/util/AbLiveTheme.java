/*
 * Base of the wallpaper's themes. A theme draws a background, scaled to cover the screen, that
 * scrolls sideways with the home screen's offset, and whatever it draws over it.
 */
package com.sylerex.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

public abstract class AbLiveTheme {

    protected Context mContext;
    protected int mWidth;
    protected int mHeight;
    protected Bitmap mBackground;
    /**
     * How far the background is wider than the screen; draw moves it by -xOffset * mDiffx.
     */
    protected int mDiffx;

    public AbLiveTheme(Context context) {
        mContext = context;
    }

    /**
     * Loads the background for a screen of width x height. It is scaled to cover the screen and
     * keeps its proportions, so what is wider than the screen scrolls; fitScreen stretches it to
     * the screen instead.
     */
    protected void initBG(int resId, int width, int height, boolean fitScreen) {
        if (mBackground != null) {
            mBackground.recycle();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resId, opts);
        float kx = (float) width / opts.outWidth;
        float ky = (float) height / opts.outHeight;
        float k = kx >= ky ? kx : ky;

        Matrix matrix = new Matrix();
        matrix.postScale(fitScreen ? kx : k, fitScreen ? ky : k);
        mBackground = Utils.scaleBitmap(mContext.getResources(), resId, matrix);
        mDiffx = mBackground.getWidth() - width;
    }

    /**
     * Draws the bitmap scaled by scale and turned by degrees, with its top left corner at x, y.
     */
    protected void drawCanvas(Canvas canvas, Bitmap bitmap, float x, float y, float scale, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        matrix.postTranslate(x, y);
        canvas.drawBitmap(bitmap, matrix, null);
    }

    public void destory() {
        if (mBackground != null) {
            mBackground.recycle();
            mBackground = null;
        }
    }

    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
            int xPixelOffset, int yPixelOffset) {
    }

    public abstract void onConfigurationChanged(boolean isLand);

    public abstract void draw(Canvas canvas, float xOffset);

    public abstract void onTouchEvent(MotionEvent evt);
}
