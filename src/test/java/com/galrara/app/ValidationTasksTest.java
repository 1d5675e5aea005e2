/*
 * Runs each registration request task against the local server and turns every listener callback
 * into one string in outcome. await polls until that string appears, then clears it, so the next
 * request starts from null. Each test starts a task, awaits its string and compares it, so a
 * callback that never comes fails in idleUntil after 10 s. Failures are written as key|extra, and
 * the no-server cases post to port 9 on the local host.
 */
package com.galrara.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.galrara.StubServerRun;
import com.galrara.utils.Shared;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The registration requests' answers as their listeners get them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTasksTest {
    /**
     * The base URL; each task appends its action name.
     */
    private static final String API = StubServerRun.HTTP + "/webapi?action=";
    private String outcome;

    @Before
    public void setUp() throws Exception {
        StubServerRun.start();
        // A fresh null for each test, since await waits for any non-null value.
        outcome = null;
    }

    /**
     * Names and values alternate: an odd count throws on the last name, and a repeated name keeps
     * its later value.
     */
    private static HashMap<String, String> params(String... namesAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Reading and clearing together means each answer is consumed once; a second await for the
     * same request would time out.
     */
    private String await() throws Exception {
        StubServerRun.idleUntil(() -> outcome != null, 10000);
        String result = outcome;
        outcome = null;
        return result;
    }

    private final SmsValidationTask.SmsValidationListener sms = new SmsValidationTask.SmsValidationListener() {
        public void onSmsRequested() {
            outcome = "sent";
        }

        public void onFailed(String key, String extra) {
            outcome = key + "|" + extra;
        }
    };

    private final ReverseCliTask.ReverseCliListener cli = new ReverseCliTask.ReverseCliListener() {
        public void onValidated(String prefix, String pinHash) {
            // Success gives the prefix and only the pin hash's length, so the check does not
            // depend on the hash's value.
            outcome = prefix + " " + pinHash.length();
        }

        public void onFailed(String key, String extra) {
            outcome = key + "|" + extra;
        }
    };

    private final DigitsValidationTask.DigitsValidationListener digits = new DigitsValidationTask.DigitsValidationListener() {
        public void onSuccess() {
            outcome = "allowed";
        }

        public void onFailed(String key, String extra) {
            outcome = key + "|" + extra;
        }
    };

    private final RegistrationTask.RegistrationListener registration = new RegistrationTask.RegistrationListener() {
        public void onRegistrationSucceeded() {
            outcome = "registered";
        }

        public void onFailed(String message, String detail) {
            // Only the message is kept; the detail is dropped.
            outcome = message;
        }
    };

    @Test
    public void verificationRequestsSucceedOrHandOnTheServersError() throws Exception {
        String number = StubServerRun.newNumber();
        new SmsValidationTask(params("phone", number, "deviceId", "d"), sms).execute(API + "request-sms");
        assertEquals("sent", await());
        // asked again within the cycle: the error key with the time left
        new SmsValidationTask(params("phone", number, "deviceId", "d"), sms).execute(API + "request-sms");
        // Digits are stripped, so whatever time is left compares as an empty extra.
        assertEquals("authentication_cycle_not_finish|", await().replaceAll("\\d", ""));

        new ReverseCliTask(params("phone", number, "deviceId", "d"), cli).execute(API + "request-reversecli");
        // The expected string is the prefix, a space, then the hash length 40.
        assertEquals("+44207946 40", await());
        // A number only two digits long is refused as not valid.
        new ReverseCliTask(params("phone", "12", "deviceId", "d"), cli).execute(API + "request-reversecli");
        assertEquals("not_a_valid_number|", await());

        new DigitsValidationTask(params("phone", number, "deviceId", "d"), digits).execute(API + "attempt-digits");
        assertEquals("allowed", await());
        String taken = StubServerRun.newNumber();
        // Registering the second number first makes the digits attempt find it taken.
        StubServerRun.registerSubscriber(taken, "secret");
        new DigitsValidationTask(params("phone", taken, "deviceId", "d"), digits).execute(API + "attempt-digits");
        assertEquals("number_taken|", await());

        // no server answering: the generic key
        new SmsValidationTask(params("phone", number), sms).execute("http://127.0.0.1:9/webapi?action=request-sms");
        // The extra is null, and string concatenation writes it as "null".
        assertEquals("unable_to_communicate|null", await());
    }

    @Test
    public void registrationSucceedsWithTheCodeAndMarksTheSim() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone-state permission and a SIM serial let a successful registration store the
        // serial, which is checked below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8944100000000000001");
        // the launcher activity, past the tutorial, as the app starts before registering
        app.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).edit()
                .putBoolean(Shared.PrefKey.TUTORIAL_SHOWN.getValue(), true).commit();
        // MainActivity is only created, as the app is before registering, not taken through the
        // whole setup.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create();

        String number = StubServerRun.newNumber();
        StubServerRun.post("request-sms", "phone", number, "deviceId", "d");
        String sms = StubServerRun.get("/stub/outbox?number=" + number.replace("+", "%2B"));
        // Here the code is the last six characters of the outbox text.
        String code = sms.substring(sms.length() - 6);

        // The code is swapped for 000000, or for 111111 when it already is 000000, so this first
        // attempt always fails.
        new RegistrationTask(params("username", number, "password", "pw", "verification_code", "000000".equals(code) ? "111111" : "000000"),
                registration, app).execute(API + "register");
        assertEquals("The verification code is wrong", await());

        new RegistrationTask(params("username", number, "password", "pw", "verification_code", code), registration, app)
                .execute(API + "register");
        assertEquals("registered", await());
        // Only the successful registration is expected to have stored a non-empty SIM serial.
        assertNotEquals("", app.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE)
                .getString(Shared.PrefKey.SIM_SERIAL_NUMBER.getValue(), ""));

        new RegistrationTask(params("username", number), registration, app).execute("http://127.0.0.1:9/webapi");
        // An unreachable server gives this message to onFailed.
        assertEquals("Could not reach the server", await());
        main.destroy();
    }
}
