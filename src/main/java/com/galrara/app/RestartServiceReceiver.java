/*
 * Starts BackgroundService through the application context when no instance of it exists. If one
 * is already running, the broadcast does nothing.
 */
package com.galrara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("RestartServiceReceiver", "scheduling service restart");

        if (BackgroundService.getInstance() == null) {
            Intent serviceIntent = new Intent(App.getAppContext(), BackgroundService.class);
            App.getAppContext().startService(serviceIntent);
        }
    }

}
