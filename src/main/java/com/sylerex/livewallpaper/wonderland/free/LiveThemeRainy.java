/*
 * Rain theme with its own portrait and landscape backgrounds and 30 objects. Ten LiveObjectRainy02
 * objects share one drop bitmap fitted by halfScreenBitmap. Twenty LiveObjectRainy03 objects share
 * one streak bitmap at its decoded size.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sylerex.livewallpaper.util.AbLiveObjectTheme;

public class LiveThemeRainy extends AbLiveObjectTheme {

    private static final int RAINY02_AMOUNT = 10;
    private static final int RAINY03_AMOUNT = 20;

    public LiveThemeRainy(Context context) {
        super(context, R.drawable.rainy_portraitbg, R.drawable.rainy_landscapebg);
    }

    @Override
    protected void initObjects() {
        // drops on the glass are fitted like the bubbles; the streaks keep their own size
        Bitmap drop = halfScreenBitmap(R.drawable.rainy02);
        // All ten objects hold the same bitmap, so destroying any one of them recycles it for the
        // rest.
        for (int i = 0; i < RAINY02_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectRainy02(mWidth, mHeight, drop));
        }

        // Decoded without a matrix, so the size follows the resource and the density, not the
        // screen.
        Bitmap streak = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.rainy03);
        for (int i = 0; i < RAINY03_AMOUNT; i++) {
            mLiveObjectList.add(new LiveObjectRainy03(mWidth, mHeight, streak));
        }
    }
}
