/*
 * Drives the wallpaper service and one engine through the lifecycle calls the system makes, then
 * advances the main looper clock and reads the shadow canvas to check what each frame drew.
 * start() builds the state every test shares: a lockable 320 x 470 surface, a visible engine and
 * the service's shared preferences. Its own frame() call takes the first frame, so each test sees
 * only later drawing. Tests change preferences, offsets, visibility or configuration, then compare
 * counts of drawn resources from count() or the theme object read by theme().
 */
package com.sylerex.livewallpaper.wonderland.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.sylerex.livewallpaper.util.AbLiveTheme;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the service and its engine as the system does, on Robolectric's default 320 x 470 screen,
 * and reads what each frame drew.
 */
@RunWith(RobolectricTestRunner.class)
public class WonderLandWallpaperServiceTest {

    private WonderLandWallpaperService mService;
    private WallpaperService.Engine mEngine;
    private SurfaceHolder mHolder;
    private SharedPreferences mPrefs;

    @Before
    public void start() {
        mService = Robolectric.buildService(WonderLandWallpaperService.class).create().get();
        mEngine = mService.onCreateEngine();
        mHolder = mEngine.getSurfaceHolder();
        // Gives the holder's surface a SurfaceTexture-backed buffer so that drawn() can lock it
        // and read the canvas.
        mHolder.getSurface().transferFrom(new Surface(new SurfaceTexture(0)));
        // Set by reflection because no call the test makes sets it; it is in place before the
        // lifecycle calls that follow.
        ReflectionHelpers.setField(mEngine, "mDrawingAllowed", true);
        // Same order as the system: create, surface created, surface sized to the default screen,
        // then visible; the tests below show frames run only while the engine is visible.
        mEngine.onCreate(mHolder);
        mEngine.onSurfaceCreated(mHolder);
        mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBA_8888, 320, 470);
        mEngine.onVisibilityChanged(true);
        mPrefs = mService.getSharedPreferences(WonderLandWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Takes the first frame, so the tests start from an empty canvas history.
        frame();
    }

    /** Lets the next 40 ms frame run and returns what was drawn since the last look. */
    private String frame() {
        // Advancing the looper clock by 40 ms runs every callback due in that time, including a
        // frame the engine posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        return drawn();
    }

