package com.sylerex.livewallpaper.wonderland.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class LiveThemeRainy extends AbLiveTheme {
    private static final String TAG = "LiveThemeRainy";

    private static final int RAINY02_AMOUNT = 10;
    private static final int RAINY03_AMOUNT = 20;

    private List<AbLiveObject> mLiveObjectList = new ArrayList<AbLiveObject>();

    public LiveThemeRainy(Context context) {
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

        // drops on the glass, fitted like the bubbles; the streaks keep their own size
        Bitmap drop = halfScreenBitmap(R.drawable.rainy02);
        for (int i = 0; i < RAINY02_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectRainy02(mWidth, mHeight, drop));
        }

        Bitmap streak = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.rainy03);
        for (int i = 0; i < RAINY03_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectRainy03(mWidth, mHeight, streak));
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
        return mWidth > mHeight ? R.drawable.rainy_landscapebg : R.drawable.rainy_portraitbg;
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
