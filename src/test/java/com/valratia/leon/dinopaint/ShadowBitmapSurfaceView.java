package com.valratia.leon.dinopaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a surface: Robolectric's fake holder locks no canvas, so this one gives a
 * canvas over a bitmap the size of the view, where MyTimerTask's own drawing lands.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

    private final BitmapHolder holder = new BitmapHolder();
    private final ReentrantLock lock = new ReentrantLock();
    private Bitmap bitmap;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** What was last posted, or null before the first frame. */
    public Bitmap getBitmap() {
        lock.lock();
        try {
            return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            lock.unlock();
        }
    }

    private class BitmapHolder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            lock.lock();
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lock.unlock();
        }
    }
}
