/*
 * Sets up a registered user's running app for Robolectric tests: the constructor registers the
 * user, resets AdCache's static instance, waits for the ad mediator URL, makes every media file
 * play for 3 s, starts MainActivity and builds BackgroundService from the intent it recorded, then
 * waits up to 15 s for SIP registration. incomingCall has the stub server ring the account and
 * builds the CallActivity the app asked for through callScreen. close hangs up, clears
 * BackgroundService's static call state and releases the SIP endpoint, so each test using this
 * helper must call it.
 */
package com.galrara.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrara.StubServerRun;
import com.galrara.ad.AdCache;

import org.pjsip.pjsua2.CallOpParam;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the tests of a registered user's screens: a registered user (RegisteredUser) with MainActivity started
 * from the launcher, BackgroundService started as the host starts it, and the SIP account
 * registered at the stub server. Every media file on this "device" plays for 3 s.
 */
public final class RegisteredApp {
    final Application app = RuntimeEnvironment.getApplication();
    public final String number;
    public final ActivityController<MainActivity> main;
    final ServiceController<BackgroundService> service;

    public RegisteredApp() throws Exception {
        number = RegisteredUser.create(true);
        // A new app process: AdCache holds no ad and no load that an earlier test's host dropped
        // before its result came back (that left it loading for good, so nothing was prefetched).
        Field cache = AdCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        // The static field is set to null through reflection because it is private; the field's
        // name must match AdCache's.
        cache.set(null, null);
        // Play services has answered with the advertising id before the first screen asks for an ad.
        StubServerRun.idleUntil(() -> {
            try {
                return ServerConfig.getInstance().getAdMediatorUrl() != null;
            } catch (ServerConfig.AdIdUnavailableException e) {
                return false;
            }
        }, 5000);
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        // The constructor returns only after the SIP account has registered at the stub server.
        StubServerRun.idleUntil(() -> service.get().isRegistered(), 15000);
    }

    /** The CallActivity that the app asked to start, created by the host; the test shows it. */
    ActivityController<CallActivity> callScreen() {
        Intent intent;
        do {
            // Started intents for other screens are taken off the queue and skipped until the
            // CallActivity one comes up.
            intent = shadowOf(app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(CallActivity.class.getName()));
        // Only create runs here; callers drive the later lifecycle steps themselves.
        return Robolectric.buildActivity(CallActivity.class, intent).create();
    }

    /** The far end calls this account; returns the call screen that the app opens, shown. */
    CallActivity incomingCall(String caller) throws Exception {
        // '+' is encoded as %2B so the query string keeps it instead of reading it as a space.
        StubServerRun.get("/stub/call?to=" + number.replace("+", "%2B") + "&from=" + caller.replace("+", "%2B"));
        StubServerRun.idleUntil(() -> BackgroundService.currentCall != null, 10000);
        return callScreen().start().postCreate(null).resume().visible().get();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** True when a shown view under root shows the text. */
    static boolean shows(View root, String text) {
        // An invisible view hides its whole subtree, so matching children under it are never
        // reported.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the request reached the ad server; false while the server can't be read. */
    static boolean tracked(String line) {
        try {
            return StubServerRun.get("/stub/tracking").contains(line);
        } catch (Exception e) {
            return false;
        }
    }

    /** Hangs up what is left and shuts the SIP engine down, as quitting the app does. */
    public void close() {
        for (ActiveCall call : BackgroundService.calls) {
            try {
                call.hangup(new CallOpParam());
            } catch (Exception ignored) {
                // already ended
            }
        }
        // The static call list and current call are cleared so the next test starts with no calls.
        BackgroundService.calls.clear();
        BackgroundService.currentCall = null;
        BackgroundService.currentCallInfo = null;
        // A test may already have destroyed the main screen, so it is only torn down when still
        // alive.
        if (!main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        service.get().releaseEndpoint();
        service.destroy();
    }
}
