// Stand-in for the Google Mobile Ads interstitial (InterstitialAd): no ad service can be had here,
// so no ad ever loads and the app's own fallbacks run.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId = null;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        // no ad opens or closes, so the listener is never called
    }

    /**
     * Without setAdUnitId first this only logs null. Mobile Ads throws IllegalStateException
     * instead.
     */
    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "no ad to load for " + adUnitId);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.d("InterstitialAd", "no ad loaded, nothing shown");
    }
}
