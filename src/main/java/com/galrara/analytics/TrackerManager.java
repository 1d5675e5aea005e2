package com.galrara.analytics;

import android.content.Context;

import com.galrara.app.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Granular control over how we interact with Google'sAnalytics API.
 */
public class TrackerManager {
    /**
     * Read from resources on first use and never reread; every tracker type is created from this
     * one property id.
     */
    private static String propertyId = null;

    /** Supported Analytics tracker configurations */
    public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER }

    /** Trackers (Google API) specific to this application */
    public static HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    /**
     * Returns the requested tracker
     * @param context Context of application or singleton
     * @param trackerId One of the supported tracker types
     */
    synchronized public static Tracker getTracker(Context context, TrackerType trackerId) {
            // init property id
            if(propertyId == null)
                propertyId = context.getResources().getString(R.string.property_id);

        // Retrieve tracker only if it's not already
        if (!trackers.containsKey(trackerId)) {
            // Google Analytics instance
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

            // Create new tracker
            Tracker t;
            // All three branches call newTracker with the same property id, so the tracker types
            // differ only by their key in the map.
            if (trackerId == TrackerType.APP_TRACKER)
                t = analytics.newTracker(propertyId);
            else if (trackerId == TrackerType.GLOBAL_TRACKER)
                t = analytics.newTracker(propertyId);
            else
                t = analytics.newTracker(propertyId);

            // Cached per type, so later calls return the same Tracker. The method is synchronized
            // so two threads cannot both create one for a type.
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    /**
     * Sends a screen view through the shared APP_TRACKER and resolves the property id first if no
     * tracker has been created yet.
     */
    public static void sendScreen(Context context, String screenName){
        // init property id
        if(propertyId == null)
            propertyId = context.getResources().getString(R.string.property_id);

        // Get tracker.
        Tracker t = getTracker(context, TrackerManager.TrackerType.APP_TRACKER);


        // Screen name / analytics.
        if (t != null) {
            // 1. Set the screen name on the tracker.
            t.setScreenName(screenName);

            // 2. Send a screenview hit.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        t.enableAdvertisingIdCollection(true);
    }
    /**
     * Sends one event through APP_TRACKER with the given category, action, label and value.
     */
    public static void sendEvent(Context context, String category, String action, String label, int value){
        // init property id
        if(propertyId == null)
            propertyId = context.getResources().getString(R.string.property_id);

        // Get tracker.
        Tracker t = getTracker(context, TrackerManager.TrackerType.APP_TRACKER);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

}
