/*
 * Base for the Robolectric tests. Before each test it builds MainActivity through its lifecycle
 * and sends the fake surface's callbacks by hand, so the panel initialises and its loop thread
 * starts; after each test it ends the surface. The helpers drive the panel directly: frame fakes
 * elapsed time, touch and tap feed MotionEvents to onTouchEvent, and the sound helpers read the
 * panel's sound table and the shadow SoundPool.
 */
package com.bravodor.talkinggirl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app as Android does: MainActivity on a 480x800 screen, then the surface callbacks,
 * which run GamePanel.Init and MainThread. Frames are drawn here the way MainThread draws them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public abstract class GameTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    GamePanel panel;
    ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        panel = activity.gameView;
        holder = shadowOf(panel).getFakeSurfaceHolder();
        // Each callback gets surfaceCreated before surfaceChanged, the order a real surface uses,
        // with the size the panel was laid out at.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, panel.getWidth(), panel.getHeight());
        }
        // A fixed seed makes every random pick the same on each run.
        panel.rand = new Random(1);
    }

    @After
    public void endSurface() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
    }

    /** Draws one frame that is ms milliseconds after the last one, onto canvas. */
    Canvas frame(Canvas canvas, int ms) {
        // Moving lastTime ms into the past makes draw measure that much elapsed time although the
        // call comes at once; ms 100 puts it 100,000,000 ns back. The long literal keeps ms *
        // 1000000 from overflowing int, which would happen above 2147 ms, as with the 3000 and
        // 5000 ms frames.
        panel.lastTime = System.nanoTime() - ms * 1000000L;
        panel.draw(canvas);
        return canvas;
    }

    /** Draws one frame ms milliseconds on, and returns what it drew. */
    String frame(int ms) {
        // A bare Canvas under Robolectric records its draw calls as text, so the returned string
        // can be searched for drawable names and positions.
        return shadowOf(frame(new Canvas(), ms)).getDescription();
    }

    /** Lets ms milliseconds pass in frames of 100 ms. */
    void play(int ms) {
        // Rounds up to whole frames: 150 ms gives two 100 ms frames, and 0 or less gives none.
        for (; ms > 0; ms -= 100) frame(100);
    }

    /** Ends this run of the app and starts it again, as after a restart. */
    void relaunch() {
        // The surface goes first so that the old loop stops before its activity is destroyed;
        // launch then replaces activity, panel and holder.
        endSurface();
        controller.pause().stop().destroy();
        launch();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the final 0 is the meta state.
        panel.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The game loop that the surface started, or null when none runs. */
    static MainThread loop() {
        // Looks through every live thread, matching by type rather than by name, and returns the
        // first MainThread it finds.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MainThread) return (MainThread) thread;
        return null;
    }

    /** The sounds the panel has loaded so far, by key. */
    List<String> sounds() {
        // number_sound counts the filled slots of soundKey, so the list covers slots 0 to
        // number_sound - 1; it is a view on the array, not a copy.
        return Arrays.asList(panel.soundKey).subList(0, panel.number_sound);
    }

    /** The last sound the panel has loaded. */
    String lastSound() {
        // Needs at least one loaded sound; with number_sound 0 the index is -1 and the array
        // access throws.
        return panel.soundKey[panel.number_sound - 1];
    }

    /** Checks that the raw sound name was loaded and, once loaded, played. */
    void assertHeard(String name) {
        // Maps the raw name to its resource id, the key the shadow pool records plays under; a
        // name that is not found gives 0.
        int id = activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
        ShadowSoundPool pool = shadowOf(panel.soundPool);
        // A resource not yet played is reported as loaded to the pool's listener, which gives code
        // that plays a sound only after it has loaded the chance to play it; the play is then
        // checked.
        if (!pool.wasResourcePlayed(id)) pool.notifyResourceLoaded(id, true);
        assertTrue(name, pool.wasResourcePlayed(id));
    }
}
