/*
 * Drives MainActivity and BackgroundService under Robolectric to check when the SIP account
 * registers again and what a refused registration does. Each test stores a user, adds a probe
 * listener to the service's static endpoint manager and sets up the main screen. It then plays
 * Android's part by creating the service the app asked for. The probe counts registrations
 * answered with 200, and the tests wait on that counter through idleUntil, so each new
 * registration must raise it by exactly one. tearDown destroys screen and service, releases the
 * endpoint and removes the probe, so the next test starts clean.
 */
package com.galrara.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.galrara.fragments.ErrorDialogFragment;
import com.galrara.utils.Shared.PrefKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnRegStateParam;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicInteger;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: re-registration on connectivity and the app's broadcasts; a refused registration. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationStateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<BackgroundService> service;
    /** Counts the accepted registrations that the engine reports. */
    private final AtomicInteger accepted = new AtomicInteger();
    /**
     * Only onRegState does anything. A null state or any code other than 200 (SIP OK) leaves the
     * count unchanged, so refused registrations are never counted.
     */
    private final SipEventListener probe = new SipEventListener() {
        @Override
        public void onRegState(SipAccount.RegState regState) {
            if (regState != null && regState.getCode().swigValue() == 200) {
                accepted.incrementAndGet();
            }
        }

        @Override
        public void onIncomingCall(ActiveCall call) {
        }

        @Override
        public void onCall(Call2 call) {
        }

        @Override
        public void onMessage(CallInfo2 info) {
        }
    };

    @After
    public void tearDown() {
        // main is set by startMainScreen, which every test calls first, so it is not null-checked;
        // service stays null only if hostStartsService failed before building it.
        main.pause().stop().destroy();
        if (service != null) {
            // The endpoint is released before the service is destroyed, and the probe is removed
            // because endpointManager is static and outlives this test instance.
            service.get().releaseEndpoint();
            service.destroy();
        }
        BackgroundService.endpointManager.removeListener(probe);
    }

    /** Android's part: creates the service the app asked for, and starts it when start is set. */
    private void hostStartsService(boolean start) {
        // getNextStartedService consumes the request, so each call here handles exactly one start
        // the app asked for; with no request the intent is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(BackgroundService.class, intent).create();
        if (start) {
            // Flags 0 and start id 1; without this the service exists but never receives a start
            // command.
            service.startCommand(0, 1);
        }
    }

    /**
     * Order matters: the user is stored before MainActivity reads its preferences, and the probe
     * is added before the activity and service exist, so it sees their first registration.
     */
    private void startMainScreen(boolean atServer, boolean startService) throws Exception {
        RegisteredUser.create(atServer);
        BackgroundService.endpointManager.addListener(probe);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        hostStartsService(startService);
    }

    private void assertRegistrationOpens() throws Exception {
        // Waits up to 10 s for any started activity, then requires it to be RegisterActivity1, the
        // stored number gone and no account left in the endpoint manager.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        assertEquals(RegisterActivity1.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getSharedPreferences(PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE)
                .getString(PrefKey.FULL_NUMBER.getValue(), null));
        assertNull(BackgroundService.endpointManager.getAccount());
    }

    @Test
    public void reRegistersOnConnectivityAndOnTheAppsBroadcasts() throws Exception {
        startMainScreen(true, true);
        // A count of 1 together with isRegistered marks the first registration from the service
        // start; each later step then waits for exactly one more.
        idleUntil(() -> accepted.get() == 1 && BackgroundService.getInstance().isRegistered(), 15000);

        // A connectivity broadcast that reports the network present must bring the second
        // registration.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idleUntil(() -> accepted.get() == 2, 10000);

        // The app's own REGISTER broadcast must bring the third.
        app.sendBroadcast(new Intent("com.galrara.app.REGISTER"));
        idleUntil(() -> accepted.get() == 3, 10000);

        // a running service is not started again; a stopped one is, and registers
        app.sendBroadcast(new Intent("com.galrara.app.RESTART_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        // No start request while the service runs.
        assertNull(shadowOf(app).getNextStartedService());
        // Once the service is gone, the same broadcast asks for a start, which hostStartsService
        // answers, and the new service makes the fourth registration.
        service.destroy();
        app.sendBroadcast(new Intent("com.galrara.app.RESTART_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        hostStartsService(true);
        idleUntil(() -> accepted.get() == 4 && BackgroundService.getInstance().isRegistered(), 10000);
    }

    /** The registrar refuses the stored credentials: they are cleared and registration opens. */
    @Test
    public void unauthorizedClearsCredentialsAndOpensRegistration() throws Exception {
        // atServer false leaves the number unknown to the server, so the service's registration is
        // refused.
        startMainScreen(false, true);
        assertRegistrationOpens();
    }

    /**
     * A 580 Precondition Failure (PJSIP_SC_PRECONDITION_FAILURE), as the engine raises it for the
     * account: the error dialog shows the text named by the reason; OK clears and opens registration.
     */
    @Test
    public void preconditionFailureShowsTheReasonThenOpensRegistration() throws Exception {
        // The service is created but not started, so the only registration state seen is the one
        // fed in below.
        startMainScreen(true, false);
        // The three-argument constructor of OnRegStateParam is reached by reflection. It is given
        // 580 and the reason string that names the expected string resource.
        Constructor<OnRegStateParam> param =
                OnRegStateParam.class.getDeclaredConstructor(int.class, String.class, int.class);
        param.setAccessible(true);
        // A new SipAccount with an empty config receives the state directly, as the engine would
        // deliver it.
        new SipAccount(new AccountConfig()).onRegState(param.newInstance(580, "not_an_accepted_number", 0));
        // Idling the main looper runs whatever the state handling posted, so the error dialog is
        // shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ErrorDialogFragment error =
                (ErrorDialogFragment) main.get().getFragmentManager().findFragmentByTag("errorFragment");
        assertEquals(app.getString(R.string.not_an_accepted_number),
                ((TextView) error.getDialog().findViewById(R.id.textViewError)).getText().toString());
        // Tapping OK is what clears the credentials and opens registration, checked next.
        error.getDialog().findViewById(R.id.buttonErrorOk).performClick();
        assertRegistrationOpens();
    }
}
