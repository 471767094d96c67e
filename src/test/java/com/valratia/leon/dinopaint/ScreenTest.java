/*
 * Runs the real draw thread on views whose aspect differs from the 1366x768 picture, and checks
 * the bars and the picture's position on the posted bitmap. It also checks how MyMouse maps window
 * touches into picture coordinates.
 */
package com.valratia.leon.dinopaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The draw thread's letterboxed surface, and touches mapped into it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

    /** Runs the app with its draw thread, plays the taps, and returns the surface after surfaceDestroyed. */
    private Bitmap surface(int[]... taps) throws InterruptedException {
        ReflectionHelpers.setStaticField(MainActivity.class, "lgf", null);
        Draw2D view = Launcher.draw2D(Robolectric.buildActivity(MainActivity.class).setup().get());
        Launcher.surface(view, true);
        Launcher.sleep();
        for (int[] tap : taps) {
            Launcher.tap(view, tap[0], tap[1]);
        }
        // Taken before the surface goes away, so the test can check that the thread ended and that
        // the copied bitmap is the final frame.
        Thread drawThread = ReflectionHelpers.getField(view, "drawThread");
        Launcher.surface(view, false);
        assertFalse(drawThread.isAlive());
        return ((ShadowBitmapSurfaceView) shadowOf(view)).getBitmap();
    }

    @Test
    @Config(qualifiers = "w1600dp-h768dp-land-mdpi")
    public void widerViewGetsBarsLeftAndRightAndTapsMapIntoThePicture() throws Exception {
        // The picture is 1366 wide from x=117; (192,330) is script (75,330), the green swatch.
        Bitmap screen = surface(new int[] {192, 330});
        // 1600-1366 leaves 234 pixels, 117 on each side, so x=100 and x=1500 fall in transparent
        // bars.
        assertEquals(0, screen.getPixel(100, 384));
        assertEquals(0, screen.getPixel(1500, 384));
        assertEquals(MainActivityTest.GREY, screen.getPixel(120, 2));
        assertEquals(MainActivityTest.GREY, screen.getPixel(1480, 765));
        // Script (140,356) is the mark beside green, shifted right by 117.
        assertEquals(MainActivityTest.BLACK, screen.getPixel(117 + 140, 356));
    }

    @Test
    @Config(qualifiers = "w1366dp-h1000dp-land-mdpi")
    public void tallerViewGetsBarsAboveAndBelow() throws Exception {
        Bitmap screen = surface();
        // 1000-768 leaves 232 rows, 116 above and 116 below, so rows 100 and 900 are bars and rows
        // 118 and 880 are picture.
        assertEquals(0, screen.getPixel(683, 100));
        assertEquals(0, screen.getPixel(683, 900));
        assertEquals(MainActivityTest.GREY, screen.getPixel(2, 118));
        assertEquals(MainActivityTest.GREY, screen.getPixel(1363, 880));
    }

    @Test
    public void mouseMapsTheLetterboxAndGivesAClickToOneStep() {
        // With an empty window rect, a press is ignored.
        MyMouse mouse = new MyMouse(new Rect(0, 0, 0, 0), new Rect(0, 0, 1366, 768));
        mouse.mousePressed(700, 400, 1);
        assertEquals(0, mouse.getButton());

        mouse.setWindowRect(new Rect(117, 0, 1483, 768));
        // x=50 lies in the left bar.
        mouse.mousePressed(50, 400, 1);
        assertEquals(0, mouse.getButton());
        // 800-117 gives script x=683.
        mouse.mousePressed(117 + 683, 384, 1);
        assertEquals(683, mouse.getX());
        assertEquals(384, mouse.getY());
        assertEquals(3, mouse.getButton());
        mouse.releaseButtonClick();
        assertEquals(2, mouse.getButton());
        // A move outside the rect leaves the last position; 1493-117 would have given 1376.
        mouse.mouseMove(1483 + 10, 100);
        assertEquals(683, mouse.getX());
        mouse.mouseReleased(1);
        assertEquals(0, mouse.getButton());
    }
}
