/*
 * Checks initBG's scaling on a 64 x 48 background. Without fitScreen the larger of the width and
 * height factors is used, so the background covers the screen, and mDiffx keeps the width left
 * over for scrolling. With fitScreen the bitmap takes the screen's exact size.
 */
package com.sylerex.livewallpaper.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.sylerex.livewallpaper.wonderland.free.LiveThemeBlank;
import com.sylerex.livewallpaper.wonderland.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbLiveThemeTest {

    /** partly_portraitbg is 64 x 48. */
    @Test
    public void backgroundCoversTheScreenAndScrollsByWhatIsLeftOver() {
        AbLiveTheme theme = new LiveThemeBlank(RuntimeEnvironment.getApplication());

        // kx = 320 / 64 = 5 and ky = 480 / 48 = 10. The larger, 10, gives 640 x 480, which is 320
        // px wider than the screen.
        theme.initBG(R.drawable.partly_portraitbg, 320, 480, false);
        assertSize(640, 480, theme.mBackground);
        assertEquals(320, theme.mDiffx);

        // kx = 640 / 64 = 10 and ky = 240 / 48 = 5. Scaling by 10 again gives 640 x 480, so the
        // width fits exactly and mDiffx is 0.
        theme.initBG(R.drawable.partly_portraitbg, 640, 240, false);
        assertSize(640, 480, theme.mBackground);
        assertEquals(0, theme.mDiffx);

        // Each axis gets its own factor, 5 and 10, so the bitmap matches the screen and nothing
        // scrolls.
        theme.initBG(R.drawable.partly_portraitbg, 320, 480, true);
        assertSize(320, 480, theme.mBackground);
        assertEquals(0, theme.mDiffx);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
