// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity
// calls. Loading marks an ad loaded with no network; showing only logs, then closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Log.i("InterstitialAd", "loaded " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "shown " + adUnitId);
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
