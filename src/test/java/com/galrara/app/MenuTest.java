/*
 * Walks the main screen's toolbar menu for a registered user. Contact us starts a VIEW intent for
 * the contact link. Logout clears the SIP account, sends the user to RegisterActivity1 and
 * finishes the screen. Quit, on a freshly launched screen, finishes it and kills the process. The
 * service is built by hand from the intent the launch recorded, and it must be registered before
 * the menu is used. It is released and destroyed only at the end, after both screens are gone.
 */
package com.galrara.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the main screen's menu: contact us, logout and quit. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * The main looper is idled before the action so any posted menu setup has run, and after it so
     * the action's effects land. performIdentifierAction returns false when no item handles the
     * id, which fails the assertion.
     */
    private static void select(MainActivity main, int item) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactUsLogoutAndQuit() throws Exception {
        RegisteredUser.create(true);

        ActivityController<MainActivity> main = launch();
        // Launching the main screen starts BackgroundService, and its recorded intent is used to
        // build the service.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<BackgroundService> service =
                Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        idleUntil(() -> service.get().isRegistered(), 15000);

        select(main.get(), R.id.contactUsOnWeb);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app.getString(R.string.contact_us_link), web.getDataString());

        select(main.get(), R.id.action_logout);
        // After logout the shared endpoint manager holds no account.
        assertNull(BackgroundService.endpointManager.getAccount());
        assertEquals(RegisterActivity1.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();

        // The relaunch reuses the still-running service from the first screen.
        main = launch();
        select(main.get(), R.id.action_quit);
        assertTrue(main.get().isFinishing());
        // ShadowProcess records Process.killProcess calls rather than acting on them, so the test
        // JVM survives the quit.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        main.pause().stop().destroy();
        service.get().releaseEndpoint();
        service.destroy();
    }
}
