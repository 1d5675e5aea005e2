// Stand-in for the Facebook SDK's app events (AppEventsLogger): activation is logged, not sent.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "activate " + context.getClass().getSimpleName());
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "deactivate " + context.getClass().getSimpleName());
    }
}
