/*
 * Simulates calls from a far end to an account that RegisteredApp has registered. It then checks
 * the call screen, the call log in DatabaseHelper, the missed-call notification and the per-caller
 * missed counter in shared preferences. Each test gets a fresh RegisteredApp in setUp, which is
 * closed in tearDown. ring opens the call screen and checks its ringing state. Tests wait for
 * BackgroundService.currentCall to become null before asserting on the log or preferences, because
 * that marks a call as fully ended.
 */
package com.galrara.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.galrara.StubServerRun.idleUntil;
import static com.galrara.StubServerRun.newNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: a far end calls the registered account. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Built fresh for every test, so calls and the call log from one test are tied to that test's
     * own device.
     */
    private RegisteredApp device;

    @Before
    public void setUp() throws Exception {
        device = new RegisteredApp();
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /** The far end calls; the call screen opens ringing and shows the caller's number. */
    private CallActivity ring(String caller) throws Exception {
        // The screen must show the accept button and the incoming text straight away; every test
        // relies on starting from this ringing state.
        CallActivity call = device.incomingCall(caller);
        assertEquals(View.VISIBLE, call.findViewById(R.id.buttonAccept).getVisibility());
        assertEquals(call.getString(R.string.incoming_call),
                ((TextView) call.findViewById(R.id.textViewCallState)).getText().toString());
        return call;
    }

    /**
     * Reads the call_type of the first row getRecentCallsFor returns for the number, or -1 when
     * there is none, so a missing log entry fails the equality checks rather than throwing. The
     * Contact carries only the number. Try-with-resources closes the cursor on both paths.
     */
    private static int lastCallType(String number) {
        try (Cursor log = DatabaseHelper.getInstance().getRecentCallsFor(new Contact(null, number))) {
            return log.moveToFirst() ? log.getInt(log.getColumnIndex("call_type")) : -1;
        }
    }

    @Test
    public void answeredCallConnectsAndIsLoggedAsIncoming() throws Exception {
        String caller = newNumber();
        CallActivity call = ring(caller);
        call.findViewById(R.id.buttonAccept).performClick();
        View timer = call.findViewById(R.id.chronometerCallDuration);
        // Accepting connects asynchronously, and the duration timer becoming visible is the sign
        // the call is up.
        idleUntil(() -> timer.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, call.findViewById(R.id.buttonAccept).getVisibility());

        call.findViewById(R.id.buttonHangup).performClick();
        // Waiting for currentCall to clear makes sure the call has ended before its log row is
        // read.
        idleUntil(() -> BackgroundService.currentCall == null, 10000);
        // 1 is the call_type this test expects for an answered incoming call.
        assertEquals(1, lastCallType(caller));
        NotificationManager nm = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
        // An answered call leaves no notification behind.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** With the main screen gone, the service opens the call screen itself, in a task of its own. */
    @Test
    public void callWithNoMainScreenOpensTheCallScreen() throws Exception {
        // With the main screen destroyed first, only the service is left to open the call screen.
        device.main.pause().stop().destroy();
        CallActivity call = ring(newNumber());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as a service.
        assertTrue((call.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        call.findViewById(R.id.buttonHangup).performClick();
        idleUntil(() -> BackgroundService.currentCall == null, 10000);
    }

    /** Unanswered calls count as missed and are notified; a rejected one is not counted. */
    @Test
    public void unansweredCallIsMissedButRejectedCallIsNot() throws Exception {
        String caller = newNumber();
        CallActivity call = ring(caller);
        NotificationManager nm = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
        // The far end gives up after 3 s.
        idleUntil(() -> shadowOf(nm).getNotification(1) != null, 15000);
        Notification missed = shadowOf(nm).getNotification(1);
        assertEquals("1 Missed Call", missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From 1 person", missed.extras.getString(Notification.EXTRA_TEXT));
        // 3 is the call_type logged here for an unanswered call.
        assertEquals(3, lastCallType(caller));
        // The counter is keyed by the caller's number, and a single missed call leaves it at 1.
        assertEquals(1, device.app.getSharedPreferences("missed_calls_sharedpreferences", 0).getInt(caller, 0));
        // The call screen is only finishing once the clock has been advanced by 2000 after the
        // miss.
        RegisteredApp.advance(2000);
        assertTrue(call.isFinishing());

        String other = newNumber();
        CallActivity rejected = ring(other);
        // Hanging up while the call still rings rejects it.
        rejected.findViewById(R.id.buttonHangup).performClick();
        idleUntil(() -> BackgroundService.currentCall == null, 10000);
        // The rejected caller gets no counter entry, and the notification still reads one missed
        // call, so a rejection neither adds to nor resets it.
        assertFalse(device.app.getSharedPreferences("missed_calls_sharedpreferences", 0).contains(other));
        assertEquals("1 Missed Call", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
