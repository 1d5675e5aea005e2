/*
 * Listens for connectivity changes and, when a network is connected or connecting, asks an
 * existing background service to start SIP registration again; with no connectivity it only logs.
 */
package com.galrara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {
    public static final String TAG = NetworkStateReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");
        // Broadcasts without extras are ignored.
        if (intent.getExtras() != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                Log.i(TAG, "Network " + ni.getTypeName() + " connected");

                // Does nothing when the service is not running; no service is started from here.
                if (BackgroundService.getInstance() != null) {
                    BackgroundService.getInstance().startRegistration();
                }
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.i(TAG, "There's no network connectivity.");
            }
        }
    }
}
