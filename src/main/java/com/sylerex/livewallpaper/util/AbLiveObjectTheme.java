/*
 * A theme drawn like LiveThemePartly: its portrait or landscape background, by the screen's shape,
 * and its objects moving over it. Subclasses name the two backgrounds and make the objects.
 */
package com.sylerex.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the two background resource ids and fill mLiveObjectList in initObjects.
 */
public abstract class AbLiveObjectTheme extends AbLiveTheme {
    private static final String TAG = "AbLiveObjectTheme";

    /**
     * Resource ids of the two backgrounds, chosen by the display's current shape in background().
     */
    private final int mPortraitBG;
    private final int mLandscapeBG;

    /**
     * Drawn in list order, so later objects appear over earlier ones. destory sets it to null.
     */
    protected List<AbLiveObject> mLiveObjectList = new ArrayList<AbLiveObject>();

    public AbLiveObjectTheme(Context context, int portraitBG, int landscapeBG) {
        super(context);
        mPortraitBG = portraitBG;
        mLandscapeBG = landscapeBG;
        // This runs initObjects before the subclass constructor's body. Only state set up by this
        // point is ready, such as mLiveObjectList and the subclass's static constants.
        onConfigurationChanged(false);
    }

    /**
     * Adds the theme's objects, for a screen of mWidth x mHeight, to mLiveObjectList.
     */
    protected abstract void initObjects();

    /**
     * Fits the drawable to half of the smaller screen ratio, as LiveThemePartly fits its bubbles.
     */
    protected Bitmap halfScreenBitmap(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the bounds are decoded here, to get the drawable's size for the factor.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resId, opts);
        float k1 = (float) mWidth / opts.outWidth;
        float k2 = (float) mHeight / opts.outHeight;
        // The smaller factor is halved. For example, a 320 x 480 screen and a 64 x 64 drawable
        // give k1 = 5 and k2 = 7.5, so k = 2.5 and the bitmap becomes 160 x 160.
        float k = (k1 <= k2 ? k1 : k2) / 2;

        Matrix matrix = new Matrix();
        matrix.postScale(k, k);
        return Utils.scaleBitmap(mContext.getResources(), resId, matrix);
    }

    @Override
    public void destory() {
        // After the first call the list is null, so a second destory skips the objects.
        if (mLiveObjectList != null) {
            for(AbLiveObject o : mLiveObjectList) {
                o.destory();
            }
            mLiveObjectList.clear();
            mLiveObjectList = null;
        }
        super.destory();
    }

    @Override
    public void onConfigurationChanged(boolean isLand) {
        // The size comes from the default display, not from isLand or the surface, and it decides
        // the orientation through background().
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;

        // initBG recycles the old background itself before loading the new one.
        initBG(background(), mWidth, mHeight, false);

        Log.i(TAG, "initObjects");
        // The old objects release their bitmaps before initObjects makes new ones sized for the
        // new screen.
        for(AbLiveObject o : mLiveObjectList) {
            o.destory();
        }
        mLiveObjectList.clear();
        initObjects();
    }

    private int background() {
        // A square screen counts as portrait.
        return mWidth > mHeight ? mLandscapeBG : mPortraitBG;
    }

    @Override
    public void draw(Canvas canvas, float xOffset) {
        // mBackground is null after destory, so the next draw loads it again.
        if (null == mBackground) {
            initBG(background(), mWidth, mHeight, false);
        }

        // Black fills any part of the canvas that the background does not cover.
        canvas.drawColor(Color.BLACK);

        try {
            // An xOffset of 0 shows the background's left edge and 1 its right edge. For example,
            // mDiffx 320 and xOffset 0.5 put it at x -160.
            drawCanvas(canvas, mBackground, -xOffset*mDiffx, 0.0f, 1.0f,
                       0.0f);
        } catch (Exception e) {
            // A failed background draw is only logged, and the objects are still drawn over the
            // black.
            Log.e(TAG, "Draw background error");
        }

        for (AbLiveObject liveobj : mLiveObjectList) {
            // Each draw moves every object one step, so their speeds are measured per drawn frame.
            liveobj.updataParameters();
            // save and restore stop any canvas change an object makes from carrying over to the
            // next object.
            canvas.save();
            liveobj.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent evt) {
    }
}
