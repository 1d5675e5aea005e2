// Stand-in for Google Play services analytics (Tracker): hits are logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName = null;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", trackingId + " screen " + screenName + " hit " + hit);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // there is no advertising id to collect here
    }
}
