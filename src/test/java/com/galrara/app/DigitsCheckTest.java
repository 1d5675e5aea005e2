/*
 * Runs the registration flow's third check for a new number. It expects DobAndGenderActivity to
 * open with that number as the username. The server must have seen one digits attempt, a register
 * request whose digitsUserId is the number without its first character, and must now know the
 * subscriber.
 */
package com.galrara.app;

import com.galrara.StubServerRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the Digits check on RegisterActivity1. */
@RunWith(RobolectricTestRunner.class)
public class DigitsCheckTest {

    @After
    public void tearDown() {
        RegistrationSteps.close();
    }

    @Test
    public void digitsSignInRegistersTheNumberAndOpensDobAndGender() throws Exception {
        String number = StubServerRun.newNumber();
        // the third step of SCD: after the SMS and the missed call
        RegistrationSteps.next(RegistrationSteps.launch(2), number, "smsDialog");

        DobAndGenderActivity dob = RegistrationSteps.open(DobAndGenderActivity.class);
        @SuppressWarnings("unchecked")
        HashMap<String, String> values = (HashMap<String, String>) dob.getIntent().getSerializableExtra("mapUserValues");
        assertEquals(number, values.get("username"));
        // Exactly one attempt, so the check was not repeated.
        assertEquals(1, RegistrationSteps.requests("attempt-digits", number));
        assertTrue(StubServerRun.get("/stub/requests?action=register").contains("digitsUserId=" + number.substring(1)));
        assertTrue(StubServerRun.post("subscriber-info", "phone_number", number).contains("\"success\""));
    }
}
