/*
 * Robolectric tests of the rating prompt that MainActivity shows on coming to the front with a
 * stored call count at or past the threshold. resumeWithCalls writes the count, creates or
 * re-resumes the activity, and returns the latest dialog, which may be one shown earlier. The
 * tests show that showing the prompt resets the count to 0, that Rate opens the store and stops
 * later prompts, and that "Not now" lets the prompt come back.
 */
package com.galrara.app;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galrara.utils.Shared.PrefKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the rating prompt when the call count reaches calls_for_rater_show (5). */
@RunWith(RobolectricTestRunner.class)
public class RaterPromptTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so counts written here are what MainActivity sees
     * when it resumes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
    private ActivityController<MainActivity> main;

    @Before
    public void registered() throws Exception {
        RegisteredUser.create(false);
    }

    @After
    public void closeMainScreen() {
        main.pause().stop().destroy();
    }

    /** The count that the calls left behind, then the main screen coming back to the front. */
    private Dialog resumeWithCalls(int calls) {
        // commit writes synchronously, so the count is in place before the activity is created or
        // resumed.
        prefs.edit().putInt(PrefKey.NUMBER_OF_CALLS.getValue(), calls).commit();
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        } else {
            // Pausing and resuming the existing activity runs the resume check again without
            // building a second MainActivity.
            main.pause().resume();
        }
        // ShadowDialog returns the last dialog ever shown, so a resume that shows nothing returns
        // the previous one; the tests compare identity to tell the cases apart.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void promptAtTheThresholdOpensTheStoreAndIsNotShownAgain() {
        Dialog rater = resumeWithCalls(5);
        assertTrue(rater instanceof RateDialog);
        assertTrue(rater.isShowing());
        // -1 as the default tells a missing key apart from the reset value 0.
        assertEquals(0, prefs.getInt(PrefKey.NUMBER_OF_CALLS.getValue(), -1));

        rater.findViewById(R.id.buttonRate).performClick();
        assertFalse(rater.isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.google_play), store.getDataString());

        // rated: reaching the count again shows nothing, and the count starts over
        assertSame(rater, resumeWithCalls(5));
        assertEquals(0, prefs.getInt(PrefKey.NUMBER_OF_CALLS.getValue(), -1));
    }

    /** A count past the threshold shows it too; closing it with "Not now" lets it come back. */
    @Test
    public void aCountPastTheThresholdShowsItAndClosingKeepsItComing() {
        // 4 is below the threshold, so no prompt appears and the count is left as it was.
        assertFalse(resumeWithCalls(4) instanceof RateDialog);
        assertEquals(4, prefs.getInt(PrefKey.NUMBER_OF_CALLS.getValue(), -1));

        Dialog rater = resumeWithCalls(6);
        assertTrue(rater instanceof RateDialog);
        assertEquals(0, prefs.getInt(PrefKey.NUMBER_OF_CALLS.getValue(), -1));
        rater.findViewById(R.id.buttonCloseRater).performClick();
        assertFalse(rater.isShowing());

        Dialog again = resumeWithCalls(5);
        assertTrue(again instanceof RateDialog);
        // "Not now" only closed the first dialog; the next qualifying resume builds a new
        // RateDialog.
        assertNotSame(rater, again);
        assertTrue(again.isShowing());
    }
}
