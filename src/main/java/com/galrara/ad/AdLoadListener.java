/*
 * Callback contract that a loader uses to report success or failure.
 */
package com.galrara.ad;

public interface AdLoadListener {
	void onAdLoaded(VastAd ad);
	void onAdLoadFailed(Enum error);
}
