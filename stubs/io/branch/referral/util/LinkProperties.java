// Stand-in for the Branch SDK (LinkProperties): the channel, feature and control parameters of a
// share link.
package io.branch.referral.util;

import java.util.HashMap;

public class LinkProperties {

    private String channel = null;
    private String feature = null;
    private final HashMap<String, String> controlParams = new HashMap<String, String>();

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }
}
