/*
 * Static helpers that the registration tests call in order. launch sets the preferences, SIM and
 * country and runs MainActivity; open builds each activity the app started; next and accept play
 * the user's taps; close tears everything down. opened and service are static and outlive a test,
 * so every test must call close afterwards. Otherwise the next test inherits open screens, a
 * running SIP endpoint and a set countryIndex.
 */
package com.galrara.app;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.galrara.StubServerRun;
import com.galrara.utils.Shared.PrefKey;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's and the user's part of registration up to the screen that a test starts from:
 * the app launched after its tutorial, with a SIM in the phone and the UK picked, each screen that
 * the app starts opened as Android would, and close() leaving nothing running.
 */
final class RegistrationSteps {
    /**
     * Every controller built by open, in order, so closeScreens can tear them all down.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set only when MainActivity asked for the service; close releases it and sets it back to
     * null.
     */
    private static ServiceController<BackgroundService> service;

    private RegistrationSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
    }

    /**
     * Launches the app: MainActivity starts the service and RegisterActivity1. attempt is the
     * registration attempt counter that earlier attempts left (steps SCD: 0 SMS, 1 call, 2 Digits).
     */
    static RegisterActivity1 launch(int attempt) throws Exception {
        StubServerRun.start();
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimSerialNumber("8944100000000000001");
        prefs().edit().putBoolean(PrefKey.TUTORIAL_SHOWN.getValue(), true)
                .putInt(PrefKey.REGISTRATION_ATTEMPT_COUNTER.getValue(), attempt).commit();
        // countryIndex is a static field of RegisterActivity1, set before the screen exists; close
        // resets it to -1.
        RegisterActivity1.countryIndex = Arrays.asList(app().getResources().getStringArray(R.array.CountryCodes)).indexOf("44,GB");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        Intent start = shadowOf(app()).getNextStartedService();
        // start is null when MainActivity asked for no service, and then none is built.
        if (start != null) {
            service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        }
        // the registration screen clears the task
        main.destroy();
        return open(RegisterActivity1.class);
    }

    /** Opens the next activity that the app started, which must be of the given class. */
    static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        // Waits up to 15 s for a start request. The next line consumes it, so successive calls
        // take the app's requests in the order they were made.
        StubServerRun.idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // An intent with FLAG_ACTIVITY_CLEAR_TASK closes every earlier screen first, as Android
        // clears the task.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            closeScreens();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // the window manager's word that the window shows, which Robolectric leaves out on SDK 35
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        opened.add(controller);
        return controller.get();
    }

    /**
     * Types the number and taps Next; the SIP 401 for a new subscriber brings the prompt of the
     * selected method (tag), which the user accepts.
     */
    static void next(RegisterActivity1 activity, String number, String tag) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextLoginNumber)).setText(number.substring(3));
        // The field gets the number without its first three characters, so the number must be at
        // least three long or substring throws.
        activity.findViewById(R.id.imageViewNext).performClick();
        accept(activity, tag);
    }

    /** Waits for the prompt with the tag and taps its accept button. */
    static void accept(Activity activity, String tag) throws InterruptedException {
        // The prompt counts as ready only once its fragment exists and its dialog is showing,
        // since the accept button lives in that dialog.
        StubServerRun.idleUntil(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        }, 15000);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(R.id.smsInfoAccept).performClick();
    }

    /** Registration up to RegisterActivity2, for the method that attempt selects. */
    static RegisterActivity2 toRegisterActivity2(String number, int attempt, String tag) throws Exception {
        next(launch(attempt), number, tag);
        return open(RegisterActivity2.class);
    }

    /** How many requests of the action the server had for the number. */
    static int requests(String action, String number) {
        try {
            // Splits the server's answer on "=" plus the number followed by a comma or closing
            // brace. With limit -1, trailing empty pieces are kept, so pieces minus one counts the
            // matches; text holding the number twice splits into three pieces, giving 2. The
            // backslash makes the number's first character, such as a leading +, literal in the
            // regex. Checked exceptions are rethrown unchecked.
            return StubServerRun.get("/stub/requests?action=" + action).split("=\\" + number + "[,}]", -1).length - 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Each screen goes through pause, stop and destroy, as leaving it would.
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Closes every screen opened and releases the SIP engine, as leaving the app does. */
    static void close() {
        // Screens close before the endpoint is released. service is nulled so a second close skips
        // it, and countryIndex goes back to -1 for the next launch.
        closeScreens();
        if (service != null) {
            service.get().releaseEndpoint();
            service.destroy();
            service = null;
        }
        RegisterActivity1.countryIndex = -1;
    }
}
