package com.galrara.ad;

import android.util.Log;

import com.galrara.app.ServerConfig;

/**
 * A single shared holder for at most one prefetched ad. getInstance has no locking.
 */
public class AdCache implements AdLoadListener {
    private static final String logTag = AdCache.class.getName();
    private static AdCache instance = null;

    private Long loadedAt = null;
    private VastLoader loadTask = null;
    private VastAd loadedAd = null;
    private Boolean loading = false;

	private AdCache() {
		
	}

    public static AdCache getInstance() {
		if (instance == null) {
			instance = new AdCache();
		}
		return instance;
    }
    
    // Gets the time (in seconds) when the ad was loaded
    public Long getLoadedAt() {
    	return loadedAt;
    }
    
    // Returns if the ad was loaded at most 19 minutes ago, returns false otherwise
    public Boolean isFresh() {
    	Long currentTime = System.currentTimeMillis()/1000L;
    	
        // 1140 s is 19 minutes. getLoadedAt() is null until an ad has loaded: not fresh.
        return AdCache.getInstance().getLoadedAt() != null
                && ((currentTime - AdCache.getInstance().getLoadedAt()) <= 1140L);
    }
    
    // Loads an ad from the ad server
    public void load() {
        // The flag stops overlapping requests. It is set only after the task starts, so a failed
        // URL lookup leaves it false and a later call retries.
        if (!loading) {
            try {
                String urlString = ServerConfig.getInstance().getAdMediatorUrl();
                loadTask = new VastLoader(this);
                loadTask.execute(urlString);
            } catch (ServerConfig.AdIdUnavailableException e) {
                e.printStackTrace();
                return;
            }
            loading = true;
        }
    }
    
    // Gets the loaded ad
    public VastAd getLoadedAd() {
    	return loadedAd;
    }
    
    // Clears the stored ad
    public void clear() {
    	// Leaves loadedAt unchanged.
    	loadedAd = null;
    }
    
    // Callbacks
    
    @Override
    public void onAdLoaded(VastAd ad) {
    	loadedAt = System.currentTimeMillis()/1000L;
    	loadedAd = ad;
    	loading = false;
    }

    @Override
    public void onAdLoadFailed(Enum error) {
    	Log.e(logTag, "Couldn't load ad in cacher"+error);
        loading = false;
    }
}
