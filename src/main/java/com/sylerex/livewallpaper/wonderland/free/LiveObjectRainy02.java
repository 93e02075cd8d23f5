/*
 * Animates one small raindrop bitmap. resetParameter places it at a random spot with a random size
 * and full opacity. updataParameters moves it down while it randomly fades and shrinks. draw
 * paints it in that state. Each frame the owner calls updataParameters before draw, because
 * updataParameters also sets the centering offsets that draw uses. draw moves the canvas origin,
 * so the caller must save and restore the canvas around it.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

public class LiveObjectRainy02 extends AbLiveObject {
    private Paint mPaint;
    private Bitmap mRainy;
    private Random mRandom;

    private float mTranslationX;
    private float mTranslationY;

    private final float mScaleMin = 0.1f;
    private final float mScaleMax = 0.15f;
    private float mScale = 0.1f;
    private float mScaleStep = 0.1f * mScale;
    private int mAlpha;
    private int mAlphaStep = 5;

    private float mAmpXThreshold = 10;
    private float mAmplitydeX;
    private float mAmpYThreshold = 2;
    private float mAmplitydeY;
    private float mAmpYBounds = 100;
    private float mAmpYUpThreshold;
    private float mAmpYDownThreshold;
    private boolean mDirecttionUp;
    private float mDifX;
    private float mDifY;

    public LiveObjectRainy02(int windowWidth, int windowHeight, Bitmap rainy) {
        super(windowWidth, windowHeight, rainy);
        mRainy = rainy;
        mPaint = new Paint();
        mRandom = new Random();

        resetParameter();
    }

    /**
     * The start Y lies between a quarter of the height above the top and the bottom edge. With
     * mHeight 800, the bounds are 400, the upper limit is 200 - 400 = -200 and the lower limit is
     * 400 + 400 = 800, so Y falls in [-200, 800).
     */
    private void resetParameter() {
        mTranslationX = mRandom.nextFloat() * mWidth;

        mAmpYBounds = mHeight / 2;
        mAmpYUpThreshold = mHeight / 4 - mAmpYBounds;
        mAmpYDownThreshold = mHeight / 2 + mAmpYBounds;
        mTranslationY = mAmpYUpThreshold
                + (mAmpYDownThreshold - mAmpYUpThreshold) * mRandom.nextFloat();

        mAlpha = 255;

        mScale = (mScaleMax - mScaleMin) * mRandom.nextFloat()
                + mScaleMin;
        // The shrink step is 10% of the chosen scale, so a drop loses at most a tenth of its
        // starting size per frame.
        mScaleStep = 0.1f * mScale;

        mAmplitydeX = mScale * mAmpXThreshold;
        mAmplitydeY = mAmpYThreshold;
    }
    
    @Override
    public void updataParameters() {
        mTranslationY += mAmplitydeY * mRandom.nextFloat();
        // The compound assignment truncates back to int, so a frame removes up to 5 alpha units;
        // for example, 255 - 2.7 leaves 252.
        mAlpha -= mAlphaStep * mRandom.nextFloat();
        mScale -= mScaleStep * mRandom.nextFloat();

        // A drop respawns once it passes the lower limit, becomes fully transparent or shrinks to
        // zero scale.
        if (mTranslationY > mAmpYDownThreshold
                || mAlpha <= 0
                || mScale <= 0) {
            resetParameter();
        }
        // These offsets centre the scaled bitmap inside the original bitmap's footprint. At scale
        // 0.1 on a 100-pixel-wide bitmap, mDifX is (100 - 10) / 2 = 45.
        mDifX = (mRainy.getWidth() - mRainy.getWidth() * mScale) / 2;
        mDifY = (mRainy.getHeight() - mRainy.getHeight() * mScale) / 2;
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix matrix = new Matrix();

        mPaint.setAlpha(mAlpha);

        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mDifX, mDifY);
        canvas.translate(mTranslationX, mTranslationY);
        canvas.drawBitmap(mRainy, matrix, mPaint);
    }
}
