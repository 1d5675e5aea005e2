package com.galrara.ad;

import android.net.Uri;

/**
 * A media file's Uri with its type, width and height. Fields keep Java defaults (null, 0) until
 * set.
 */
public class AdItem {

	private Uri	 uri;
	private String type;
	private int width;
	private int height;

	/** Creates a new instance */
	public AdItem() {
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
