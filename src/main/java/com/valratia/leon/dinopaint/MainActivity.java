/*
 * Sets up a fullscreen landscape activity that loads an LgfScript, builds a MyMouse and a Draw2D
 * view around it, and loads and shows an interstitial ad. The script sits in a static field, so a
 * ready script is reused when the activity is recreated. onStop and onDestroy both save its data.
 * If loading fails, onCreate returns before any content view is set.
 */
package com.valratia.leon.dinopaint;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class MainActivity extends Activity {

	/**
	 * Static so the loaded script outlives activity recreation, such as a rotation, and once it loads
	 * it is not loaded again in this process.
	 */
	private static LgfScript lgf = null;

	/**
	 * Created in onCreate; its listener requests a new ad after each close, so another one is
	 * loading for the next show.
	 */
	private InterstitialAd mInterstitialAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	               WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// We need to do it only until a load succeeds.
		if( lgf == null || !lgf.getReady() )
		{
			try {
				// On a failed load or an I/O error, onCreate returns with no view and no ad set
				// up.
				if( !loadLgfScript() )
					return;
			} catch (IOException e) {
				return;
			}
		}

		// Create our view
		MyMouse mouse = new MyMouse( new Rect(0, 0, 0, 0), lgf.getDimension() );
		Draw2D draw2D = new Draw2D( this, lgf, mouse );
		setContentView(draw2D);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});
		
		requestNewInterstitial();
		// The request just above loads asynchronously, so the ad is shown here only if isLoaded
		// already reports it ready.
		showInterstitial();
	}
	
	
	// Load script from file
	public boolean loadLgfScript() throws IOException {
		// A new script replaces any earlier one that never became ready; it gets this activity's
		// private preferences.
		lgf = new LgfScript();
		try {
			lgf.loadFromFile(this, getPreferences(Context.MODE_PRIVATE));
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		
		if( lgf.getReady() )
			return true;
		else
			return false;
	}
	
	/**
	 * Copies the stream one byte at a time until read returns -1; the stream is left open.
	 */
	protected byte[] convertStreamToByteArray(InputStream is) throws IOException {    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    int i = is.read();
	    while (i != -1) {
	        baos.write(i);
	        i = is.read();
	    }
	    return baos.toByteArray();
	}
	
	@Override
	protected void onStop() {
		// Saving on stop as well as on destroy keeps the data if the process ends after onStop
		// without reaching onDestroy.
		lgf.saveData();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		lgf.saveData();
	    super.onDestroy();
	}
	
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }
	
	/**
	 * Posts to the UI thread, so callers on any thread can use it.
	 */
	public void showInterstitial() {
	    // Show the ad if it's ready.
		runOnUiThread(new Runnable(){

			public void run() {
			    if (mInterstitialAd.isLoaded()) {
			      mInterstitialAd.show();
			    }
			}
          
        });
	}

}
