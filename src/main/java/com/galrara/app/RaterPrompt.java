package com.galrara.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrara.utils.Shared;

/**
 * Shows a dialog box to prompt the user to rate our app.
 * The method showRaterIfNeeded() checks whether the rater has been shown or not, and triggers
 * the dialog box if it hasn't been shown before.
 * The method showRater() shows the rater regardless of whether it has been shown before.
 */

public class RaterPrompt {

    /**
     * Shows the rater only while the shown flag is unset. The editor goes to RateDialog; nothing
     * here sets that flag.
     */
    public static void showRaterIfNeeded(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        boolean raterWasShown = settings.getBoolean(Shared.PrefKey.RATER_WAS_SHOWN.getValue(), false);
        if (!raterWasShown) {
            showRater(context, settings.edit());
        }
    }

    public static void showRater(final Context context, final SharedPreferences.Editor prefsEditor) {
        new RateDialog(context, prefsEditor).show();
    }
}
