/*
 * Mutable holder for one ad's media items, one tracking URL per event, its duration and its click
 * and error URLs, all filled in through setters after construction.
 */
package com.galrara.ad;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Represents all components of an advertisement
 */

public class AdCampaign {

	private List<AdItem> items;
	/**
	 * Holds a single URL for each tracking event, unlike AdCreative, which keeps a list of URLs
	 * per event.
	 */
	private Map<VastAd.TrackingEvent, URL> urlMap;
	
	private int duration;
	private URL customClickUrl;
	private URL clickThroughUrl;
	private URL clickTrackingUrl;
	private URL errorUrl;

	/** Creates a new instance */
	public AdCampaign() {
		items = null;
		urlMap = null;
		// Every reference starts null and duration starts at -1 until a setter stores a value.
		duration = -1;
		customClickUrl = null;
		clickThroughUrl = null;
		clickTrackingUrl = null;
		errorUrl = null;
	}

	public URL getErrorUrl() {
		return errorUrl;
	}

	public void setErrorUrl(URL errorUrl) {
		this.errorUrl = errorUrl;
	}

	public List<AdItem> getItems() {
		return items;
	}

	public void setItems(List<AdItem> items) {
		this.items = items;
	}

	public Map<VastAd.TrackingEvent, URL> getUrlMap(){
		return this.urlMap;
	}
	
	public void setUrlMap(Map<VastAd.TrackingEvent, URL> urlMap){
		this.urlMap = urlMap;
	}
	
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setCustomClickUrl(URL customClickUrl) {
		this.customClickUrl = customClickUrl;
	}

	public void setClickThroughUrl(URL clickThroughUrl) {
		this.clickThroughUrl = clickThroughUrl;
	}

	public void setClickTrackingUrl(URL clickTrackingUrl) {
		this.clickTrackingUrl = clickTrackingUrl;
	}	
}
