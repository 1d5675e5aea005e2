// Stand-in for the Facebook SDK (FacebookSdk): the Facebook service can't be had here, so
// initialising is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "initialised for " + context.getPackageName());
    }
}
