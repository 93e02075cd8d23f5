/*
 * Snow theme with its own backgrounds and 30 objects. Twenty LiveObjectSnow01 objects share one
 * fitted snow01 bitmap, and ten LiveObjectSnow02 objects share one fitted snow02 bitmap.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.content.Context;
import android.graphics.Bitmap;

import com.sylerex.livewallpaper.util.AbLiveObjectTheme;

public class LiveThemeSnow extends AbLiveObjectTheme {

    private static final int SNOW01_AMOUNT = 20;
    private static final int SNOW02_AMOUNT = 10;

    public LiveThemeSnow(Context context) {
        super(context, R.drawable.snow_portraitbg, R.drawable.snow_landscapebg);
    }

    @Override
    protected void initObjects() {
        // both flakes are fitted like the bubbles and drawn at a fraction of that size
        Bitmap flake = halfScreenBitmap(R.drawable.snow01);
        for (int i = 0; i < SNOW01_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectSnow01(mWidth, mHeight, flake));
        }

        // Reusing the variable leaves the first bitmap held only by the twenty LiveObjectSnow01
        // objects.
        flake = halfScreenBitmap(R.drawable.snow02);
        for (int i = 0; i < SNOW02_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectSnow02(mWidth, mHeight, flake));
        }
    }
}
