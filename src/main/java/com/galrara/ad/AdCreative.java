/*
 * Mutable holder for one creative's resources, pixel size, click URLs and per-event tracking URLs,
 * all filled in through paired setters and getters after construction.
 */
package com.galrara.ad;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One creative of an ad: its resources, size, click-through and click-tracking URLs, and tracking
 * URLs grouped by event.
 */
public class AdCreative{

	private List<AdResource> resources;
	
	private int width;
	private int height;	
	
	/**
	 * Package-private, so other classes in this package can read and write these fields without
	 * the accessors.
	 */
	URL clickThroughUrl;
	URL clickTrackingUrl;
	
	/**
	 * Each tracking event can map to several URLs.
	 */
	Map<VastAd.TrackingEvent, List<URL>> urlsByType;

	/** Creates a new instance */
	public AdCreative(){
		resources = null;
		// Width and height stay -1, and every reference stays null, until the matching setter
		// runs.
		width = -1;
		height = -1;
		
		clickThroughUrl = null;
		clickTrackingUrl = null;
		
		urlsByType = null;
	}
	
	public List<AdResource> getResources(){
		return this.resources;
	}
	
	public void setResources(List<AdResource> resources){
		this.resources = resources;
	}
	
	public void setWidth(int width){
		this.width = width;
	}
	
	public int getWidth(){
		return this.width;
	}
	
	public void setHeight(int height){
		this.height = height;
	}
	
	public int getHeight(){
		return this.height;
	}
	
	public void setClickThroughUrl(URL clickThroughUrl){
		this.clickThroughUrl = clickThroughUrl;
	}
	
	public URL getClickThroughUrl(){
		return this.clickThroughUrl;
	}
	
	public void setClickTrackingUrl(URL clickTrackingUrl){
		this.clickTrackingUrl = clickTrackingUrl;
	}
	
	public URL getClickTrackingUrl(){
		return this.clickTrackingUrl;
	}
	
	public void setUrlsByType(Map<VastAd.TrackingEvent, List<URL>> urlsByType){
		this.urlsByType = urlsByType;
	}
	
	public Map<VastAd.TrackingEvent, List<URL>> getUrlsByType(){
		return this.urlsByType;
	}
}
