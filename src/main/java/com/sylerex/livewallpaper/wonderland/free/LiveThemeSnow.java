package com.sylerex.livewallpaper.wonderland.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.sylerex.livewallpaper.util.AbLiveObject;
import com.sylerex.livewallpaper.util.AbLiveTheme;

import java.util.ArrayList;
import java.util.List;

public class LiveThemeSnow extends AbLiveTheme {
    private static final String TAG = "LiveThemeSnow";

    private static final int SNOW01_AMOUNT = 20;
    private static final int SNOW02_AMOUNT = 10;

    private List<AbLiveObject> mLiveObjectList = new ArrayList<AbLiveObject>();

    public LiveThemeSnow(Context context) {
        super(context);
        onConfigurationChanged(false);
    }

    @Override
    public void destory() {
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

        for(AbLiveObject o : mLiveObjectList) {
            o.destory();
        }
        mLiveObjectList.clear();

        // both flakes are fitted like the bubbles and drawn at a fraction of that size
        Bitmap flake = halfScreenBitmap(R.drawable.snow01);
        for (int i = 0; i < SNOW01_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectSnow01(mWidth, mHeight, flake));
        }

        flake = halfScreenBitmap(R.drawable.snow02);
        for (int i = 0; i < SNOW02_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectSnow02(mWidth, mHeight, flake));
        }
    }

    @Override
    public void onConfigurationChanged(boolean isLand) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;

        initBG(background(), mWidth, mHeight, false);
        initBitmap();
    }

    private int background() {
        return mWidth > mHeight ? R.drawable.snow_landscapebg : R.drawable.snow_portraitbg;
    }

    @Override
    public void draw(Canvas canvas, float xOffset) {
        if (null == mBackground) {
            initBG(background(), mWidth, mHeight, false);
        }

        canvas.drawColor(0xFF000000);

        try {
            drawCanvas(canvas, mBackground, -xOffset*mDiffx, 0.0f, 1.0f,
                       0.0f);
        } catch (Exception e) {
            Log.e(TAG, "Draw background error");
        }

        for (AbLiveObject liveobj : mLiveObjectList) {
            liveobj.updataParameters();
            canvas.save();
            liveobj.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent evt) {
    }
}
