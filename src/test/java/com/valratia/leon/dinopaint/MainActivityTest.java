/*
 * Drives MainActivity's script on the 1366x768 window, with the tests themselves running the
 * frames in place of the draw thread. Before each test, startProcess builds the activity and
 * fetches the static script and the view's mouse by reflection. A tap presses the mouse, runs four
 * steps, releases it and runs four more. The tests then read pixels from the script's screen
 * bitmap, count the log lines of the InterstitialAd class, and check saved files, preferences and
 * started intents.
 */
package com.valratia.leon.dinopaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** The jobs on a 1366x768 window, where window pixels are script pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.WINDOW)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Opaque ARGB values, compared exactly against getPixel results.
     */
    static final int GREY = 0xFFC8C8C8, WHITE = 0xFFFFFFFF, RED = 0xFFDC1E1E, GREEN = 0xFF1EAA32,
            BLACK = 0xFF000000;

    private MainActivity activity;
    private Draw2D view;
    private LgfScript lgf;
    private MyMouse mouse;

    /**
     * Starts a new process: the static script cleared, the activity built, its mouse given the window
     * by the surface callbacks and the draw thread stopped, so that the tests take its steps.
     */
    @Before
    public void startProcess() {
        // The script lives in a static field, and one test restarts twice, so it is cleared to
        // make setup load a new script instead of reusing the last one.
        ReflectionHelpers.setStaticField(MainActivity.class, "lgf", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = Launcher.draw2D(activity);
        // Created gives the mouse its window rect. Destroyed then stops the draw thread, so only
        // step advances the script and no frame runs while the tests assert.
        Launcher.surface(view, true);
        Launcher.surface(view, false);
        lgf = ReflectionHelpers.getStaticField(MainActivity.class, "lgf");
        mouse = ReflectionHelpers.getField(view, "mouse");
        // Draws the first screen, which the start test reads straight away.
        step();
    }

    /** One step of the draw thread. */
    private void step() {
        // Each frame sees one press as a click: the button reads 3 after a press and 2 after
        // releaseButtonClick, as mouseMapsTheLetterboxAndGivesAClickToOneStep shows.
        lgf.work(mouse.getX(), mouse.getY(), mouse.getButton());
        mouse.releaseButtonClick();
    }

    private void tap(int x, int y) {
        Launcher.touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The first step sees the click (3) and the next three see the button held (2). After the
        // up, the button reads 0.
        for (int i = 0; i < 4; i++) step();
        Launcher.touch(view, MotionEvent.ACTION_UP, x, y);
        for (int i = 0; i < 4; i++) step();
    }

    private int pixel(int x, int y) {
        return lgf.getScreen().getPixel(x, y);
    }

    private int[] pixels() {
        Bitmap screen = lgf.getScreen();
        // Row-major, with the width as the stride, so arrays from two calls compare element by
        // element.
        int[] all = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(all, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return all;
    }

    /**
     * loadAd logs "loaded <id>" and show logs "shown <id>", so a prefix counts the calls of
     * either.
     */
    private int adLines(String what) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            if (item.msg.startsWith(what)) n++;
        }
        return n;
    }

    @Test
    public void startShowsTheScriptScreenAndAnAd() {
        assertTrue(lgf.getReady());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(GREY, pixel(5, 5));
        assertEquals(WHITE, pixel(75, 100));
        assertEquals(RED, pixel(75, 228));
        assertEquals(BLACK, pixel(140, 100));
        assertEquals(WHITE, pixel(600, 400));
        assertEquals(1, adLines("shown"));
    }

    /** Its reads of the raw files fail, as those of an unreadable script do. */
    public static class UnreadableScript extends MainActivity {
        @Override
        protected byte[] convertStreamToByteArray(InputStream is) throws IOException {
            throw new IOException("unreadable");
        }
    }

    @Test
    public void startLoadsTheScriptAgainAfterAFailedLoad() {
        // Cleared first, so the failing activity is the one that tries to load.
        ReflectionHelpers.setStaticField(MainActivity.class, "lgf", null);
        Robolectric.buildActivity(UnreadableScript.class).setup();
        // The failed load must not leave a static script that keeps this activity from loading its
        // own; getReady shows that the load succeeded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        lgf = ReflectionHelpers.getStaticField(MainActivity.class, "lgf");
        assertTrue(lgf.getReady());
    }

    @Test
    public void paintSelectsASwatchAndColoursAnArea() {
        // The black mark moves from beside the first swatch at y=100 to beside red at y=228.
        tap(75, 200);
        assertEquals(BLACK, pixel(140, 228));
        assertEquals(GREY, pixel(140, 100));
        tap(600, 400);
        assertEquals(RED, pixel(600, 400));
        // Only the tapped area is coloured; the one at (300,420) stays white.
        assertEquals(WHITE, pixel(300, 420));

        // Neither point below lies in a swatch or an area, so no pixel may change.
        int[] before = pixels();
        tap(75, 160);
        tap(300, 300);
        assertArrayEquals(before, pixels());
    }

    /** The range tests subtract with 16-bit wrap and compare unsigned, so one test bounds both sides. */
    @Test
    public void rangeEdgesOfSwatchesAndAreas() {
        tap(124, 178); // last column, first row of the red swatch
        assertEquals(BLACK, pixel(140, 228));
        tap(75, 305); // just above green
        tap(24, 340); // just left: the wrapped 65535 fails the unsigned test
        // The swatch spans x from 25 to 124. So 24-25 wraps to 65535 and 125-25 gives 100, and
        // both fail the same unsigned below-100 test.
        tap(125, 340); // just right
        assertEquals(BLACK, pixel(140, 228));
        tap(75, 306);
        assertEquals(BLACK, pixel(140, 356));
        tap(249, 420); // just left of the tail
        tap(450, 299); // just above the body
        tap(850, 420); // just right of the body
        assertEquals(WHITE, pixel(600, 400));
        assertEquals(WHITE, pixel(300, 420));
        tap(250, 459); // the tail's bottom-left pixel
        assertEquals(GREEN, pixel(300, 420));
    }

    @Test
    public void keepBringsTheColoursBackInANewProcess() {
        tap(75, 200);
        tap(600, 400);
        // Writes 2 under this key before the restart. Green then shows at (300,420), which no tap
        // coloured, so the entry is read back on start.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("datasegment_data70", 2).commit();
        // The static script is cleared, so the colours can only come from preferences.
        startProcess();
        assertEquals(RED, pixel(600, 400));
        assertEquals(GREEN, pixel(300, 420));
        assertEquals(BLACK, pixel(140, 228));

        // Without the marker of this version, nothing saved is loaded.
        activity.getPreferences(Context.MODE_PRIVATE).edit().remove("datasegment_data_isset_v1").commit();
        startProcess();
        assertEquals(WHITE, pixel(600, 400));
    }

    @Test
    public void saveWritesAJpegShowsSavedAndItsDismissalShowsAnAd() {
        tap(1276, 100);
        File folder = new File(Environment.getExternalStorageDirectory(), "DinoPaint");
        String[] saved = folder.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, saved[0]).getPath()));
        // With delta 2, the corner's red channel must be about 100, half of GREY's 200.
        assertEquals(0xFF146E28, pixel(490, 315));
        assertEquals(0xC8 / 2, Color.red(pixel(5, 5)), 2);
        assertEquals(1, adLines("shown"));

        // The tap that dismisses brings the grey back and shows a second ad; by then loadAd has
        // run three times.
        tap(683, 700);
        assertEquals(GREY, pixel(5, 5));
        assertEquals(2, adLines("shown"));
        assertEquals(3, adLines("loaded"));
    }

    @Test
    public void notSavedWhenTheFolderCannotBeMade() throws Exception {
        // A plain file now stands where the folder must go, so the folder cannot be made.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DinoPaint").createNewFile());
        tap(1276, 100);
        assertEquals(0xFF8C1414, pixel(490, 315));
    }

    @Test
    public void storePagesOpen() {
        tap(1276, 228);
        tap(1276, 356);
        // Started intents come back newest first. So the first one is from the tap at y=356 (the
        // feed page), and the second from y=228 (the puzzle page).
        Intent feed = shadowOf(activity).getNextStartedActivity();
        Intent puzzle = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, puzzle.getAction());
        assertEquals("market://details?id=com.example.dinopuzzle", puzzle.getDataString());
        assertEquals("market://details?id=com.example.dinofeed", feed.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void artDecodesAtItsStoredSize() {
        // Width and height for img_0 to img_11; getBitmap must return each one at these sizes on
        // an mdpi window.
        int[][] sizes = {{400, 240}, {400, 240}, {400, 240}, {400, 240}, {400, 240}, {64, 64},
                {20, 100}, {120, 100}, {120, 100}, {120, 100}, {400, 150}, {400, 150}};
        for (int n = 0; n < sizes.length; n++) {
            Bitmap art = lgf.getBitmap(n);
            assertEquals("img_" + n, sizes[n][0], art.getWidth());
            assertEquals("img_" + n, sizes[n][1], art.getHeight());
        }
    }
}
