/*
 * Follows the app's own navigation: it builds each activity the app starts from its intent and
 * stops when one starts no other. Nothing is asserted. The output is the app's log and the
 * sequence of screen names.
 */
package com.galrara;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example, not a test: does the host's part and no more. Robolectric creates
 * the application, this starts the launcher activity as Android would, and then each activity that
 * the app itself starts, printing the app's log and the name of each screen that shows.
 * Run: mvn -q test -Dtest=LaunchApp (with the stub server started as the README says).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // The app's Log calls go to standard output, so the run shows them.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the manifest's launcher intent, as the home screen would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
            // An activity that finishes itself in onCreate goes no further, as on a device.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            System.out.println("screen: " + screen.getSimpleName());
            // Takes the next activity the app asked to start, or null when it started none, which
            // ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
