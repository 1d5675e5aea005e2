package com.galrara.ad;

import android.util.Log;

import com.galrara.utils.HttpRequestTask;
import com.galrara.utils.XmlDownloadTask;

import org.w3c.dom.Document;

/**
 * Downloads VAST XML and follows wrapper URLs, merging each level into the next, up to a redirect
 * limit.
 */
public class VastLoader extends XmlDownloadTask {
	private static final String logTag = VastLoader.class.getName();
	private AdLoadListener listener = null;
	private VastAd previousAd = null;
	private short redirectCount = 0;

	private enum LoadError {
		PARSE_ERROR, DOC_ERROR, FORMAT_ERROR, TOO_MANY_REDIRECTS_ERROR, VAST_ERROR_TAG_ERROR
	}

	@Override
    protected void onPostExecute(Object result) {
        this.onDocumentLoaded((Document)result);
    }

	public VastLoader(AdLoadListener listener) {
		this.listener = listener;
	}

	private VastLoader(AdLoadListener listener, VastAd previousAd,
			short redirectCount) {
		this.listener = listener;
		this.previousAd = previousAd;
		this.redirectCount = redirectCount;
	}

	@Override
	protected void onDocumentLoaded(Document document) {
		super.onDocumentLoaded( document );

		if ( !(document == null) ) {
			Log.d(logTag, "XML was downloaded with success.");
			
			VastParser parser = new VastParser();
			VastAd ad = parser.parse( document );
			
			if ( !(ad == null) ) {
				// An error URL on an ad that lacks tracking or impressions counts as a VAST error
				// response. The URL is pinged and the load fails.
				if (ad.getErrorUrl() != null
						&& (ad.getTrackingEvents() == null || ad
								.getImpressionUrls() == null)) {
					// Vast error tag
					new HttpRequestTask("GET").execute(ad.getErrorUrl()
							.toString());
					if (listener != null) listener.onAdLoadFailed(LoadError.VAST_ERROR_TAG_ERROR);
				} else {
					if (previousAd != null) {
						// Merging previousAd into the new ad lets impressions and tracking from every
						// wrapper level accumulate. For the same event, the outer wrapper's URL
						// wins.
						ad.merge(previousAd);
					}
					if ( !(ad.getWrapperUrl() == null) ) {
						// The first load has count 0, so wrappers are followed at counts 1 to 3,
						// and a fourth wrapper fails. That allows at most four documents.
						if (redirectCount + 1 < 4) {
							new VastLoader(listener, ad,
									(short) (redirectCount + 1)).execute(ad
									.getWrapperUrl().toString());
						} else {

							//the ad mediator is redirecting far too often
							if (listener != null) listener.onAdLoadFailed(LoadError.TOO_MANY_REDIRECTS_ERROR);
						}
					} else {
						if (listener != null) listener.onAdLoaded(ad);
					}
				}
			} else {
				Log.e(logTag, "The ad could not be created due too error in parseAd method(check also if the doc has the right format!).");
				if (listener != null) listener.onAdLoadFailed(LoadError.PARSE_ERROR);
			}
		} else {
			Log.e(logTag, "XML was not able to download.");
			if (listener != null) listener.onAdLoadFailed(LoadError.DOC_ERROR);
		}
	}

	/**
	 * Clears the listener only when it matches the one given, and only on this instance. Follow-up
	 * loaders already started keep their own reference. A detached load ends without a callback.
	 */
	public void detachListener(AdLoadListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}
}
