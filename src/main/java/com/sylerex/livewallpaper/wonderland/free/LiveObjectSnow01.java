/*
 * Animates one snowflake bitmap that sways sideways while it falls and slowly pulses in opacity.
 * resetParameter picks a random position, size and opacity and fixes a sway band around the start
 * X. updataParameters moves the flake each frame, reverses the sway at the band edges and respawns
 * it above the top once it leaves the bottom. draw scales the bitmap from the moved canvas origin,
 * so callers must save and restore the canvas around it.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

public class LiveObjectSnow01 extends AbLiveObject {
    private Paint mPaint;
    private Bitmap mSnow;
    private Random mRandom;

    private float mTranslationX;
    private float mTranslationY;

    private final float mScaleMin = 0.075f;
    private final float mScaleMax = 0.15f;
    private float mScale = 0.1f;
    private int mAlpha;
    private int mAlphaStep = 10;

    private float mAmpXThreshold = 3;
    private float mAmplitydeX;
    private float mAmpYThreshold = 20;
    private float mAmplitydeY;
    private float mAmpXBounds = 100;
    private float mAmpXLeftThreshold;
    private float mAmpXRightThreshold;
    private boolean mDirecttionRight;
    private float mDifX;
    private float mDifY;

    public LiveObjectSnow01(int windowWidth, int windowHeight, Bitmap snow) {
        super(windowWidth, windowHeight, snow);
        mSnow = snow;
        mPaint = new Paint();
        mRandom = new Random();

        resetParameter();
    }

    private void resetParameter() {
        mTranslationX = mRandom.nextFloat() * mWidth;

        // The sway band is width/12 on each side of the spawn X. On a 720-pixel screen that is 60
        // pixels, so the flake swings between X - 60 and X + 60.
        mAmpXBounds = mWidth / 12;
        mAmpXLeftThreshold = mTranslationX - mAmpXBounds;
        mAmpXRightThreshold = mTranslationX + mAmpXBounds;
        mTranslationY = mRandom.nextFloat() * mHeight;

        mAlpha = (int)(255 * mRandom.nextFloat());

        mScale = (mScaleMax - mScaleMin) * mRandom.nextFloat()
                + mScaleMin;

        // This is a coin flip: a negative value turns rightward motion on, otherwise the flake
        // keeps its previous direction.
        if ((mRandom.nextFloat() * 2 - 1) < 0) {
            mDirecttionRight = true;
        }

        // Both speeds scale with size; for example, scale 0.1 moves 0.3 pixels sideways and 2
        // pixels down per frame.
        mAmplitydeX = mScale * mAmpXThreshold;
        mAmplitydeY = mScale * mAmpYThreshold;
        mDifX = (mSnow.getWidth() - mSnow.getWidth() * mScale) / 2;
        mDifY = (mSnow.getHeight() - mSnow.getHeight() * mScale) / 2;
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
        
        mTranslationY += mAmplitydeY;
        if (mTranslationY > mHeight) {
            resetParameter();
            // Replaces the random Y from resetParameter, so the respawned flake enters from just
            // above the top edge.
            mTranslationY = -mSnow.getHeight();
        }

        mAlpha += mAlphaStep;
        // When alpha leaves 0..255, the step reverses and is applied once so alpha returns inside
        // the range: 250 + 10 = 260 becomes 250 with a step of -10.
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
        canvas.translate(mTranslationX, mTranslationY);
        canvas.drawBitmap(mSnow, matrix, mPaint);
    }
}
