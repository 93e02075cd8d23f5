/*
 * Starts WonderLandWallpaperService as Android would, with Robolectric as the host, and does what
 * a user does with a live wallpaper, printing what each 40 ms frame drew:
 *   mvn test -Dtest=WallpaperStart
 */
package com.sylerex.livewallpaper.wonderland.free;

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

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric supplies the service, the surface, the paused main looper and the shared preferences
 * inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    /**
     * The engine's surface, kept so that frames can lock it and read back what was drawn on it.
     */
    private Surface mSurface;

    @Test
    public void run() {
        WonderLandWallpaperService service = Robolectric.buildService(WonderLandWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        // The holder gets a working surface before the engine's callbacks run in the system's
        // order: create, surface created, a 320 x 470 size, then visible.
        SurfaceHolder holder = show(engine);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
        engine.onVisibilityChanged(true);
        frames("start: the partly cloudy theme", 2);

        // The xOffset moves the background in AbLiveObjectTheme.draw. For example, with mDiffx 320
        // it is drawn at x -160.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        frames("home screen scrolled to xOffset 0.5", 1);

        SharedPreferences prefs = service.getSharedPreferences(WonderLandWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt("theme_id", 1).commit();
        frames("theme_id 1: rainy", 1);
        prefs.edit().putInt("theme_id", 2).commit();
        frames("theme_id 2: snow", 1);
        prefs.edit().putInt("theme_id", 7).commit();
        frames("theme_id 7: outside 0 to 2", 2);
        prefs.edit().putInt("theme_id", 0).commit();
        engine.onVisibilityChanged(true);
        frames("theme_id 0: partly cloudy again", 1);

        // The qualifiers turn landscape, then the service is told of the change and the surface
        // takes the swapped 470 x 320 size, as a rotation does.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 470, 320);
        frames("screen turned to landscape", 1);

        // The frames printed while hidden and after the surface is destroyed show whether anything
        // still drew.
        engine.onVisibilityChanged(false);
        frames("hidden", 2);
        engine.onVisibilityChanged(true);
        frames("visible again", 1);
        engine.onSurfaceDestroyed(holder);
        frames("surface destroyed", 2);

        engine.onDestroy();
        service.onDestroy();
        System.out.println("service destroyed");
    }

    /**
     * Does the system's part when it lays the wallpaper's window out: a valid surface, drawing
     * allowed.
     */
    private SurfaceHolder show(WallpaperService.Engine engine) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        // transferFrom gives the holder's Surface a backing from a SurfaceTexture, so lockCanvas
        // can hand out a canvas.
        holder.getSurface().transferFrom(new Surface(new SurfaceTexture(0)));
        // mDrawingAllowed is a field inside the framework's Engine, so it is set by reflection
        // under that name.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        mSurface = holder.getSurface();
        return holder;
    }

    /** Prints what was drawn, then lets count 40 ms frames run on the main looper. */
    private void frames(String title, int count) {
        // The loop runs from 0 to count inclusive, so count + 1 snapshots print but the looper
        // advances only count times. A count of 2 prints the title, then frame 1, then frame 2.
        for (int i = 0; i <= count; i++) {
            Canvas canvas = mSurface.lockCanvas(null);
            // The shadow keeps a text description of the draw calls made on this canvas.
            ShadowCanvas drawn = Shadow.extract(canvas);
            System.out.println("== " + title + (i == 0 ? "" : ", frame " + i));
            System.out.println(drawn.getDescription());
            for (int t = 0; t < drawn.getTextHistoryCount(); t++) {
                ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(t);
                System.out.printf("text \"%s\" at (%.0f,%.0f) in #%08x%n", text.text, text.x, text.y, text.paint.getColor());
            }
            // Clearing the history makes each snapshot show only the drawing since the previous
            // one.
            drawn.resetCanvasHistory();
            // Posting releases the surface's lock so that the wallpaper can lock it for its next
            // frame.
            mSurface.unlockCanvasAndPost(canvas);
            if (i < count) {
                // idleFor moves the paused looper's clock on by 40 ms and runs the tasks that fall
                // due, so frames advance without real time passing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            }
        }
    }
}
