/*
 * Places an outgoing call on a registered device to the stub server's NO_AUDIO number, then waits
 * for three effects in turn: the call connects, the call screen shows the media-error text, and
 * the server records an error report. reported queries the stub server's request log for a report
 * naming mediaStatus=NONE and the callee. Any failure counts as not yet reported, so idleUntil
 * keeps polling rather than failing on a transient error.
 */
package com.galrara.app;

import android.view.View;

import com.galrara.StubServerRun;
import com.galrara.ad.AdCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertTrue;

/** Job 21: a call whose far end answers with no usable audio shows a media error and reports it. */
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

    private static boolean reported(String callee) {
        try {
            String reports = StubServerRun.get("/stub/requests?action=error-report");
            return reports.contains("mediaStatus=NONE") && reports.contains("to=" + callee);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void callWithNoAudioShowsSnackbarAndIsReported() throws Exception {
        // The test waits for an ad in AdCache before calling, because the outgoing call path plays
        // the loaded ad first.
        idleUntil(() -> AdCache.getInstance().getLoadedAd() != null, 15000);
        device.main.get().onCall(StubServerRun.NO_AUDIO);
        ActivityController<CallActivity> controller = device.callScreen();
        // callScreen gives back a controller that is only created, and the test drives the rest of
        // the lifecycle.
        CallActivity call = controller.start().postCreate(null).resume().visible().get();
        RegisteredApp.advance(3100);
        View timer = call.findViewById(R.id.chronometerCallDuration);
        // The timer showing means the far end has answered, and only then can the media check find
        // no audio.
        idleUntil(() -> timer.getVisibility() == View.VISIBLE, 15000);

        View screen = call.getWindow().getDecorView();
        idleUntil(() -> RegisteredApp.shows(screen, call.getString(R.string.media_error_on_call)), 5000);
        idleUntil(() -> reported(StubServerRun.NO_AUDIO), 10000);
        call.findViewById(R.id.buttonHangup).performClick();
        // Waiting for currentCall to clear ends the call before the screen is destroyed.
        idleUntil(() -> BackgroundService.currentCall == null, 10000);
        controller.pause().stop().destroy();
    }
}
