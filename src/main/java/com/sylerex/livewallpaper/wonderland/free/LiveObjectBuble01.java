/*
 * A bubble that rises at a speed set by its random scale. Its alpha drops by a random amount each
 * frame. It starts again at the bottom, with a new x, scale and full alpha, once it is wholly
 * above the top or has faded to 0.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

/**
 * A bubble that rises straight up and fades out, then starts again from the bottom.
 */
public class LiveObjectBuble01 extends AbLiveObject {
    private Paint mPaint;
    private Bitmap mBuble;
    private Random mRandom;

    private float mTranslationX;
    private float mTranslationY;

    /**
     * Each reset picks a scale from 0.2 up to 0.5.
     */
    private final float mScaleMin = 0.2f;
    private final float mScaleMax = 0.5f;
    private float mScale = 0.2f;
    private int mAlpha;
    private int mAlphaStep = 2;

    /**
     * Pixels risen per frame at scale 1. The speed is scale * 8, so it runs from 1.6 to just under
     * 4 px per frame.
     */
    private float mAmpYThreshold = 8;
    private float mAmplitydeY;

    public LiveObjectBuble01(int windowWidth, int windowHeight, Bitmap buble) {
        super(windowWidth, windowHeight, buble);
        mBuble = buble;
        mPaint = new Paint();
        mRandom = new Random();

        resetParameter();
        // The first reset puts the bubble at the bottom, and this spreads the first bubbles over
        // the whole height instead.
        mTranslationY = mRandom.nextFloat() * mHeight;
    }

    private void resetParameter() {
        mTranslationX = mRandom.nextFloat() * mWidth;
        mTranslationY = mHeight;

        mAlpha = 255;

        mScale = (mScaleMax - mScaleMin) * mRandom.nextFloat()
                + mScaleMin;

        mAmplitydeY = mScale * mAmpYThreshold;
    }

    @Override
    public void updataParameters() {
        mTranslationY -= mAmplitydeY;
        // The compound assignment truncates the float result to int. For example, 255 - 2 * 0.7 =
        // 253.6 stores 253, so each frame takes away from 0 to 2.
        mAlpha -= mAlphaStep * mRandom.nextFloat();

        // The bitmap's drawn height is getHeight() * mScale, so this is the point where its bottom
        // edge has passed the top.
        if (mTranslationY < -mBuble.getHeight() * mScale
                || mAlpha <= 0) {
            resetParameter();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix matrix = new Matrix();

        mPaint.setAlpha(mAlpha);

        // Scaling before translating keeps the scaled bitmap's top left corner at mTranslationX,
        // mTranslationY.
        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mTranslationX, mTranslationY);
        canvas.drawBitmap(mBuble, matrix, mPaint);
    }
}
