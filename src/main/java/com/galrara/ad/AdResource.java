/*
 * Pairs a URL string with one of three resource kinds; the protected fields let subclasses set
 * them directly.
 */
package com.galrara.ad;

public class AdResource {
	protected ResourceType type;
	protected String url;
	
	public enum ResourceType{
		STATIC_RESOURCE, IFRAME_RESOURCE, HTML_RESOURCE;
	}
	
	public String getUrl(){
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setType(ResourceType type) {
		this.type = type;
	}
	
	public ResourceType getType(){
		return this.type;
	}
	
}