    private String drawn() {
        Canvas canvas = mHolder.getSurface().lockCanvas(null);
        ShadowCanvas drawn = Shadow.extract(canvas);
        StringBuilder description = new StringBuilder(drawn.getDescription());
        // The shadow description lists bitmap draws; drawn text is kept in a separate history, so
        // it is appended here.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
            description.append("text " + text.text + " at " + text.x + "," + text.y);
        }
        // Clearing the history makes the next read cover only later drawing; posting releases the
        // lock so the next lockCanvas can succeed.
        drawn.resetCanvasHistory();
        mHolder.getSurface().unlockCanvasAndPost(canvas);
        return description.toString();
    }

    private static int count(String drawn, String drawable) {
        // Limit -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
        // "drawable/x a drawable/x " splits into 3, giving 2. The trailing space stops a name from
        // also matching longer names that start with it.
        return drawn.split("drawable/" + drawable + " ", -1).length - 1;
    }

    private AbLiveTheme theme() {
        // Reads the service's private theme field; it is null after onDestroy.
        return ReflectionHelpers.getField(mService, "mTheme");
    }

    @Test
    public void startDrawsThePartlyThemeWithTwentyMovingBubbles() {
        String first = frame();
        String second = frame();
        for (String drawn : new String[] { first, second }) {
            // Each frame draws one background and ten of each bubble drawable.
            assertEquals(1, count(drawn, "partly_portraitbg"));
            assertEquals(10, count(drawn, "partly01"));
            assertEquals(10, count(drawn, "partly02"));
        }
        // The two descriptions differ because the bubbles move between frames.
        assertNotEquals(first, second);
    }

    @Test
    public void themeIdChoosesTheTheme() {
        // A committed change reaches the engine's preference listener at once, so the next frame
        // already draws the new theme: 0 is partly, 1 rainy, 2 snow.
        mPrefs.edit().putInt("theme_id", 1).commit();
        String drawn = frame();
        assertTrue(theme() instanceof LiveThemeRainy);
        assertEquals(1, count(drawn, "rainy_portraitbg"));
        assertEquals(10, count(drawn, "rainy02"));
        assertEquals(20, count(drawn, "rainy03"));

        mPrefs.edit().putInt("theme_id", 2).commit();
        drawn = frame();
        assertTrue(theme() instanceof LiveThemeSnow);
        assertEquals(1, count(drawn, "snow_portraitbg"));
        assertEquals(20, count(drawn, "snow01"));
        assertEquals(10, count(drawn, "snow02"));

        mPrefs.edit().putInt("theme_id", 0).commit();
        drawn = frame();
        assertTrue(theme() instanceof LiveThemePartly);
        assertEquals(1, count(drawn, "partly_portraitbg"));
    }

    @Test
    public void themeIdOutsideTheRangeDrawsTheErrorAndStopsFrames() {
        mPrefs.edit().putInt("theme_id", 3).commit();
        String drawn = frame();
        // 235 is half of the 470 height, with the text at the left edge; after the error no
        // further frame is scheduled, so the next frame draws nothing.
        assertEquals("text Draw Bitmap Error at 0.0,235.0", drawn.trim());
        assertEquals("", frame());
    }

    @Test
    public void themeIsKeptOnARepeatedOrNonIntValue() {
        mPrefs.edit().putInt("theme_id", 1).commit();
        AbLiveTheme rainy = theme();
        SharedPreferences.OnSharedPreferenceChangeListener engine = (SharedPreferences.OnSharedPreferenceChangeListener) mEngine;
        // Announcing the same value again keeps the very same theme object.
        engine.onSharedPreferenceChanged(mPrefs, "theme_id");
        assertSame(rainy, theme());

        // A string stored under theme_id leaves the rainy theme in place, and frames go on drawing
        // it.
        mPrefs.edit().putString("theme_id", "2").commit();
        assertSame(rainy, theme());
        assertEquals(10, count(frame(), "rainy02"));
    }

    @Test
    public void scrollingMovesTheBackgroundFromTheNextFrameOn() {
        // 64 x 48 scaled to the height of 470 is 627 wide: it scrolls 307 pixels.
        mEngine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        // Read without advancing the clock: the drawing done inside onOffsetsChanged still shows
        // the old offset.
        String now = drawn();
        assertTrue(now, now.contains("rotate 0.0, translate -0.0 0.0]]"));
        String next = frame();
        // xOffset 0.5 of the 307 scrollable pixels is 153.5, applied as a negative translate.
        assertTrue(next, next.contains("rotate 0.0, translate -153.5 0.0]]"));
    }

    @Test
    public void turningTheScreenReloadsTheBackgroundAndObjects() {
        // The qualifier change alone does nothing; onConfigurationChanged makes the service reload
        // for landscape.
        RuntimeEnvironment.setQualifiers("+land");
        mService.onConfigurationChanged(mService.getResources().getConfiguration());
        String drawn = frame();
        assertEquals(1, count(drawn, "partly_landscapebg"));
        assertEquals(0, count(drawn, "partly_portraitbg"));
        // The bubbles are reloaded too; only their total of 20 is fixed, not how they split
        // between the two drawables.
        assertEquals(20, count(drawn, "partly01") + count(drawn, "partly02"));

        RuntimeEnvironment.setQualifiers("+port");
        mService.onConfigurationChanged(mService.getResources().getConfiguration());
        assertEquals(1, count(frame(), "partly_portraitbg"));
    }

    @Test
    public void framesStopWhileHiddenAndResumeWhenVisible() {
        mEngine.onVisibilityChanged(false);
        // A frame posted before hiding may still run, so the first frame after the change is
        // thrown away and only the second must be empty.
        frame();
        assertEquals("", frame());

        mEngine.onVisibilityChanged(true);
        // Making the engine visible again restarts the frames; the first one is skipped for the
        // same reason.
        frame();
        assertEquals(1, count(frame(), "partly_portraitbg"));

        mEngine.onSurfaceDestroyed(mHolder);
        frame();
        assertEquals("", frame());

        AbLiveTheme theme = theme();
        // onDestroy drops the service's theme and the theme's background; the old theme object is
        // kept so the latter can be checked.
        mService.onDestroy();
        assertNull(theme());
        assertNull(ReflectionHelpers.getField(theme, "mBackground"));
    }
}
