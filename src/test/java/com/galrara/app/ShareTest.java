/*
 * Checks the share link built from the profile id, shared once from MainActivity's menu and once
 * from the prompt that message 5 to MainActivity's handler brings. It also checks that a recent
 * share keeps the prompt away after a call. Both paths are read through sharedText, which takes
 * the chooser intent the app started. The timestamps BranchShareHelper keeps are compared with a
 * time taken just before, and -1 stands for not yet. The first test builds its own main screen,
 * the second uses RegisteredApp, and close tears down whichever exists.
 */
package com.galrara.app;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import android.view.View;

import com.galrara.StubServerRun;
import com.galrara.ad.AdCache;
import com.galrara.profile.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the share link built from the profile id, shared from the menu and from the prompt after a call. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private RegisteredApp device;

    @After
    public void close() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (device != null) {
            device.close();
        }
    }

    /** The shared text of the chooser that the app started last. */
    static String sharedText(Application app) {
        // getNextStartedActivity consumes the intent, so each call reads the next share; the
        // chooser must wrap an ACTION_SEND intent carrying the text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuAndPromptShareTheLinkWithTheProfileId() throws Exception {
        RegisteredUser.create(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // the profile fetch brings the id the server gave at registration, and the link is built from it
        idleUntil(() -> new UserProfile(app).getId() != null, 10000);
        // Read after the fetch, so the expected referral holds the id the server returned.
        String referral = "referred_by=" + new UserProfile(app).getId();

        shadowOf(main.get()).clickMenuItem(R.id.shareCustomButton);
        assertTrue(sharedText(app).contains(referral));

        // the prompt that CallActivity asks for after a call
        long before = System.currentTimeMillis();
        // Message 5 with no object goes to the static MainActivity.mainHandler; idling the main
        // looper lets the handler show the dialog before it is read.
        Message.obtain(MainActivity.mainHandler, 5, null).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ShareDialog);
        assertTrue(prompt.isShowing());
        // before was taken just ahead of the request, so a value at least that large shows this
        // prompt set the asked time, while the shared time is still -1.
        assertTrue(BranchShareHelper.getLastAskedToShare() >= before);
        assertEquals(-1, BranchShareHelper.getLastShared());

        prompt.findViewById(R.id.buttonShare).performClick();
        // The share button dismisses the prompt and starts the chooser, which also sets the shared
        // time.
        assertFalse(prompt.isShowing());
        assertTrue(sharedText(app).contains(referral));
        assertTrue(BranchShareHelper.getLastShared() >= before);
    }

    /** A share an hour ago keeps the prompt away after a long call, though the user was never asked. */
    @Test
    public void noPromptAfterACallWhileTheLastShareIsRecent() throws Exception {
        device = new RegisteredApp();
        // 3600000 ms is one hour back.
        BranchShareHelper.setLastShared(System.currentTimeMillis() - 3600000);
        // Waits for a loaded ad, since the call screen's close-ad button is tapped after hangup.
        idleUntil(() -> AdCache.getInstance().getLoadedAd() != null, 15000);
        device.main.get().onCall(StubServerRun.newNumber());
        ActivityController<CallActivity> call = device.callScreen();
        // Robolectric time is moved 3.1 s, and the timer must show, meaning the call is up before
        // its length counts.
        RegisteredApp.advance(3100);
        View timer = call.get().findViewById(R.id.chronometerCallDuration);
        idleUntil(() -> timer.getVisibility() == View.VISIBLE, 15000);
        // 31 s more makes the call a long one.
        RegisteredApp.advance(31000);
        call.get().findViewById(R.id.buttonHangup).performClick();
        idleUntil(() -> BackgroundService.currentCall == null, 10000);
        // 1.6 s after hangup the ad is closed, and after 0.5 s more the call screen must be
        // finishing.
        RegisteredApp.advance(1600);
        call.get().findViewById(R.id.buttonCloseAd).performClick();
        RegisteredApp.advance(500);
        assertTrue(call.get().isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        // -1 shows the user was never asked during this test.
        assertEquals(-1, BranchShareHelper.getLastAskedToShare());
        call.pause().stop().destroy();
    }
}
