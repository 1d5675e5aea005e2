/*
 * Launches MainActivity through the package's launch intent with a SIM serial set on the shadow
 * TelephonyManager, first to record that SIM and then with another serial. Only the second launch
 * must bring the SIM notice, and registration must start only after the notice is accepted.
 */
package com.galrara.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.galrara.fragments.SimChangedDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: another SIM than the registered one brings the notice, then registration. */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launchWithSim(String serial) {
        // The serial must be set before the activity is built, since the launch reads it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    @Test
    public void otherSimLeadsToRegistration() throws Exception {
        RegisteredUser.create(false);
        // the first start takes the SIM in the phone as the registered one
        ActivityController<MainActivity> main = launchWithSim("8944100000000000011");
        // No notice on the first launch, where the SIM is taken as the registered one.
        assertNull(main.get().getFragmentManager().findFragmentByTag("simMissingDialog"));
        main.pause().stop().destroy();
        // Clears what the first launch started, so the null check below sees only the second
        // launch.
        shadowOf(app).clearNextStartedActivities();

        main = launchWithSim("8944100000000000012");
        MainActivity activity = main.get();
        // Waits up to 2 s for the notice to be added.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("simMissingDialog") != null, 2000);
        SimChangedDialogFragment notice =
                (SimChangedDialogFragment) activity.getFragmentManager().findFragmentByTag("simMissingDialog");
        // Nothing is started while the notice shows; registration waits for the tap.
        assertNull(shadowOf(app).getNextStartedActivity());
        notice.getDialog().findViewById(R.id.simMissingAccept).performClick();
        // The accept tap starts RegisterActivity1.
        assertEquals(RegisterActivity1.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop().destroy();
    }
}
