/*
 * Checks the recent calls tab in three ways. The first test takes a missed call from a synced
 * contact through the stub server, the notification it raises, and the tab opened by tapping it.
 * The second logs a call from a number that is no contact straight into the database. The third
 * binds RecentsAdapter rows directly. nextStarted pulls intents from Robolectric's
 * started-activity queue until it finds one for the wanted screen, and row scrolls and lays out
 * the RecyclerView until it finds the row that shows a given text.
 */
package com.galrara.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrara.PhoneContacts;
import com.galrara.StubServerRun;
import com.galrara.app.BackgroundService;
import com.galrara.app.CallActivity;
import com.galrara.app.ContactActivity;
import com.galrara.app.MainActivity;
import com.galrara.app.RegisteredApp;
import com.galrara.app.R;
import com.galrara.adapters.RecentsAdapter;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.PhoneNumberInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: a missed call in the recent calls tab, opened from its notification. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTabTest {
    private RegisteredApp device;
    /**
     * The activity opened from the notification has its own controller. tearDown destroys it
     * before closing the device.
     */
    private ActivityController<MainActivity> history;

    @After
    public void tearDown() {
        if (history != null) {
            history.pause().stop().destroy();
        }
        if (device != null) {
            device.close();
        }
    }

    private static Intent nextStarted(Application app, Class<?> screen) {
        Intent intent;
        // Intents for other screens are taken from the queue and discarded, so the returned intent
        // is the first one for the wanted screen.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    /** The row whose view shows the text; earlier tests' calls may be listed too. */
    private static View row(RecyclerView list, int viewId, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // After each scroll, the list is measured and laid out at a fixed 1000 by 2000 size,
            // so that the holder for position i is bound and findViewHolderForAdapterPosition has
            // a view to return.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (text.contentEquals(((TextView) row.findViewById(viewId)).getText())) {
                return row;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void missedCallShowsInRecentsAndOpensTheContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ann = StubServerRun.newNumber();
        PhoneContacts.install().add("31", "Ann", ann, false);
        device = new RegisteredApp();
        String me = device.number;
        // The test waits until Ann's contact is synced, so that the incoming call is matched to
        // her.
        StubServerRun.idleUntil(() -> DatabaseHelper.getInstance().getContactByNumber(ann) != null, 15000);

        // Ann calls and nobody answers
        StubServerRun.get("/stub/call?to=" + me.replace("+", "%2B") + "&from=" + ann.replace("+", "%2B"));
        StubServerRun.idleUntil(() -> BackgroundService.currentCall != null, 10000);
        // CallActivity is built from the intent the app started for the incoming call. It is never
        // answered, which leads to the notification polled for below.
        Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StubServerRun.idleUntil(() -> shadowOf(notifications).getNotification(1) != null, 15000);

        // the notification opens the recent calls tab, which clears it
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        history = Robolectric.buildActivity(MainActivity.class, tap).setup();
        RecyclerView recents = history.get().findViewById(R.id.recyclerViewRecents);
        StubServerRun.idleUntil(() -> recents.getAdapter() != null && recents.getAdapter().getItemCount() > 0, 10000);
        assertNull(shadowOf(notifications).getNotification(1));
        // Opening the tab also empties the missed-calls preferences, besides cancelling the
        // notification.
        assertTrue(app.getSharedPreferences("missed_calls_sharedpreferences", 0).getAll().isEmpty());

        row(recents, R.id.textViewRecentName, "Ann").performClick();
        Intent open = nextStarted(app, ContactActivity.class);
        // "31" is the lookup key Ann was given when the phone contacts were installed.
        assertEquals("31", open.getStringExtra("lookupKey"));
    }

    @Test
    public void unknownNumberShowsItsNumberAndOpensItsOwnContactScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String stranger = StubServerRun.newNumber();
        // a call from a number that is no contact, logged before the screen opens
        DatabaseHelper.getInstance().insertCallLog(stranger, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 5000);
        device = new RegisteredApp();
        MainActivity main = device.main.get();
        ((ViewPager) main.findViewById(R.id.viewPagerWithFragments)).setCurrentItem(1);
        RecyclerView recents = main.findViewById(R.id.recyclerViewRecents);
        StubServerRun.idleUntil(() -> recents.getAdapter() != null && recents.getAdapter().getItemCount() > 0, 10000);
        // A number that belongs to no contact is shown in international form. The test expects
        // that text both in textViewLetter and as the name on the contact screen.
        String shown = PhoneNumber.formatInternational(stranger, "");
        row(recents, R.id.textViewLetter, shown).performClick();
        ContactActivity screen = Robolectric.buildActivity(ContactActivity.class,
                nextStarted(app, ContactActivity.class)).setup().get();
        assertEquals(shown, ((TextView) screen.findViewById(R.id.textViewContactName)).getText().toString());
        // The contact screen lists just the one logged call.
        assertEquals(1, ((ListView) screen.findViewById(R.id.listViewContactCalls)).getAdapter().getCount());
    }

    @Test
    public void recycledRowShowsItsOwnNameAndType() {
        // A bare Activity is enough as the adapter's context, so no registration or stub server is
        // needed for this test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String ann = StubServerRun.newNumber();
        DatabaseHelper.getInstance().saveContacts(Arrays.asList(new Contact("Ann",
                new ArrayList<>(Arrays.asList(new PhoneNumber(ann, false, 2))), "41", 0)));
        ArrayList<PhoneNumberInfo> calls = new ArrayList<>();
        for (String number : new String[]{ann, StubServerRun.newNumber()}) {
            // as DatabaseHelper.readCallLogs fills them
            PhoneNumberInfo call = new PhoneNumberInfo();
            call.setNumber(number);
            call.setType(number.equals(ann) ? 2 : -1);
            call.setContactId(CallLog.Calls.INCOMING_TYPE);
            calls.add(call);
        }
        RecentsAdapter adapter = new RecentsAdapter(activity, calls);
        // One holder is bound to position 1, then 0, then 1 again. This shows that Ann's name and
        // her visible type label do not carry over when the holder is reused for the other number.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        TextView name = holder.itemView.findViewById(R.id.textViewRecentName);
        View type = holder.itemView.findViewById(R.id.textViewPhoneNumberTypeRecentTab);
        adapter.onBindViewHolder(holder, 1);
        // The number whose type is -1 gets no type label, and its name is left empty.
        assertEquals(View.GONE, type.getVisibility());
        assertEquals("", name.getText().toString());
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Ann", name.getText().toString());
        assertEquals(View.VISIBLE, type.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", name.getText().toString());
    }
}
