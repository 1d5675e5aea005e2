package com.galrara.ad;

import android.net.Uri;

/**
 * A Uri with a label, offset and length. Fields keep Java defaults (null, 0) until set.
 */
public class AdItem {

	private Uri	 uri;
	private String label;
	private int offset;
	private int length;

	/** Creates a new instance */
	public AdItem() {
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
