/*
 * Fills the whole canvas with black on every draw and does nothing on configuration changes or
 * touch input.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.sylerex.livewallpaper.util.AbLiveTheme;

public class LiveThemeBlank extends AbLiveTheme {
    private static final String TAG = "LiveThemeBlank";

    public LiveThemeBlank(Context context) {
        super(context);
    }

    @Override
    public void destory() {
        // Only the base class cleanup runs, because this theme creates no objects of its own.
        super.destory();
    }

    @Override
    public void onConfigurationChanged(boolean isLand) {
    }

    private void initBitmap() {
    }

    @Override
    public void draw(Canvas canvas, float xOffset) {
        canvas.drawColor(Color.BLACK);
    }

    @Override
    public void onTouchEvent(MotionEvent evt) {
    }
}
