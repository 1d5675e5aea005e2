// Stand-in for the Branch SDK (BranchUniversalObject): the Branch link service can't be had
// here, so the share link is built on the device from the object's fields and the link
// properties, all carried in its query. The .invalid host is never contacted.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    private String canonicalIdentifier = null;
    private String title = null;
    private String description = null;
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE mode) {
        // there is no search index here to list the content in
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 Branch.BranchLinkCreateListener callback) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("id", canonicalIdentifier);
        query.put("title", title);
        query.put("description", description);
        query.put("channel", linkProperties.getChannel());
        query.put("feature", linkProperties.getFeature());
        query.putAll(linkProperties.getControlParams());
        query.putAll(metadata);
        Uri.Builder link = new Uri.Builder().scheme("https").authority("link.invalid").path("/");
        for (Map.Entry<String, String> e : query.entrySet())
            if (e.getValue() != null)
                link.appendQueryParameter(e.getKey(), e.getValue());
        // The listener runs on the caller's thread, with a null error, before generateShortUrl
        // returns. Branch builds the link through its server and reports it later.
        callback.onLinkCreate(link.build().toString(), null);
    }
}
