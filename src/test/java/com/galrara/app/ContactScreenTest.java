/*
 * Follows a contact from the installed phone book through MainActivity's list into
 * ContactActivity. It checks the contact's numbers and call history, and what a tap on each number
 * does. It also checks that recycled rows in ContactAdapter and CallLogAdapter reset their type
 * label. RegisteredApp supplies the app with MainActivity started, and tearDown closes it.
 */
package com.galrara.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrara.PhoneContacts;
import com.galrara.StubServerRun;
import com.galrara.adapters.CallLogAdapter;
import com.galrara.adapters.ContactAdapter;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a contact's numbers and recent calls, and a tap on a number that calls it. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreenTest {
    /**
     * Kept in a field so tearDown can close it even when an assertion fails.
     */
    private RegisteredApp device;

    @After
    public void tearDown() {
        if (device != null) {
            device.close();
        }
    }

    @Test
    public void contactShowsNumbersAndCallsAndCallsTheTappedNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uk = StubServerRun.newNumber();
        // Two rows share id 21 and the name Bob, so the list shows one contact with two numbers.
        PhoneContacts.install().add("21", "Bob", uk, false).add("21", "Bob", "+33612345678", false);
        device = new RegisteredApp();
        MainActivity main = device.main.get();
        ListView contacts = main.findViewById(R.id.lv_name);
        // The wait also requires the French number to fall outside the PSTN prefixes, because the
        // refusal later in the test depends on that.
        StubServerRun.idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1
                && !PstnPrefixes.matchesPstnPrefix("+33612345678"), 15000);
        // One outgoing call of 65000 ms is logged, so the calls list starts with one row.
        DatabaseHelper.getInstance().insertCallLog(uk, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 65000);

        shadowOf(contacts).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class, open).setup();
        ContactActivity screen = controller.get();
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.textViewContactName)).getText().toString());
        ListView numbers = screen.findViewById(R.id.listViewContactNumbers);
        assertEquals(2, numbers.getAdapter().getCount());
        ListView calls = screen.findViewById(R.id.listViewContactCalls);
        assertEquals(1, calls.getAdapter().getCount());

        // the French number is outside the PSTN prefixes: refused
        int french = ((com.galrara.utils.PhoneNumber) numbers.getAdapter().getItem(0)).getNumber().equals(uk) ? 1 : 0;
        shadowOf(numbers).performItemClick(french);
        assertEquals(app.getString(R.string.calls_to_this_country_are_not_possible_yet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // 1 - french is the other row, the UK number, which opens CallActivity with the number and
        // the contact's name.
        shadowOf(numbers).performItemClick(1 - french);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(uk, call.getStringExtra("phoneNumber"));
        assertEquals("Bob", call.getStringExtra("contactName"));

        // the call screen logs the call; back on the contact screen its calls list shows it
        controller.pause();
        DatabaseHelper.getInstance().insertCallLog(uk, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 5000);
        controller.resume();
        assertEquals(2, calls.getAdapter().getCount());
    }

    @Test
    public void recycledRowsShowTheirOwnTypeLabels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // a Custom-typed number hides its label; a mobile number in the recycled row shows its own
        ArrayList<PhoneNumber> numbers = new ArrayList<>(Arrays.asList(
                new PhoneNumber("+447700900001", false, 0), new PhoneNumber("+447700900002", false, 2)));
        ContactAdapter numberRows = new ContactAdapter(activity, R.layout.item_number_contact_activity, numbers);
        // The row built for position 0 is passed back as convertView for position 1, so the second
        // check shows whether the label's visibility is reset on reuse.
        View row = numberRows.getView(0, null, parent);
        assertEquals(View.GONE, row.findViewById(R.id.textViewPhoneNumberType).getVisibility());
        numberRows.getView(1, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewPhoneNumberType).getVisibility());

        // the same for a call to a number of type 0, then one to the mobile number
        MatrixCursor log = new MatrixCursor(new String[]{"_id", "number", "call_type", "date", "duration", "number_type"});
        log.addRow(new Object[]{1, "+447700900001", CallLog.Calls.OUTGOING_TYPE, 0L, 0L, 0});
        log.addRow(new Object[]{2, "+447700900002", CallLog.Calls.OUTGOING_TYPE, 0L, 0L, 2});
        CallLogAdapter callRows = new CallLogAdapter(activity, log, new Contact("Bob", numbers, "21", 0));
        View call = callRows.getView(0, null, parent);
        assertEquals(View.GONE, call.findViewById(R.id.tvPhoneNumberTypeContactActivity).getVisibility());
        // The reused call row shows its label again for the type 2 number.
        callRows.getView(1, call, parent);
        assertEquals(View.VISIBLE, call.findViewById(R.id.tvPhoneNumberTypeContactActivity).getVisibility());
    }
}
