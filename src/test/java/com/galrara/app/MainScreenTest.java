/*
 * Checks MainActivity against the stub server in three situations. In the first, a registered
 * device shows tabs, menu and the update banner and pulls profile, prefix and parameter data. In
 * the second, a screen is closed before its update check answers. In the third, the service starts
 * before any number is stored, so the LogoutView banner reports offline until connectivity returns
 * and registration succeeds. The server is started before each test. tearDown closes whichever
 * setup the test used: the RegisteredApp, or the hand-built main screen and service, whose
 * endpoint is released before the service is destroyed.
 */
package com.galrara.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.galrara.StubServerRun;
import com.galrara.profile.UserProfile;
import com.galrara.utils.Shared.PrefKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the main screen of a registered user, and the banner while unregistered or offline. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set only by the registered-user test; tearDown skips it when null.
     */
    private RegisteredApp device;
    /**
     * Set together with service by the banner test only, and tearDown destroys both when service
     * is non-null.
     */
    private ActivityController<MainActivity> main;
    private ServiceController<BackgroundService> service;

    @Before
    public void startServer() throws Exception {
        StubServerRun.start();
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.close();
        }
        if (service != null) {
            main.pause().stop().destroy();
            service.get().releaseEndpoint();
            service.destroy();
        }
    }

    @Test
    public void registeredUserSeesTabsMenuAndUpdateBannerAndGetsServerData() throws Exception {
        device = new RegisteredApp();
        String number = device.number;
        MainActivity activity = device.main.get();
        Context app = RuntimeEnvironment.getApplication();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Contacts", tabs.getTabAt(0).getText());
        assertEquals("Recent", tabs.getTabAt(1).getText());
        assertEquals("Dialer", tabs.getTabAt(2).getText());
        assertNotNull(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.account));
        // A registered user on a working network gets no LogoutView banner.
        assertEquals(View.GONE, activity.findViewById(R.id.logoutView).getVisibility());

        // the server names 9.0, newer than the app's 1.0
        View update = activity.findViewById(R.id.checkUpdateView);
        // The update check answers over the network, so the test waits for the banner. The same
        // banner view then carries the update text in its textViewLogoutView.
        StubServerRun.idleUntil(() -> update.getVisibility() == View.VISIBLE, 10000);
        assertEquals(app.getString(R.string.a_new_version_is_available),
                ((TextView) update.findViewById(R.id.textViewLogoutView)).getText().toString());

        // Both conditions must hold: a matching +44 number and a non-matching +33 number. This
        // way, neither an empty prefix list nor one that matches everything passes.
        StubServerRun.idleUntil(() -> PstnPrefixes.matchesPstnPrefix("+447700900123")
                && !PstnPrefixes.matchesPstnPrefix("+33612345678"), 10000);
        // The profile id arrives from the server first, and is then compared with the id the
        // server returns for this number through subscriber-info.
        StubServerRun.idleUntil(() -> new UserProfile(app).getId() != null, 10000);
        assertTrue(StubServerRun.post("subscriber-info", "data-action", "get", "phone_number", number)
                .contains("\"id\":\"" + new UserProfile(app).getId() + "\""));

        // the parameters are synced shortly after the screen resumes: the hash, then the list
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The sync is treated as done once registration_process_steps reads exactly "SCD". After
        // that, the stored parameter hash must be non-empty.
        StubServerRun.idleUntil(() -> "SCD".equals(app.getSharedPreferences(PrefKey.PROVISIONING.getValue(),
                Context.MODE_PRIVATE).getString("registration_process_steps", null)), 10000);
        assertTrue(app.getSharedPreferences(PrefKey.PROVISIONING.getValue(), Context.MODE_PRIVATE)
                .getString(PrefKey.PARAMS_DATA_HASH__PREF.getValue(), "").length() > 0);

        // a newer main screen keeps the service's messages when the older one closes
        ActivityController<MainActivity> newer = Robolectric.buildActivity(MainActivity.class).setup();
        // its own update check answers before the screens close, while a main screen takes it
        View newerUpdate = newer.get().findViewById(R.id.checkUpdateView);
        StubServerRun.idleUntil(() -> newerUpdate.getVisibility() == View.VISIBLE, 10000);
        device.main.pause().stop().destroy();
        // mainHandler is static, so destroying the older screen must leave it set while the newer
        // one is alive.
        assertNotNull(MainActivity.mainHandler);
        newer.pause().stop().destroy();
    }

    @Test
    public void mainScreenClosedBeforeItsUpdateCheckAnswersTakesTheAnswerQuietly() throws Exception {
        RegisteredUser.create(true);
        // AsyncTask runs one task at a time, so the screen's update check waits until it is closed
        CountDownLatch closed = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one after another, so this task holds the only worker until
        // the latch opens. The screen's update-check task queues behind it.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... none) {
                try {
                    closed.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        // The screen goes through its whole lifecycle and is destroyed while its update check is
        // still queued.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Opening the latch releases the blocker, so the queued update check now runs for a
        // destroyed screen.
        closed.countDown();
        // a task queued after the update check finishes after its answer (9.0, newer) is taken
        AsyncTask<Object, Object, Object> last = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... none) {
                return null;
            }
        }.execute();
        // This task finishing proves the earlier update check finished first. The test passes only
        // if nothing in that path throws.
        StubServerRun.idleUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED, 10000);
    }

    @Test
    public void bannerShowsWhileOfflineAndUnregisteredAndGoesWhenRegistered() throws Exception {
        // the service runs (started at boot) before a number is stored, so nothing is registered
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records the start, so the intent is taken back and the service is
        // created and given a start command by hand (flags 0, start id 1).
        app.startService(new Intent(app, BackgroundService.class));
        service = Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The number is stored only after the service has started, so the service has nothing
        // registered at that point.
        RegisteredUser.create(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The live network info is kept for restoring later, then cleared so the device appears
        // offline when the screen is built.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        LogoutView banner = main.get().findViewById(R.id.logoutView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.network_unavailable),
                ((TextView) banner.findViewById(R.id.textViewLogoutView)).getText().toString());

        // back online: the app registers and the banner goes
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // EXTRA_NO_CONNECTIVITY set to false tells the connectivity receivers the network is back,
        // which triggers registration.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        StubServerRun.idleUntil(() -> banner.getVisibility() == View.GONE, 15000);
        assertTrue(BackgroundService.getInstance().isRegistered());
    }
}
