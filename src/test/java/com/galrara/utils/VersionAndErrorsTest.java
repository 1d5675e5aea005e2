/*
 * Covers two parts of utils. The first is Version's ordering, which compares each dot-separated
 * group as a number, counts missing groups as zero, and keeps equals and hashCode consistent with
 * that ordering. The second is Shared.getErrorMessage, which turns a server error key into text,
 * shows unknown keys as they are, and adds a waiting time given in milliseconds as whole minutes.
 */
package com.galrara.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The version order the update check rests on, and the server's error keys as the user reads them. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndErrorsTest {

    @Test
    public void versionsCompareNumericallyGroupByGroup() {
        // Comparing by number, 9 is less than 10, whereas comparing the strings would put "1.10"
        // before "1.9".
        assertEquals(-1, new Version("1.9").compareVersions(new Version("1.10")));
        // "2" counts as 2.0.0, so the third group decides: 1 > 0.
        assertEquals(1, new Version("2.0.1").compareVersions(new Version("2")));
        assertEquals(0, new Version("1.2").compareVersions(new Version("1.2.0")));
        assertTrue(new Version("1.0").equals(new Version("1")));
        // "1.0" and "01" both reduce to the single group 1, so their hashes must match just as
        // equals does.
        assertEquals(new Version("1.0").hashCode(), new Version("01").hashCode());
        assertFalse(new Version("1.0").equals(new Version("1.0.1")));
        try {
            // A group with letters is refused by the constructor, and reaching the empty catch is
            // what makes the test pass.
            new Version("1.0-beta");
            fail("a version with letters was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void errorKeysBecomeTheirMessages() {
        Context context = RuntimeEnvironment.getApplication();
        // A key with known text ignores the third argument, which is null here.
        assertEquals("This number is already registered", Shared.getErrorMessage(context, "number_taken", null));
        // keys the app has no text for are shown as they came
        assertEquals("some_new_error", Shared.getErrorMessage(context, "some_new_error", ""));
    }

    @Test
    public void waitingTimeIsShownInWholeMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        String key = "authentication_cycle_not_finish";
        String text = "Verification is still in progress. Please try again in";
        // 300000 ms divided by 60000 gives 5, shown with the plural "minutes".
        assertEquals(text + " 5 minutes", Shared.getErrorMessage(context, key, "300000"));
        // 30000 ms is half a minute, yet it is shown as "1 minute" in the singular.
        assertEquals(text + " 1 minute", Shared.getErrorMessage(context, key, "30000"));
        // no time given: the key itself
        assertEquals(key, Shared.getErrorMessage(context, key, null));
    }
}
