/*
 * A bubble that sways sideways within a band around its starting x while it rises. Its alpha ramps
 * up and down between 0 and 255. Only leaving the top resets it, with a new x, scale, direction
 * and starting alpha.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

/**
 * A bubble that sways from side to side as it rises and glimmers, then starts again from the
 * bottom once it has left the top of the screen.
 */
public class LiveObjectBuble02 extends AbLiveObject {
    private Paint mPaint;
    private Bitmap mBuble;
    private Random mRandom;

    private float mTranslationX;
    private float mTranslationY;

    /**
     * Each reset picks a scale from 0.1 up to 0.3.
     */
    private final float mScaleMin = 0.1f;
    private final float mScaleMax = 0.3f;
    private float mScale = 0.2f;
    private int mAlpha;
    private int mAlphaStep = 5;

    /**
     * Sideways and upward speeds are scale * 6 and scale * 12. At scale 0.2 that is 1.2 and 2.4 px
     * per frame.
     */
    private float mAmpXThreshold = 6;
    private float mAmplitydeX;
    private float mAmpYThreshold = 12;
    private float mAmplitydeY;
    /**
     * Each reset replaces this with a tenth of the width.
     */
    private float mAmpXBounds = 100;
    private float mAmpXLeftThreshold;
    private float mAmpXRightThreshold;
    private boolean mDirecttionRight;

    public LiveObjectBuble02(int windowWidth, int windowHeight, Bitmap buble) {
        super(windowWidth, windowHeight, buble);
        mBuble = buble;
        mPaint = new Paint();
        mRandom = new Random();

        resetParameter();
        // Spreads the first bubbles over the height, as LiveObjectBuble01 does. Later resets start
        // them at the bottom.
        mTranslationY = mRandom.nextFloat() * mHeight;
    }

    private void resetParameter() {
        mTranslationX = mRandom.nextFloat() * mWidth;

        // Integer division happens before the float conversion. A width of 325 gives 32, so a
        // bubble starting at x 100 sways between 68 and 132.
        mAmpXBounds = mWidth / 10;
        // The bubble turns only after it has passed a threshold, so it can go past the band by up
        // to one sideways step.
        mAmpXLeftThreshold = mTranslationX - mAmpXBounds;
        mAmpXRightThreshold = mTranslationX + mAmpXBounds;
        mTranslationY = mHeight;

        // nextFloat is below 1, so the cast gives a starting alpha from 0 to 254.
        mAlpha = (int)(255 * mRandom.nextFloat());

        mScale = (mScaleMax - mScaleMin) * mRandom.nextFloat()
                + mScaleMin;

        mDirecttionRight = mRandom.nextBoolean();

        mAmplitydeX = mScale * mAmpXThreshold;
        mAmplitydeY = mScale * mAmpYThreshold;
    }

    @Override
    public void updataParameters() {
        if (mDirecttionRight) {
            mTranslationX += mAmplitydeX;
            if (mTranslationX > mAmpXRightThreshold) {
                mDirecttionRight = false;
            }
        } else {
            mTranslationX -= mAmplitydeX;
            if (mTranslationX < mAmpXLeftThreshold) {
                mDirecttionRight = true;
            }
        }

        mTranslationY -= mAmplitydeY;
        // A reset keeps the current sign of mAlphaStep, so the fade carries on in whichever
        // direction it had.
        if (mTranslationY < -mBuble.getHeight() * mScale) {
            resetParameter();
        }

        // When alpha passes a bound, the step flips and is applied back. For example, 253 + 5 =
        // 258 turns the step to -5 and gives 253 again, so alpha stays within 0 to 255.
        mAlpha += mAlphaStep;
        if (mAlpha > 255 || mAlpha < 0) {
            mAlphaStep *= -1;
            mAlpha += mAlphaStep;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix matrix = new Matrix();

        mPaint.setAlpha(mAlpha);

        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mTranslationX, mTranslationY);
        canvas.drawBitmap(mBuble, matrix, mPaint);
    }
}
