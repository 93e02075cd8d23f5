/*
 * Animates one large, flickering rain streak bitmap. resetParameter gives it a random column,
 * start height and scale. updataParameters drops it at a steady speed tied to its scale and picks
 * a new opacity every frame. draw paints it from the canvas origin moved to its position, so the
 * owner must save and restore the canvas around draw.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

public class LiveObjectRainy03 extends AbLiveObject {
    private Paint mPaint;
    private Bitmap mRainy;
    private Random mRandom;

    private float mTranslationX;
    private float mTranslationY;

    private final float mScaleMin = 0.8f;
    private final float mScaleMax = 1.5f;
    private float mScale = 0.5f;
    private int mAlpha;

    private float mAmpXThreshold = 10;
    private float mAmplitydeX;
    private float mAmpYThreshold = 20;
    private float mAmplitydeY;
    private float mAmpYBounds = 100;
    private float mAmpYUpThreshold;
    private float mAmpYDownThreshold;
    private boolean mDirecttionUp;

    public LiveObjectRainy03(int windowWidth, int windowHeight, Bitmap rainy) {
        super(windowWidth, windowHeight, rainy);
        mRainy = rainy;
        mPaint = new Paint();
        mRandom = new Random();

        resetParameter();
    }

    private void resetParameter() {
        mTranslationX = mRandom.nextFloat() * mWidth;

        // The start Y lies between a quarter of the height above the top and the bottom edge, for
        // example -200 to 800 for an 800-pixel height.
        mAmpYBounds = mHeight / 2;
        mAmpYUpThreshold = mHeight / 4 - mAmpYBounds;
        mAmpYDownThreshold = mHeight / 2 + mAmpYBounds;
        mTranslationY = mAmpYUpThreshold
                + (mAmpYDownThreshold - mAmpYUpThreshold) * mRandom.nextFloat();

        // Opacity stays faint, between 0 and 79 out of 255.
        mAlpha = (int)(80 * mRandom.nextFloat());

        mScale = (mScaleMax - mScaleMin) * mRandom.nextFloat()
                + mScaleMin;

        mAmplitydeX = mScale * mAmpXThreshold;
        // Fall speed grows with size: scale 1.2 gives 1.2 * 20 = 24 pixels per frame, so bigger
        // streaks fall faster.
        mAmplitydeY = mScale * mAmpYThreshold;
    }
    
    @Override
    public void updataParameters() {
        mTranslationY += mAmplitydeY;
        mAlpha = (int)(80 * mRandom.nextFloat());

        if (mTranslationY > mAmpYDownThreshold) {
            resetParameter();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix matrix = new Matrix();

        mPaint.setAlpha(mAlpha);

        // Scaling is about the bitmap's top-left corner, so larger streaks extend right and down
        // from the position.
        matrix.postScale(mScale, mScale);
        canvas.translate(mTranslationX, mTranslationY);
        canvas.drawBitmap(mRainy, matrix, mPaint);
    }
}
