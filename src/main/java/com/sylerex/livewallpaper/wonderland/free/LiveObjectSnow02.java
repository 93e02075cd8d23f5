/*
 * Animates one snowflake bitmap that sways sideways, falls, pulses in opacity and spins one degree
 * per frame. resetParameter chooses the position, size, opacity, sway band and spin direction.
 * updataParameters advances the position, sway, fade and angle, and respawns the flake above the
 * top after it leaves the bottom. draw builds a matrix that spins the bitmap about its middle
 * before scaling it. draw translates the canvas, so the caller must save and restore it.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

public class LiveObjectSnow02 extends AbLiveObject {
    private Paint mPaint;
    private Bitmap mSnow;
    private Random mRandom;

    private float mTranslationX;
    private float mTranslationY;

    private final float mScaleMin = 0.1f;
    private final float mScaleMax = 0.3f;
    private float mScale = 0.2f;
    private int mAlpha;
    private int mAlphaStep = 10;

    private float mAmpXThreshold = 4;
    private float mAmplitydeX;
    private float mAmpYThreshold = 18;
    private float mAmplitydeY;
    private float mAmpXBounds = 100;
    private float mAmpXLeftThreshold;
    private float mAmpXRightThreshold;
    private boolean mDirecttionRight;
    private float mDifX;
    private float mDifY;

    private int mAngle = 0;
    private int mAngleStep = 1;
    private DecelerateInterpolator mDecelerateInterpolator;

    public LiveObjectSnow02(int windowWidth, int windowHeight, Bitmap snow) {
        super(windowWidth, windowHeight, snow);
        mSnow = snow;
        mPaint = new Paint();
        mRandom = new Random();
        mDecelerateInterpolator = new DecelerateInterpolator();

        resetParameter();
    }

    private void resetParameter() {
        mTranslationX = mRandom.nextFloat() * mWidth;

        // The sway band is width/12 on each side of the spawn X, for example 60 pixels on a
        // 720-pixel screen.
        mAmpXBounds = mWidth / 12;
        mAmpXLeftThreshold = mTranslationX - mAmpXBounds;
        mAmpXRightThreshold = mTranslationX + mAmpXBounds;
        mTranslationY = mRandom.nextFloat() * mHeight;

        mAlpha = (int)(255 * mRandom.nextFloat());

        mScale = (mScaleMax - mScaleMin) * mRandom.nextFloat()
                + mScaleMin;

        mAmplitydeX = mScale * mAmpXThreshold;
        mAmplitydeY = mScale * mAmpYThreshold;
        // Each respawn restarts the spin at 0 degrees.
        mAngle = 0;
        // When the coin flip is negative, the spin reverses relative to its previous sign and
        // rightward sway is set; otherwise both keep their last values.
        if ((mRandom.nextFloat() * 2 - 1) < 0) {
            mAngleStep = -mAngleStep;
            mDirecttionRight = true;
        }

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
            // Places the respawned flake just above the top edge instead of at the random Y.
            mTranslationY = -mSnow.getHeight();
        }

        mAlpha += mAlphaStep;
        // Alpha fades down only to about 50 before it rises again, and it reverses at 255.
        // Checking for a negative step stops a rising alpha that started below 50 from being
        // turned back.
        if (mAlpha > 255 || (mAlpha < 50 && mAlphaStep < 0)) {
            mAlphaStep = -mAlphaStep;
            mAlpha += mAlphaStep;
        }

        mAngle += mAngleStep;
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix matrix = new Matrix();

        mPaint.setAlpha(mAlpha);

        // The matrix rotates about the bitmap's middle, then scales about the origin, then shifts
        // by mDifX/mDifY. The middle lands at w*s/2 + (w - w*s)/2 = w/2, so the smaller flake
        // spins in the centre of the original bitmap's footprint.
        matrix.postRotate(mAngle, mSnow.getWidth() / 2,
                mSnow.getHeight() / 2);
        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mDifX, mDifY);
        canvas.translate(mTranslationX, mTranslationY);
        canvas.drawBitmap(mSnow, matrix, mPaint);
    }
}
