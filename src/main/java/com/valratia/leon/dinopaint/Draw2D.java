/*
 * Shows a script-drawn picture of fixed size inside this view, scaled to fit while keeping its
 * width-to-height ratio and centred with bars on the long side. When the surface is created, the
 * fitted rectangle is worked out, passed to the mouse, and a drawing thread is started with both
 * the picture and the window rectangles. When the surface is destroyed, that thread is stopped and
 * joined. Touches are passed on to the mouse as primary-button press, move and release.
 */
package com.valratia.leon.dinopaint;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Draw2D extends SurfaceView implements SurfaceHolder.Callback {

    private MyTimerTask drawThread;
    private LgfScript lgf;
    private MyMouse mouse;
    private Rect in_grf_rect;
    private Rect out_grf_rect;
    /**
     * Fixed aspect ratio of the picture, for example 1366/768 ≈ 1.778.
     */
    private float out_grf_coefficient; // width/height

    public Draw2D(Context context, LgfScript in_lgf, MyMouse in_mouse) {
        super(context);

        getHolder().addCallback(this);

        lgf = in_lgf;
        mouse = in_mouse;

        // The script must already be loaded, because getDimension returns null until it is ready.
        in_grf_rect = lgf.getDimension();
        out_grf_rect = new Rect(0, 0, 0, 0);

        // Constant value coefficient of the size of the img
        out_grf_coefficient = ((float)in_grf_rect.right) / ((float)in_grf_rect.bottom);
    }

    public Draw2D(Context context) {
        super(context);

        getHolder().addCallback(this);
    }

    // SurfaceView event stuff
    @Override
    public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {

        float current_window_coefficient = ((float)getWidth()) / ((float)getHeight());
        // A window wider than the picture is height-bound; otherwise it is width-bound. For
        // example, 1080x1920 gives 0.5625 < 1.778, so grf_h = 768/1366*1080 ≈ 607, top =
        // (1920-607)/2 = 656, and the rect is (0,656,1080,1263).
        if (current_window_coefficient > out_grf_coefficient) {
            int grf_w = (int)(((float)in_grf_rect.right) / ((float)in_grf_rect.bottom) * ((float)getHeight()));
            int left = (getWidth() - grf_w) / 2;
            out_grf_rect.set(left, 0, left + grf_w, getHeight());
        } else {
            int grf_h = (int)(((float)in_grf_rect.bottom) / ((float)in_grf_rect.right) * ((float)getWidth()));
            int top = (getHeight() - grf_h) / 2;
            out_grf_rect.set(0, top, getWidth(), top + grf_h);
        }


        mouse.setWindowRect(out_grf_rect);

        // The thread gets both rectangles so it can map picture pixels onto the fitted window
        // area.
        drawThread = new MyTimerTask(getHolder(), lgf, mouse, in_grf_rect, out_grf_rect);
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        boolean retry = true;
        drawThread.setRunning(false);
        // The thread has been told to stop, and join is retried after each interrupt so this
        // method only returns once the thread has ended.
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            }
            catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mouse.mousePressed((int)ev.getX(), (int)ev.getY(), MotionEvent.BUTTON_PRIMARY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mouse.mouseReleased(MotionEvent.BUTTON_PRIMARY);
                break;
            case MotionEvent.ACTION_MOVE:

                mouse.mouseMove((int)ev.getX(), (int)ev.getY());
                break;
            default:
                break;
        }
        // Every action is reported as consumed, so later move and up events keep arriving.
        return true;
    }
}
