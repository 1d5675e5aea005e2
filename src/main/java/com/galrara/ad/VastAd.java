package com.galrara.ad;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST ad in one of three shapes: error-only (an error URL alone), inline (impressions
 * plus tracking), or wrapper (impressions plus a URL to follow).
 */
public class VastAd {
	private String adId = null;
	private List<URL> impressionUrls = null;
	private AdCampaign trackingEvents = null;
	private List<AdCreative> companions = null;
	private URL wrapperUrl = null;
	private URL errorUrl = null;
	
	public enum TrackingEvent {
		CREATIVE_VIEW, START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE, MUTE, UNMUTE, PAUSE, REWIND, RESUME
	}
	
	public VastAd() {
		
	}
	
	public VastAd(URL errorUrl) {
		this.errorUrl = errorUrl;
	}
	
	/**
	 * Both arguments are required, or the constructor throws NullPointerException.
	 */
	public VastAd(List<URL> impressionUrls, AdCampaign trackingEvents) {
		if (impressionUrls != null && trackingEvents != null) {
			this.impressionUrls = impressionUrls;
			this.trackingEvents = trackingEvents;
		} else {
			throw new NullPointerException();
		}
	}
	
	/**
	 * Impression URLs and a wrapper URL are required here, while tracking may be null.
	 */
	public VastAd(List<URL> impressionUrls, URL wrapperUrl, AdCampaign trackingEvents) {
		if (impressionUrls != null && wrapperUrl != null) {
			this.impressionUrls = impressionUrls;
			this.wrapperUrl = wrapperUrl;
			this.trackingEvents = trackingEvents;
		} else {
			throw new NullPointerException();
		}
	}
	
	public void setAdId(String id) {
		adId = id;
	}
	
	public String getAdId() {
		return adId;
	}
	
	public List<URL> getImpressionUrls() {
		return impressionUrls;
	}
	
	public void setCompanions(List<AdCreative> companions) {
		this.companions = companions;
	}
	
	public List<AdCreative> getCompanions() {
		return companions;
	}
	
	public AdCampaign getTrackingEvents() {
		return trackingEvents;
	}
	
	public URL getWrapperUrl() {
		return wrapperUrl;
	}
	
	/**
	 * Adds the other ad's impressions to this ad's list. If this ad has none, it takes the other ad's
	 * list object itself. Tracking URLs from the other ad replace this ad's URLs for the same
	 * event. If this ad has no tracking object, it takes the other ad's.
	 */
	public void merge(VastAd ad) {
		if (ad != null) {
			List<URL> impressions = ad.getImpressionUrls();
			
			if (impressions != null) {
				if (impressionUrls != null) {
					impressionUrls.addAll(impressions);
				} else {
					impressionUrls = impressions;
				}
			}
			
			if (ad.getTrackingEvents() != null) {
				Map<TrackingEvent, URL> trackingMap = ad.getTrackingEvents().getUrlMap();
				
				if (trackingMap != null) {
					if (trackingEvents == null) {
						trackingEvents = ad.getTrackingEvents();
					} else if (trackingEvents.getUrlMap() != null) {
						trackingEvents.getUrlMap().putAll(trackingMap);
					} else {
						trackingEvents.setUrlMap(trackingMap);
					}
				}
			}
		}
	}
	
	public URL getErrorUrl() {
		return errorUrl;
	}
}
