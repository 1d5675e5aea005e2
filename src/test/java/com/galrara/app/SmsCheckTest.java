/*
 * Runs registration up to RegisterActivity2 with attempt 0 and the smsDialog prompt, then delivers
 * SMS broadcasts built as raw PDUs to the app's receiver. The code comes from the server's outbox
 * for the number. The right code must lead to DobAndGenderActivity with the number, and unrelated
 * text must send no register request. A wrong code must show the failure string, and a wait that
 * runs out must move to the call prompt. tearDown calls RegistrationSteps.close because its static
 * state outlives each test.
 */
package com.galrara.app;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galrara.StubServerRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the SMS check on RegisterActivity2 (SmsCodeReceiver). */
@RunWith(RobolectricTestRunner.class)
public class SmsCheckTest {

    @After
    public void tearDown() {
        RegistrationSteps.close();
    }

    @Test
    public void smsWithTheCodeRegistersAndOpensDobAndGender() throws Exception {
        String number = StubServerRun.newNumber();
        RegistrationSteps.toRegisterActivity2(number, 0, "smsDialog");

        receiveSms(outbox(number));

        DobAndGenderActivity dob = RegistrationSteps.open(DobAndGenderActivity.class);
        @SuppressWarnings("unchecked")
        HashMap<String, String> values = (HashMap<String, String>) dob.getIntent().getSerializableExtra("mapUserValues");
        assertEquals(number, values.get("username"));
        // Registration reached the server too: subscriber-info for the number answers with
        // success.
        assertTrue(StubServerRun.post("subscriber-info", "phone_number", number).contains("\"success\""));
    }

    @Test
    public void otherSmsIsIgnoredAndWrongCodeShowsTheServersError() throws Exception {
        String number = StubServerRun.newNumber();
        RegisterActivity2 activity = RegistrationSteps.toRegisterActivity2(number, 0, "smsDialog");
        TextView status = activity.findViewById(R.id.textViewValidationStatus);

        receiveSms("See you at 8: 123456 ok");
        shadowOf(Looper.getMainLooper()).idle();
        // No register request for the number shows the unrelated text was not taken as a code.
        assertEquals(0, RegistrationSteps.requests("register", number));

        String sms = outbox(number);
        // The code is taken as the six characters after the first ": " in the outbox text.
        String code = sms.substring(sms.indexOf(':') + 2, sms.indexOf(':') + 8);
        // The code is swapped for 000000, or for 111111 when it already is 000000, so the code
        // delivered is always wrong.
        receiveSms(sms.replace(code, code.equals("000000") ? "111111" : "000000"));
        String wrong = activity.getString(R.string.phone_number_verification_failed);
        StubServerRun.idleUntil(() -> wrong.equals(status.getText().toString()), 10000);
        // No next screen after a wrong code.
        assertNull(shadowOf(RegistrationSteps.app()).peekNextStartedActivity());
    }

    @Test
    public void timeoutMovesToTheMissedCallCheck() throws Exception {
        String number = StubServerRun.newNumber();
        RegisterActivity2 activity = RegistrationSteps.toRegisterActivity2(number, 0, "smsDialog");

        // the wait (max_sms_waiting_time, at most the 300 s default) runs out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        // The call prompt appears once the wait has run out, and accepting it asks the server for
        // the missed call.
        RegistrationSteps.accept(activity, "callDialog");
        StubServerRun.idleUntil(() -> RegistrationSteps.requests("request-reversecli", number) == 1, 10000);
        assertEquals(activity.getString(R.string.registration_call_info1),
                ((TextView) activity.findViewById(R.id.textViewVerificationInfo)).getText().toString());
    }

    static String outbox(String number) throws Exception {
        // The + is percent-encoded as %2B, because a bare + in a query string reads as a space.
        return StubServerRun.get("/stub/outbox?number=" + number.replace("+", "%2B"));
    }

    /** The SMS as the phone's radio delivers it: one GSM SMS-DELIVER PDU, 7-bit text. */
    static void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String sender = "447000000001";
        // no SMSC, SMS-DELIVER, the sender as an international number in swapped BCD
        pdu.write(0);
        pdu.write(0x04);
        // The address length counts digits, not bytes.
        pdu.write(sender.length());
        pdu.write(0x91);
        // Two digits fill each byte, the first in the low nibble: "44" gives 0x44 and "70" gives
        // 0x07. The sender must have an even number of digits, or charAt(i + 1) throws.
        for (int i = 0; i < sender.length(); i += 2) {
            pdu.write((sender.charAt(i) - '0') | (sender.charAt(i + 1) - '0') << 4);
        }
        // protocol 0, 7-bit alphabet, the time stamp
        pdu.write(0);
        pdu.write(0);
        pdu.writeBytes(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        // Each character takes 7 bits, so n characters need ceil(7n/8) bytes; 10 characters give
        // 77 / 8 = 9 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7i. Its low part is shifted into byte bit/8, and when bit
            // % 8 is over 1 the 7 bits no longer fit, so the high part spills into the next byte.
            // Character 1 starts at bit 7: its lowest bit fills bit 7 of byte 0 and its other six
            // bits, shifted right by 1, go to byte 1. The byte casts drop whatever is shifted past
            // bit 7.
            int bit = i * 7;
            packed[bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        // The user data length is given in characters (septets), not in packed bytes.
        pdu.write(text.length());
        pdu.writeBytes(packed);
        // One PDU in the pdus array, marked as 3gpp format.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        // the system sends it, holding the permission that the receiver asks of its sender
        shadowOf(RegistrationSteps.app()).grantPermissions(android.Manifest.permission.BROADCAST_SMS);
        RegistrationSteps.app().sendBroadcast(sms);
    }
}
