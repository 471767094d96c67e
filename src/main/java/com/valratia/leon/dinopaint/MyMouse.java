/*
 * Turns touch events into a position and a button bitmask in the script's coordinate space, which
 * MyTimerTask reads each step. Presses set bits, and releases and releaseButtonClick clear them,
 * so a click lasts at least one script step.
 */
package com.valratia.leon.dinopaint;

import android.graphics.Rect;
import android.view.MotionEvent;

public class MyMouse {

	private int controlstr_x = 0;
	private int controlstr_y = 0;
	private int controlstr_button = 0;
	private Rect window_rect;
	private int lgfgrf_x;
	private int lgfgrf_y;

	public MyMouse(Rect in_window_rect, Rect in_lgfgrf) {
		window_rect = in_window_rect;
		
		// Only right and bottom are kept, so the script area spans from 0,0 to right by bottom.
		lgfgrf_x = in_lgfgrf.right;
		lgfgrf_y = in_lgfgrf.bottom;
	}
	
	public void setWindowRect(Rect in_window_rect) {
		window_rect = in_window_rect; 
	}
	
	// Getters
	public int getX() {
		return controlstr_x;
	}
	
	public int getY() {
		return controlstr_y;
	}
	
	public int getButton() {
		return controlstr_button;
	}
	
	
	// Events	
	public void mousePressed( int x, int y, int button ) {
		if( window_rect.contains(x, y) ) {
			
			// Primary sets bits 0 and 1, button 3 sets bits 2 and 3; bits 1 and 3 stay until
			// release, bits 0 and 2 until releaseButtonClick.
			if( button == MotionEvent.BUTTON_PRIMARY )
				controlstr_button |= 3;
			else if( button == 3 )
				controlstr_button |= 12;
			else
				return;
	
			// Scale window coordinates to script screen coordinates
			controlstr_x = (x - window_rect.left) * lgfgrf_x / (window_rect.right - window_rect.left);
			controlstr_y = (y - window_rect.top) * lgfgrf_y / (window_rect.bottom - window_rect.top);
		}
	}
	
	public void mouseMove(int x, int y) {
		if( window_rect.contains(x, y) ) {
			controlstr_x = (x - window_rect.left) * lgfgrf_x / (window_rect.right - window_rect.left);
			controlstr_y = (y - window_rect.top) * lgfgrf_y / (window_rect.bottom - window_rect.top);
		}
	}
	
	public void mouseReleased( int button ) {
		if( button == MotionEvent.BUTTON_PRIMARY )
			controlstr_button &= 0xFD;
		else if( button == 3 )
			controlstr_button &= 0xF7;
	}
	
	public void releaseButtonClick() {
		// 0xFA clears bits 0 and 2, the one-step click flags.
		controlstr_button &= 0xFA;
	}
}
