/*
 * Checks the frame-by-frame motion of the two bubble and two snow objects on a 100 x 100 screen.
 * Each object is stepped 1000 times through next(). Each step draws onto a Position canvas, which
 * records only the vertical place where the bitmap would land. A jump in y against the direction
 * of travel counts as a restart, and the test then checks where the object was before the jump and
 * where it lands.
 */
package com.sylerex.livewallpaper.wonderland.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveObjectTest {

    /**
     * The screen's width and height in pixels, passed to every object, so a restart at the bottom
     * lands at exactly y 100.
     */
    private static final int SIZE = 100;

    /** Where the object's bitmap lands on the screen: the canvas's and the matrix's shift. */
    private static class Position extends Canvas {
        /**
         * The last dy given to translate. It stays 0 for an object that draws only through its
         * matrix.
         */
        float translateY;
        float y;

        @Override
        public void translate(float dx, float dy) {
            translateY = dy;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            float[] values = new float[9];
            matrix.getValues(values);
            // MTRANS_Y is the matrix's vertical shift. For the bubbles this is mTranslationY,
            // because the scale is applied before the translation.
            y = translateY + values[Matrix.MTRANS_Y];
        }
    }

    /**
     * Steps one frame in the order a theme uses, updataParameters then draw, so the returned y is
     * the position after that frame's move.
     */
    private static float next(AbLiveObject object) {
        Position canvas = new Position();
        object.updataParameters();
        object.draw(canvas);
        return canvas.y;
    }

    /**
     * Bubbles rise and start again at the bottom once they are above the top; snow falls and
     * starts again above the top once it is below the bottom.
     */
    @Test
    public void objectsStartAgainOnceTheyLeaveTheScreen() {
        // The bitmap is 64 x 64, so a bubble at scale s must pass y -64 * s before it restarts.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        AbLiveObject[] rising = { new LiveObjectBuble01(SIZE, SIZE, bitmap), new LiveObjectBuble02(SIZE, SIZE, bitmap) };
        AbLiveObject[] falling = { new LiveObjectSnow01(SIZE, SIZE, bitmap), new LiveObjectSnow02(SIZE, SIZE, bitmap) };

        for (AbLiveObject object : rising) {
            int restarts = 0;
            float y = next(object);
            for (int i = 0; i < 1000; i++) {
                float before = y;
                y = next(object);
                // A rising object's y only grows on a restart. For LiveObjectBuble01 this happens
                // when y drops below -64 * scale or alpha reaches 0. It then resets to mHeight,
                // and that is what draw shows, so the check is exact with delta 0.
                if (y > before) {
                    assertTrue(object + " restarted at " + before, before < 0);
                    assertEquals(SIZE, y, 0f);
                    restarts++;
                }
            }
            // With 1000 frames and speeds of at least 0.1 * 12 = 1.2 px per frame, each rising
            // object must restart at least once.
            assertTrue(restarts > 0);
        }
        for (AbLiveObject object : falling) {
            int restarts = 0;
            float y = next(object);
            for (int i = 0; i < 1000; i++) {
                float before = y;
                y = next(object);
                // A falling object counts as restarted when y drops. It must have been within 10
                // px of the bottom or below it, and it must come back above the top, at a negative
                // y.
                if (y < before) {
                    assertTrue(object + " restarted at " + before, before > SIZE - 10);
                    assertTrue(y < 0);
                    restarts++;
                }
            }
            assertTrue(restarts > 0);
        }
    }
}
