// Stand-in for Twitter core (TwitterCore): there is no Fabric start-up here, so it holds the app's
// auth config itself, made from its own stand-in consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore instance = null;

    private final TwitterAuthConfig authConfig;

    TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /**
     * This never throws. TwitterCore throws IllegalStateException when Fabric has not been
     * started.
     */
    public static synchronized TwitterCore getInstance() {
        if (instance == null)
            instance = new TwitterCore(new TwitterAuthConfig("stand-in-consumer-key", "stand-in-consumer-secret"));
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }
}
