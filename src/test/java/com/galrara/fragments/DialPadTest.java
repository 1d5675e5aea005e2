/*
 * Runs the dial pad on a RegisteredApp backed by the stub server. The first test waits for the
 * PSTN prefix state, turns to the dial pad, clicks digit keys through dial, and checks the
 * formatting, delete, the call key's two rejection toasts and the CallActivity intent for an
 * accepted number. The second starts MainActivity from an ACTION_DIAL intent and checks that the
 * dial pad opens already filled.
 */
package com.galrara.fragments;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.galrara.StubServerRun;
import com.galrara.app.CallActivity;
import com.galrara.app.MainActivity;
import com.galrara.app.RegisteredApp;
import com.galrara.app.PstnPrefixes;
import com.galrara.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the dial pad's keys, formatting for the stored country, and the call key's checks. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    private RegisteredApp device;
    /**
     * The array is indexed by digit value, so dial can look a key up as DIGITS[key - '0'].
     */
    private static final int[] DIGITS = {R.id.buttonDialer0, R.id.buttonDialer1, R.id.buttonDialer2,
            R.id.buttonDialer3, R.id.buttonDialer4, R.id.buttonDialer5, R.id.buttonDialer6,
            R.id.buttonDialer7, R.id.buttonDialer8, R.id.buttonDialer9};

    @After
    public void tearDown() {
        if (device != null) {
            device.close();
        }
    }

    /**
     * Only '+' and the digits 0 to 9 are valid here, because any other character indexes DIGITS
     * out of range.
     */
    private static void dial(View pad, String keys) {
        for (char key : keys.toCharArray()) {
            pad.findViewById(key == '+' ? R.id.buttonDialerPlus : DIGITS[key - '0']).performClick();
        }
    }

    @Test
    public void dialPadFormatsAndCallsOnlyValidNumbersWithinThePrefixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device = new RegisteredApp();
        MainActivity main = device.main.get();
        // The test polls until the French number no longer matches any prefix, which is the state
        // the "not possible yet" toast below depends on.
        StubServerRun.idleUntil(() -> !PstnPrefixes.matchesPstnPrefix("+33612345678"), 10000);
        ((ViewPager) main.findViewById(R.id.viewPagerWithFragments)).setCurrentItem(2);
        StubServerRun.idleUntil(() -> main.findViewById(R.id.editTextPhoneNumber) != null, 5000);
        // Every key is then looked up from this one root view.
        View pad = main.findViewById(R.id.buttonDialerCall).getRootView();
        EditText input = main.findViewById(R.id.editTextPhoneNumber);

        // a UK number as dialled at home is shown in international form for the stored country
        dial(pad, "07700900123");
        assertEquals("+44 7700 900123", input.getText().toString());
        View delete = pad.findViewById(R.id.buttonDialerDelete);
        delete.performClick();
        // With no cursor set, delete removes the last digit, so "+44 7700 900123" becomes "+44
        // 7700 90012".
        assertEquals("+44 7700 90012", input.getText().toString());
        delete.performLongClick();
        assertEquals("", input.getText().toString());

        // no such country code: not a number at all
        dial(pad, "+999123");
        pad.findViewById(R.id.buttonDialerCall).performClick();
        assertEquals(app.getString(R.string.not_a_valid_number), ShadowToast.getTextOfLatestToast());
        delete.performLongClick();
        dial(pad, "+33612345678");
        pad.findViewById(R.id.buttonDialerCall).performClick();
        assertEquals(app.getString(R.string.calls_to_this_country_are_not_possible_yet), ShadowToast.getTextOfLatestToast());
        // Both refusals start nothing, so the queue of started activities is still empty.
        assertNull(shadowOf(app).getNextStartedActivity());

        delete.performLongClick();
        dial(pad, "07700900123");
        pad.findViewById(R.id.buttonDialerCall).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The extra holds the number in E.164 form, with no spaces, even though the field shows it
        // formatted.
        assertEquals("+447700900123", call.getStringExtra("phoneNumber"));
    }

    @Test
    public void dialIntentOpensTheDialPadWithTheNumber() throws Exception {
        device = new RegisteredApp();
        // "%2B" in the tel URI decodes to '+', so the dial pad gets "+447700900123".
        MainActivity dial = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B447700900123"))).setup().get();
        try {
            assertEquals(2, ((ViewPager) dial.findViewById(R.id.viewPagerWithFragments)).getCurrentItem());
            assertEquals("+44 7700 900123",
                    ((EditText) dial.findViewById(R.id.editTextPhoneNumber)).getText().toString());
        } finally {
            dial.finish();
        }
        // a number given before the dial pad is drawn is filtered as a typed one is
        MainActivity odd = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B44%2B7700900123"))).setup().get();
        assertEquals("+44 7700 900123", ((EditText) odd.findViewById(R.id.editTextPhoneNumber)).getText().toString());
        odd.finish();
    }
}
