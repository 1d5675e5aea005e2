/*
 * Drives RegisterActivity2's check by an incoming call. RegistrationSteps brings a new number to
 * that screen with the call option, and SmsCheckTest.outbox supplies the number the call is
 * expected from. ring fakes the system's ringing broadcast. A matching caller fills the code field
 * and opens DobAndGenderActivity with the PIN taken from the caller's last four digits. Any other
 * caller is hung up through the server, and nothing is registered. tearDown closes
 * RegistrationSteps after each test.
 */
package com.galrara.app;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.galrara.StubServerRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the missed-call check on RegisterActivity2 (PinCallReceiver). */
@RunWith(RobolectricTestRunner.class)
public class MissedCallCheckTest {

    @After
    public void tearDown() {
        RegistrationSteps.close();
    }

    @Test
    public void callFromTheServerSubmitsItsPinAndOpensDobAndGender() throws Exception {
        String number = StubServerRun.newNumber();
        RegisterActivity2 activity = RegistrationSteps.toRegisterActivity2(number, 1, "callDialog");
        // The expected caller is read for this account, and the test rings with exactly that
        // number.
        String caller = SmsCheckTest.outbox(number);

        ring(caller);

        assertEquals(caller, ((TextView) activity.findViewById(R.id.textValidationCode)).getText().toString());
        DobAndGenderActivity dob = RegistrationSteps.open(DobAndGenderActivity.class);
        @SuppressWarnings("unchecked")
        HashMap<String, String> values = (HashMap<String, String>) dob.getIntent().getSerializableExtra("mapUserValues");
        // The PIN is the caller's last four characters: a caller ending in 4821 gives "4821".
        assertEquals(caller.substring(caller.length() - 4), values.get("pin_code"));
        assertEquals(number, values.get("username"));
    }

    @Test
    public void otherCallersAreHungUpAndSubmitNothing() throws Exception {
        String number = StubServerRun.newNumber();
        RegistrationSteps.toRegisterActivity2(number, 1, "callDialog");
        String caller = SmsCheckTest.outbox(number);
        // The current count of hangup-call requests is the baseline, so each check counts only the
        // hangups this test causes.
        int hangups = RegistrationSteps.requests("hangup-call", number);

        // a caller without the prefix
        ring("+441632960123");
        StubServerRun.idleUntil(() -> RegistrationSteps.requests("hangup-call", number) == hangups + 1, 10000);
        // the prefix, but last digits whose hash is not the one the server sent
        String last = caller.substring(caller.length() - 1);
        ring(caller.substring(0, caller.length() - 1) + (last.equals("9") ? "0" : "9"));
        StubServerRun.idleUntil(() -> RegistrationSteps.requests("hangup-call", number) == hangups + 2, 10000);

        // Neither wrong caller produced a register request or started the next screen.
        assertEquals(0, RegistrationSteps.requests("register", number));
        assertNull(shadowOf(RegistrationSteps.app()).peekNextStartedActivity());
    }

    /** The phone rings: the system's phone-state broadcast. */
    private static void ring(String caller) {
        RegistrationSteps.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, caller));
        // Robolectric delivers broadcasts on the main looper, so idling runs the receiver before
        // the caller returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
