/*
 * On any broadcast it receives, asks the running BackgroundService to start registration. When no
 * service instance exists, the broadcast is ignored.
 */
package com.galrara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RegisterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("RegisterReceiver", "registering..");

        if (BackgroundService.getInstance() != null) {
            BackgroundService.getInstance().startRegistration();
        }
    }
}
