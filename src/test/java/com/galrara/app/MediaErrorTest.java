package com.galrara.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.galrara.StubServerRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.galrara.StubServerRun.idleUntil;
import static com.galrara.StubServerRun.newNumber;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the SIP engine reports a media error on a call. */
@RunWith(RobolectricTestRunner.class)
public class MediaErrorTest {
    private RegisteredApp device;

    @Before
    public void setUp() throws Exception {
        device = new RegisteredApp();
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /** Raises a media state on the engine's thread, as ActiveCall.onCallMediaState does. */
    private static void mediaState(Call2.CallState state) throws Exception {
        Thread engine = new Thread(() -> {
            for (SipEventListener listener : SipEngine.listeners) {
                listener.onCall(new Call2(Call2.MediaType.AUDIO, state));
            }
        });
        engine.start();
        engine.join();
        RegisteredApp.advance(1000);
    }

    private static boolean reported(String caller) {
        try {
            String reports = StubServerRun.get("/stub/requests?action=error-report");
            return reports.contains("mediaStatus=ERROR") && reports.contains(caller);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void mediaErrorShowsSnackbarAndIsReported() throws Exception {
        // The device is on Wi-Fi, named as Android names it (the host's default network has no names).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        String caller = newNumber();
        CallActivity call = device.incomingCall(caller);
        call.findViewById(R.id.buttonAccept).performClick();
        View timer = call.findViewById(R.id.chronometerCallDuration);
        idleUntil(() -> timer.getVisibility() == View.VISIBLE, 10000);
        View screen = call.getWindow().getDecorView();
        String text = call.getString(R.string.media_error_on_call);

        // Active media is no error.
        mediaState(Call2.CallState.ACTIVE);
        assertFalse(RegisteredApp.shows(screen, text));

        mediaState(Call2.CallState.ERROR);
        assertTrue(RegisteredApp.shows(screen, text));
        idleUntil(() -> reported(caller), 10000);
        call.findViewById(R.id.buttonHangup).performClick();
    }
}
