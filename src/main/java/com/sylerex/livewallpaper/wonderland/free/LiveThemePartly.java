/*
 * Wallpaper theme that draws a scrolling background image with two groups of ten animated bubble
 * objects on top. The constructor and onConfigurationChanged read the display size, choose the
 * landscape or portrait background by comparing width and height, and rebuild the objects through
 * initBitmap. draw runs every frame: it reloads a missing background, paints it shifted by the
 * scroll offset, then updates and draws each object in list order. destory releases the objects
 * before the base class cleanup.
 */
package com.sylerex.livewallpaper.wonderland.free;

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

import com.sylerex.livewallpaper.util.AbLiveObject;
import com.sylerex.livewallpaper.util.AbLiveTheme;
import com.sylerex.livewallpaper.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LiveThemePartly extends AbLiveTheme {
    private static final String TAG = "LiveThemePartly";

    private static final int BUBLE01_AMOUNT = 10;
    private static final int BUBLE02_AMOUNT = 10;

    private List<AbLiveObject> mLiveObjectList = new ArrayList<AbLiveObject>();

    public LiveThemePartly(Context context) {
        super(context);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // initBitmap and draw read these stored sizes for the scale factors, the objects' bounds
        // and the orientation choice.
        mWidth = width;
        mHeight = height;

        if (mWidth > mHeight) {
            initBG(R.drawable.partly_landscapebg, width, height, false);
        } else {
            initBG(R.drawable.partly_portraitbg, width, height, false);
        }

        initBitmap();
    }

    @Override
    public void destory() {
        // Releases each object, then empties and drops the list before the base class cleanup.
        if (mLiveObjectList != null) {
            for(AbLiveObject o : mLiveObjectList) {
                o.destory();
            }
            mLiveObjectList.clear();
            mLiveObjectList = null;
        }
        super.destory();
    }

    private void initBitmap() {
        Log.i(TAG, "initBitmap");

        // Releases and removes the objects from an earlier build, so a configuration change does
        // not leave two sets on screen.
        if (null != mLiveObjectList) {
            for(AbLiveObject o : mLiveObjectList) {
                o.destory();
            }
            mLiveObjectList.clear();
        }
        
        Bitmap ori_buble = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.partly01);
        // The bitmap is decoded only to measure it, then recycled. For a 720x1280 screen and a
        // 360x320 bitmap, k1 is 2 and k2 is 4, so k becomes 1 after halving the smaller one, and
        // the bubble spans half the screen width.
        float k1 = (float) mWidth / ori_buble.getWidth();
        float k2 = (float) mHeight / ori_buble.getHeight();
        ori_buble.recycle();

        // fit the bubble to half of the smaller screen ratio
        float k = k1 <= k2 ? k1 : k2;
        k /= 2;
                
        Matrix matrix = new Matrix();
        matrix.postScale(k, k);
        Bitmap bubleBitmap = Utils
                .scaleBitmap(mContext.getResources(), R.drawable.partly01, matrix);

        // All ten objects share the one scaled bitmap.
        for (int i = 0; i < BUBLE01_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectBuble01(mWidth, mHeight, bubleBitmap));
        }

        ori_buble = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.partly02);
        k1 = (float) mWidth / ori_buble.getWidth();
        k2 = (float) mHeight / ori_buble.getHeight();
        ori_buble.recycle();

        k = k1 <= k2 ? k1 : k2;
        k /= 2;

        // Clears the first scale, so the second factor is not multiplied onto it.
        matrix.reset();
        matrix.postScale(k, k);
        bubleBitmap = Utils
                .scaleBitmap(mContext.getResources(), R.drawable.partly02, matrix);

        for (int i = 0; i < BUBLE02_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectBuble02(mWidth, mHeight, bubleBitmap));
        }
    }

    /**
     * The isLand flag is not consulted; orientation is taken again from the current display
     * metrics.
     */
    @Override
    public void onConfigurationChanged(boolean isLand) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        mWidth = width;
        mHeight = height;

        if (mWidth > mHeight) {
            initBG(R.drawable.partly_landscapebg, width, height, false);
        } else {
            initBG(R.drawable.partly_portraitbg, width, height, false);
        }
        initBitmap();
    }

    @Override
    public void draw(Canvas canvas, float xOffset) {
        // Rebuilds the background if it is missing, choosing it by the stored size.
        if (null == mBackground) {
            if (mWidth > mHeight) {
                initBG(R.drawable.partly_landscapebg, mWidth, mHeight, false);
            } else {
                initBG(R.drawable.partly_portraitbg, mWidth, mHeight, false);
            }
        }

        canvas.drawColor(Color.BLACK);
                
        // A failing background draw is only logged, and the frame still draws the objects.
        try {
            // Shifts the background left as the wallpaper's xOffset grows, scaled by mDiffx.
            drawCanvas(canvas, mBackground, -xOffset*mDiffx, 0.0f, 1.0f,
                       0.0f);
        } catch (Exception e) {
            Log.e(TAG, "Draw background error");
        }

        if (!mLiveObjectList.isEmpty()) {
            // Each object advances before it draws. Objects translate the canvas, so save and
            // restore keep one object's offset from moving the next.
            for (AbLiveObject liveobj : mLiveObjectList) {
                liveobj.updataParameters();
                canvas.save();
                liveobj.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public void onTouchEvent(MotionEvent evt) {
    }
}
