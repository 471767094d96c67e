/*
 * Runs the script loop on its own thread. Each step passes the mouse state to lgf.work and clears
 * the click bits. On the first step, or when the script flags new graphics, it draws the script
 * screen scaled from in_grf_rect to out_grf_rect. It then busy-waits until about 50 ms have
 * passed, and stops when running is false or work returns false.
 */
package com.valratia.leon.dinopaint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public class MyTimerTask extends Thread {
	
	private LgfScript lgf;
	private boolean first_run;
	private Paint mPaint;
	private Rect in_grf_rect;
	private Rect out_grf_rect;
	private SurfaceHolder surfaceHolder;
	private MyMouse mouse;
	/**
	 * Volatile, so a setRunning call from another thread is seen by run.
	 */
	private volatile boolean running;
	
	public MyTimerTask( SurfaceHolder in_surfaceHolder, LgfScript in_lgf,
						MyMouse in_mouse, Rect in_in_grf_rect, Rect in_out_grf_rect) {
		surfaceHolder = in_surfaceHolder;
		lgf = in_lgf;
		mouse = in_mouse;
		in_grf_rect = in_in_grf_rect;
		out_grf_rect = in_out_grf_rect;
		first_run = true;
		
		running = false;

		// Smooth bitmap scaling
		mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
	    while(running) {
	    	Canvas canvas = null;
	    	long timer;
	    	
	    	timer = System.currentTimeMillis();
			if( !lgf.work( mouse.getX(), mouse.getY(), mouse.getButton() ) )
				break;
			
			mouse.releaseButtonClick();
	
			// GRAPHICS
			if( lgf.getFlagNewgrf() || first_run ) {
				first_run = false;
				
				try {
					canvas = surfaceHolder.lockCanvas(null);
					// With no surface, the step ends here and skips the 50 ms wait.
					if (canvas == null)
						continue;
					
					// Draw Bitmap
					canvas.drawBitmap(lgf.getScreen(), in_grf_rect, out_grf_rect, mPaint);
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}

			}
			
			// Wait until 50 ms have passed since the start of this step
			while( System.currentTimeMillis() - timer < 50 )
				;
	    } // while(running)
	    
	} // public void run()

	
}
