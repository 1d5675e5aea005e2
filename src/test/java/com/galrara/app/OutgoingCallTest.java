/*
 * Places an outgoing call from a registered device and follows it through the whole call screen.
 * The prefetched VAST ad plays and is tracked, and the call rings and connects with audio. The
 * speaker and volume keys act on AudioManager, and the volume level is stored. Hanging up logs and
 * counts the call, and afterwards the ad's companion, the share dialog and the feedback prompt
 * appear. A TextWatcher on the state text records every state shown, because the ringing state is
 * gone by the time the timer shows. The second test deletes the SIP account first, so placing the
 * call fails and the screen ends.
 */
package com.galrara.app;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galrara.ad.AdCache;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;
import com.galrara.utils.Shared;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.galrara.StubServerRun.idleUntil;
import static com.galrara.StubServerRun.newNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12: an outgoing call, with the VAST ad before it and the prompts after it. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private RegisteredApp device;

    @Before
    public void setUp() throws Exception {
        device = new RegisteredApp();
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    @Test
    public void adPlaysThenCallConnectsEndsAndIsLogged() throws Exception {
        // MainActivity prefetched an ad from the ad server (job 22); the call plays it.
        idleUntil(() -> AdCache.getInstance().getLoadedAd() != null, 15000);
        // The ad's id builds the tracking paths the stub server must receive.
        String adId = AdCache.getInstance().getLoadedAd().getAdId();
        String ad = "/ad/track?ad=" + adId;
        String callee = newNumber();
        // The server's settings ask for feedback on calls to this prefix.
        device.app.getSharedPreferences(Shared.PrefKey.PROVISIONING.getValue(), 0).edit()
                .putString("feedback_override", callee.substring(0, 7)).commit();

        device.main.get().onCall(callee);
        ActivityController<CallActivity> controller = device.callScreen();
        CallActivity call = controller.get();
        // The listener is attached before start() so that state texts set early in the lifecycle
        // are also captured.
        List<String> states = new ArrayList<>();
        ((TextView) call.findViewById(R.id.textViewCallState)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                states.add(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        // The ad view is showing as soon as the screen is visible, before the call is placed.
        assertEquals(View.VISIBLE, call.findViewById(R.id.viewAd).getVisibility());
        RegisteredApp.advance(3100);
        // All three tracking hits (start, complete and impression) must reach the stub server.
        idleUntil(() -> RegisteredApp.tracked(ad + "&event=start") && RegisteredApp.tracked(ad + "&event=complete")
                && RegisteredApp.tracked("/ad/impression?ad=" + adId), 10000);

        View timer = call.findViewById(R.id.chronometerCallDuration);
        idleUntil(() -> timer.getVisibility() == View.VISIBLE, 15000);
        // The recorded list is the failure message, so a miss shows every state the screen passed
        // through.
        assertTrue(states.toString(), states.contains(call.getString(R.string.ringing)));
        // the far end's answer has audio: no media error
        assertFalse(RegisteredApp.shows(call.getWindow().getDecorView(), call.getString(R.string.media_error_on_call)));

        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.buttonSpeakerToggle).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // the volume keys' new level is kept (the host's audio service moves no level: set here)
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL), device.app.getSharedPreferences(
                Shared.PrefKey.GALRARA.getValue(), 0).getLong(Shared.PrefKey.VOLUME_LEVEL.getValue(), -1));

        // Advancing 31000 gives the call a duration of at least 31000 in the log.
        RegisteredApp.advance(31000);
        call.findViewById(R.id.buttonHangup).performClick();
        // The state text switches to the end status as soon as hangup is clicked, before the call
        // is torn down.
        assertEquals(call.getString(R.string.call_end_status_default),
                ((TextView) call.findViewById(R.id.textViewCallState)).getText().toString());
        idleUntil(() -> BackgroundService.currentCall == null, 10000);

        Cursor log = DatabaseHelper.getInstance().getRecentCallsFor(new Contact(null, callee));
        assertTrue(log.moveToFirst());
        // 2 is the call_type this test expects for an outgoing call.
        assertEquals(2, log.getInt(log.getColumnIndex("call_type")));
        assertTrue(log.getLong(log.getColumnIndex("duration")) >= 31000);
        log.close();
        // This device had made no earlier call, so the call counter reads exactly 1.
        assertEquals(1, device.app.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), 0)
                .getInt(Shared.PrefKey.NUMBER_OF_CALLS.getValue(), -1));

        // After the call the companion shows; closing it leaves the call screen with the prompts.
        RegisteredApp.advance(1600);
        idleUntil(() -> RegisteredApp.tracked(ad + "&event=companionView"), 10000);
        call.findViewById(R.id.buttonCloseAd).performClick();
        RegisteredApp.advance(500);
        // Closing the ad finishes the call screen. The share dialog and, because the override
        // prefix matched, the feedback prompt on the main screen follow.
        assertTrue(call.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(RegisteredApp.shows(device.main.get().getWindow().getDecorView(),
                call.getString(R.string.call_feedback)));
        controller.pause().stop().destroy();

        // a call screen started without a call closes quietly
        Robolectric.buildActivity(CallActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void callThatCannotBePlacedEnds() throws Exception {
        // the account is gone from the SIP stack by the time the call is placed
        BackgroundService.endpointManager.account.delete();
        device.main.get().onCall(newNumber());
        ActivityController<CallActivity> controller = device.callScreen();
        CallActivity call = controller.get();
        controller.start().postCreate(null).resume().visible();
        RegisteredApp.advance(3100);
        TextView state = call.findViewById(R.id.textViewCallState);
        // getText returns a CharSequence, so contentEquals compares the text whatever its type.
        idleUntil(() -> call.getString(R.string.call_end_status_default).contentEquals(state.getText()), 10000);
        controller.pause().stop().destroy();
    }
}
