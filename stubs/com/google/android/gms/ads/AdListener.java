// Stand-in for the Google Mobile Ads listener (AdListener): callers override what they need.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
