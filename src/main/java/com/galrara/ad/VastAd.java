package com.galrara.ad;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST ad in one of three shapes: error-only (an error URL alone), inline (media plus
 * tracking), or wrapper (media plus a URL to follow).
 */
public class VastAd {
	private String adId = null;
	private List<URL> mediaFiles = null;
	private AdCampaign trackingEvents = null;
	private List<AdCreative> extensions = null;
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
	public VastAd(List<URL> mediaFiles, AdCampaign trackingEvents) {
		if (mediaFiles != null && trackingEvents != null) {
			this.mediaFiles = mediaFiles;
			this.trackingEvents = trackingEvents;
		} else {
			throw new NullPointerException();
		}
	}
	
	/**
	 * Media files and a wrapper URL are required here, while tracking may be null.
	 */
	public VastAd(List<URL> mediaFiles, URL wrapperUrl, AdCampaign trackingEvents) {
		if (mediaFiles != null && wrapperUrl != null) {
			this.mediaFiles = mediaFiles;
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
	
	public List<URL> getMediaFiles() {
		return mediaFiles;
	}
	
	public void setExtensions(List<AdCreative> extensionList) {
		extensions = extensionList;
	}
	
	public List<AdCreative> getExtensions() {
		return extensions;
	}
	
	public AdCampaign getTrackingEvents() {
		return trackingEvents;
	}
	
	public URL getWrapperUrl() {
		return wrapperUrl;
	}
	
	/**
	 * Adds the other ad's media to this ad's list. If this ad has none, it takes the other ad's
	 * list object itself. Tracking URLs from the other ad replace this ad's URLs for the same
	 * event. If this ad has no tracking object, it takes the other ad's.
	 */
	public void merge(VastAd ad) {
		if (ad != null) {
			List<URL> media = ad.getMediaFiles();
			
			if (media != null) {
				if (mediaFiles != null) {
					mediaFiles.addAll(media);
				} else {
					mediaFiles = media;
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
