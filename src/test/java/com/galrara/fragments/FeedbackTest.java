/*
 * Replays the message sent to MainActivity after a call, taps the snackbar's action and works the
 * feedback dialog that opens. Each check is made against the stub server's log of call-rating
 * requests. Every line of that log is matched by callId, which is a fresh random UUID for each
 * test instance, so a test never sees another test's ratings. sentRating polls the log until this
 * call's line shows up, then returns that line.
 */
package com.galrara.fragments;

import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.RatingBar;

import com.galrara.StubServerRun;
import com.galrara.app.MainActivity;
import com.galrara.app.R;
import com.galrara.app.RegisteredUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: after a call, the snackbar's rate action opens the feedback dialog, which sends call-rating. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private ActivityController<MainActivity> main;
    private final String callId = UUID.randomUUID().toString();

    @Before
    public void startMainScreen() throws Exception {
        RegisteredUser.create(false);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void closeMainScreen() {
        main.pause().stop().destroy();
    }

    /** Plays CallActivity's feedback request after an outgoing call, taps Rate and returns the dialog. */
    private Dialog openFeedback() {
        // The three strings are the call id and the from and to numbers, which come back as
        // fromNumber and toNumber in the sent rating.
        Message msg = Message.obtain(MainActivity.mainHandler, 10, new String[]{callId, "+447700900001", "+447700900002"});
        // arg1 0 is what leads to incoming=false in the rating checked by the first test.
        msg.arg1 = 0;
        msg.sendToTarget();
        // Idling lets the handler show the snackbar before its action is clicked. The second idle
        // lets the dialog fragment commit so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FeedbackDialogFragment fragment =
                (FeedbackDialogFragment) main.get().getFragmentManager().findFragmentByTag("feedbackDialog");
        return fragment.getDialog();
    }

    private static String ratings() throws Exception {
        return StubServerRun.get("/stub/requests?action=call-rating");
    }

    /** Waits for this call's rating at the server and returns its parameters. */
    private String sentRating() throws Exception {
        StubServerRun.idleUntil(() -> {
            try {
                // A failed request to the stub counts as "not yet", so polling goes on until the
                // timeout instead of stopping the test.
                return ratings().contains(callId);
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        return ratings().lines().filter(l -> l.contains(callId)).findFirst().get();
    }

    @Test
    public void rateActionSendsTheCallRating() throws Exception {
        Dialog dialog = openFeedback();
        ((RatingBar) dialog.findViewById(R.id.ratingBarUserFeedback)).setRating(4);
        ((EditText) dialog.findViewById(R.id.editTextUserFeedback)).setText("Clear line");
        dialog.findViewById(R.id.sendFeedback).performClick();

        // Sending closes the dialog at once, before the request reaches the server.
        assertFalse(dialog.isShowing());
        String sent = sentRating();
        for (String p : new String[]{"rating=4", "description=Clear line", "incoming=false",
                "fromNumber=+447700900001", "toNumber=+447700900002"}) {
            // The full line is passed as the assertion message, so a failure shows everything that
            // was sent.
            assertTrue(sent, sent.contains(p));
        }
    }

    /** No rating is refused with a toast; a rating without a text is sent without a description. */
    @Test
    public void noRatingIsRefusedAndAnEmptyDescriptionIsLeftOut() throws Exception {
        Dialog dialog = openFeedback();
        dialog.findViewById(R.id.sendFeedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal happens only on screen: a toast appears and the dialog stays open.
        assertEquals(main.get().getString(R.string.rating_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((RatingBar) dialog.findViewById(R.id.ratingBarUserFeedback)).setRating(2);
        dialog.findViewById(R.id.sendFeedback).performClick();
        String sent = sentRating();
        // Exactly one line for this call shows that the refused attempt sent nothing.
        assertEquals(1, ratings().lines().filter(l -> l.contains(callId)).count());
        // The value must be followed by a comma or a closing brace, so "rating=2" cannot be
        // matched inside a longer number such as 20.
        assertTrue(sent, sent.contains("rating=2,") || sent.contains("rating=2}"));
        assertFalse(sent, sent.contains("description"));
    }
}
