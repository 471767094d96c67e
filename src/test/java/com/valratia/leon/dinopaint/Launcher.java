package com.valratia.leon.dinopaint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts MainActivity as Android would, with Robolectric as the host, plays the taps given as
 * -Dtaps="x,y;x,y" in window pixels, writes the surface to target/screen.png and prints what the
 * host saw. Not a test: surefire runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.WINDOW, shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    static final String WINDOW = "w1366dp-h768dp-land-mdpi";
    /** Time for the draw thread to run a few of its 50 ms frames, or a save on this host. */
    static final long FRAMES = 500;

    static Draw2D draw2D(MainActivity activity) {
        return (Draw2D) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the surface callbacks as Android does when the surface comes and goes. */
    static void surface(Draw2D view, boolean created) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(view.getHolder());
            } else {
                callback.surfaceDestroyed(view.getHolder());
            }
        }
    }

    static void touch(Draw2D view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void sleep() throws InterruptedException {
        Thread.sleep(FRAMES);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap: down, then up a few frames later, with the draw thread running between them. */
    static void tap(Draw2D view, int x, int y) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        sleep();
        touch(view, MotionEvent.ACTION_UP, x, y);
        sleep();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Draw2D view = draw2D(activity);
        surface(view, true);
        sleep();
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            String[] xy = tap.split(",");
            int x = Integer.parseInt(xy[0].trim());
            int y = Integer.parseInt(xy[1].trim());
            System.out.println("tap " + x + "," + y);
            tap(view, x, y);
        }
        surface(view, false);

        Bitmap screen = ((ShadowBitmapSurfaceView) shadowOf(view)).getBitmap();
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen.getWidth() + "x" + screen.getHeight() + ": target/screen.png");
        Deque<Intent> started = new ArrayDeque<>(); // the host hands them back newest first
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.push(next);
        }
        for (Intent intent : started) {
            System.out.println("activity started: " + intent.getAction() + " " + intent.getData());
        }
        String[] saved = new File(Environment.getExternalStorageDirectory(), "DinoPaint").list();
        for (String name : saved == null ? new String[0] : saved) {
            System.out.println("saved: DinoPaint/" + name);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            System.out.println("ad: " + item.msg);
        }
    }
}
