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
	 * Unlike AdCreative, each tracking event maps to a single URL here.
	 */
	private Map<VastAd.TrackingEvent, URL> urlMap;
	
	private int duration;
	private URL videoUrl;
	private URL endUrl;
	private URL startUrl;
	private URL posterUrl;

	/** Creates a new instance */
	public AdCampaign() {
		items = null;
		urlMap = null;
		// -1 marks a duration that has not been set; every other field starts as null.
		duration = -1;
		videoUrl = null;
		endUrl = null;
		startUrl = null;
		posterUrl = null;
	}

	public URL getPosterUrl() {
		return posterUrl;
	}

	public void setPosterUrl(URL posterUrl) {
		this.posterUrl = posterUrl;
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

	public void setVideoUrl(URL videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setEndUrl(URL endUrl) {
		this.endUrl = endUrl;
	}

	public void setStartUrl(URL startUrl) {
		this.startUrl = startUrl;
	}	
}
