/*
 * Runs a live wallpaper whose engine draws the active theme onto the wallpaper surface about every
 * 40 ms while it is visible. One AbLiveTheme, held by the outer service, is shared with the
 * engine. An int "theme_id" in the "settings" preferences picks which theme class is built, and
 * touch, offset and orientation events are passed on to that theme. Drawing runs on the service's
 * Handler: drawFrame reposts itself through mDrawRunable while visible, and hiding or destroying
 * the surface removes the pending post. The engine's onCreate builds mTheme, so it must run before
 * any draw, offset or touch event reaches the theme.
 */
package com.sylerex.livewallpaper.wonderland.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.sylerex.livewallpaper.util.AbLiveTheme;

public class WonderLandWallpaperService extends WallpaperService {

	private static final String TAG = "WonderLandWallpaperService";

	/**
	 * Created with no looper argument, so it binds to the thread that constructs the service, and
	 * every reposted frame runs on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Owned by the service rather than the engine, so it outlives any one engine and is destroyed
	 * only in onDestroy or when the theme id changes.
	 */
	private AbLiveTheme mTheme;

	private int mWidth;
	private int mHeight;
	private int mDiffx = 0;
	private Context mContext;

	private ThemeEngine mPaperEngine;

	public final static String SHARED_PREFS_NAME = "settings";

	@Override
	public void onCreate() {
		// Captured here so that engines built later in onCreateEngine can use it.
		mContext = getApplicationContext();
		initDisplaySize();
		super.onCreate();
	}

	/**
	 * get display's width and height
	 */
	private void initDisplaySize() {
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}

	/**
	 * handle config changed event
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The theme gets true for landscape and also for any other non-portrait value.
		mTheme.onConfigurationChanged(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTheme != null) {
			mTheme.destory();
			mTheme = null;
		}
		if (mPaperEngine != null) {
			mPaperEngine = null;
		}
	}

	@Override
	public Engine onCreateEngine() {
		// The previous engine is only dropped from this field, not destroyed; the system still
		// drives its lifecycle.
		if (mPaperEngine != null) {
			mPaperEngine = null;
		}
		mPaperEngine = new ThemeEngine(mContext);
		return mPaperEngine;
	}

	class ThemeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener{

		/**
		 * Starts at 0, which is also the default id. A stored id of 0 therefore skips the rebuild
		 * in onSharedPreferenceChanged and keeps the theme made in onCreate.
		 */
		private int mCurrentTheme = 0;

		private int mScreenWidth;
		private int mScreenHeight;
		private float mOffset = 0;
		private boolean mIsVisible;
		/**
		 * When true, onCreate decodes the logo and drawFrame centres it over every frame.
		 */
		private boolean mIsDemoVersion = false;

		private final Runnable mDrawRunable;

		private SharedPreferences mPrefs;

		private Paint mTxtPaint;
		private Paint mPaint;
		private Bitmap bitmapLogo = null;
		private Context mContext;

		ThemeEngine(Context context) {
			mContext = context;

			setTouchEventsEnabled(true);

			// This one instance is the token for both postDelayed and removeCallbacks, so only
			// this engine's pending frame is cancelled.
			mDrawRunable = new Runnable() {
				public void run() {
					drawFrame();
				}
			};
		}

		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			DisplayMetrics dm = new DisplayMetrics();

			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			d.getMetrics(dm);
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;

			mTxtPaint = new Paint();
			mTxtPaint.setColor(Color.rgb(232, 64, 54));
			mTxtPaint.setTextSize(40);

			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(true);

			// Builds the default theme only when the service has none, so a later engine reuses
			// the theme that already exists.
			if (mTheme == null) {
				mTheme = new LiveThemePartly(mContext);
			}
			mPrefs = WonderLandWallpaperService.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// A null key applies the stored id at start-up. For example, a stored 2 differs from
			// mCurrentTheme 0, so the default theme is destroyed and LiveThemeSnow is built.
			onSharedPreferenceChanged(mPrefs, null);

			// The logo is decoded once, here, and drawFrame expects it to be non-null whenever the
			// flag is set.
			if (mIsDemoVersion) {
				bitmapLogo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.about_logo);
			}
		}

		public void onDestroy() {
			super.onDestroy();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			// Drops the pending frame so the handler stops drawing once this engine is gone.
			mHandler.removeCallbacks(mDrawRunable);
		}

		public void onVisibilityChanged(boolean visible) {
			mIsVisible = visible;
			if (visible) {
				// Draws at once; because mIsVisible is already true, drawFrame starts the 40 ms
				// loop again.
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawRunable);
			}
		}

		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing the flag stops a drawFrame that is already running from posting another
			// frame.
			mIsVisible = false;
			mHandler.removeCallbacks(mDrawRunable);
		}

		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Draws before mOffset is updated, so this frame still uses the old offset and the
			// next scheduled frame uses the new one.
			drawFrame();
			mOffset = xOffset;
			mTheme.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			mTheme.onTouchEvent(event);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			try {
				// getInt throws ClassCastException if the stored value is not an int; the catch
				// below then logs it and keeps the current theme unchanged.
				int theme = prefs.getInt("theme_id", 0);
				Log.d(TAG, "mCurrentTheme int = " + theme);
				// Rebuilds only on a real change. An id outside 0 to 2 destroys the current theme
				// and leaves mTheme null, so the next drawFrame lands in its catch, draws the
				// error text and stops the loop.
				if (mCurrentTheme != theme) {
					mCurrentTheme = theme;
					if (mTheme != null) {
						mTheme.destory();
						mTheme = null;
					}

					switch (mCurrentTheme) {
					case 0: {
						mTheme = new LiveThemePartly(mContext);
						break;
					}
					case 1: {
						mTheme = new LiveThemeRainy(mContext);
						break;
					}
					case 2: {
						mTheme = new LiveThemeSnow(mContext);
						break;
					}
					default: {
						break;
					}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		void drawFrame() {
			Canvas c = null;
			SurfaceHolder holder = getSurfaceHolder();
			try {
				// May return null when the surface is not ready; nothing is drawn then, but the
				// reschedule below still runs.
				c = holder.lockCanvas();
				if (c != null) {
					try {
						mTheme.draw(c, mOffset);
						if (mIsDemoVersion) {
							Paint p = new Paint();
							// Centres the logo on the screen. For a 480x800 screen and a 200x100
							// logo it is drawn at (140, 350).
							c.drawBitmap(bitmapLogo, (mScreenWidth - bitmapLogo.getWidth()) / 2, (mScreenHeight - bitmapLogo.getHeight()) / 2, p);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Draws the text in the red 40 px paint at x 0 and y mHeight / 2. Clearing
						// mIsVisible ends the loop until the wallpaper becomes visible again.
						c.drawText("Draw Bitmap Error", 0, mHeight / 2, mTxtPaint);
						mIsVisible = false;
					}
				}
			} finally {
				// Runs in finally, so a canvas that was locked is always posted, even when drawing
				// throws.
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

			// Removing first keeps at most one frame pending, even though events also call
			// drawFrame directly.
			mHandler.removeCallbacks(mDrawRunable);
			if (mIsVisible) {
				// A 40 ms delay limits redrawing to about 25 frames per second.
				mHandler.postDelayed(mDrawRunable, 40);
			}
		}
	}
}
