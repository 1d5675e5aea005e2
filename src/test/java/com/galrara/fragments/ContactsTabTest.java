/*
 * Drives the contacts tab end to end: fake phone contacts are installed, a registered app is
 * started against the stub server, and the tab's ListView is polled until the synced database
 * contents appear in the expected order. The first test walks one device through sync, search, an
 * observer-driven reload, adding a row and pull-to-refresh. The second checks the message shown
 * for an empty phone. Each test keeps its RegisteredApp in the device field so that tearDown
 * closes it even when an assertion fails part way.
 */
package com.galrara.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.galrara.PhoneContacts;
import com.galrara.StubServerRun;
import com.galrara.adapters.ContactListAdapter;
import com.galrara.app.MainActivity;
import com.galrara.app.RegisteredApp;
import com.galrara.app.R;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** Job 8: the phone's contacts synced into the database and listed, searched and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private RegisteredApp device;

    @After
    public void tearDown() {
        // The check is needed because a test can fail before the device is built, for example
        // while installing contacts.
        if (device != null) {
            device.close();
        }
    }

    /**
     * Reads the names from whichever adapter the list holds at this moment, because the adapter is
     * replaced on reload. With no adapter yet, the result is an empty list, so the polling lambdas
     * simply return false instead of throwing before the first sync.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Contact) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    @Test
    public void phoneContactsAreSyncedSortedSearchedAndRefreshed() throws Exception {
        String zoe = StubServerRun.newNumber();
        String bob = StubServerRun.newNumber();
        // Zoe is entered in national form: the first three characters of the number are replaced
        // by "0", so "+447700900123" would become "07700900123". Bob is added twice under lookup
        // key "12" with different numbers, which the test expects to merge into one contact.
        PhoneContacts phone = PhoneContacts.install()
                .add("11", "Zoe", "0" + zoe.substring(3), false)
                .add("12", "Bob", bob, false)
                .add("12", "Bob", StubServerRun.newNumber(), false)
                .add("13", "adam", "+33 6 12 34 56 78", false);
        device = new RegisteredApp();
        MainActivity main = device.main.get();
        ListView list = main.findViewById(R.id.lv_name);

        // synced once registered; uppercase sorts before lowercase
        StubServerRun.idleUntil(() -> names(list).equals(List.of("Bob", "Zoe", "adam")), 15000);
        // the national number is stored in E.164 for the stored country (UK)
        Contact stored = DatabaseHelper.getInstance().getContactByNumber(zoe);
        assertEquals("Zoe", stored.getDisplayName());
        // Both of Bob's rows share lookup key "12", so they are stored as one contact holding 2
        // numbers.
        assertEquals(2, DatabaseHelper.getInstance().getContactByNumber(bob).getPhoneNumbers().size());

        SearchView search = main.findViewById(R.id.searchViewContacts);
        // The query is uppercase while the name is "Zoe", so a match here shows that the search
        // ignores case.
        search.setQuery("ZO", false);
        StubServerRun.idleUntil(() -> names(list).equals(List.of("Zoe")), 5000);
        // A reference to the current adapter is kept so the test can later detect when the
        // observer replaces it.
        ContactListAdapter searched = (ContactListAdapter) list.getAdapter();
        // The test requires getFilter to return the same instance on every call.
        assertSame(searched.getFilter(), searched.getFilter());

        // a contact added on the phone shows through the contacts observer; the search stays applied
        phone.add("14", "Carl", StubServerRun.newNumber(), true);
        // This first waits for the adapter to be replaced, and only then checks the names.
        // Otherwise the old filtered adapter would pass the check at once, and Carl's arrival
        // could not be confirmed.
        StubServerRun.idleUntil(() -> list.getAdapter() != searched, 15000);
        StubServerRun.idleUntil(() -> names(list).equals(List.of("Zoe")), 5000);
        search.setQuery("", false);
        // Once the query is cleared, Carl is sorted in between Bob and Zoe. Carl is absent from
        // the filtered list, which shows the reload kept the "ZO" filter.
        StubServerRun.idleUntil(() -> names(list).equals(List.of("Bob", "Carl", "Zoe", "adam")), 5000);
        // a row added to the list is shown
        ContactListAdapter shown = (ContactListAdapter) list.getAdapter();
        // Dan is added to the adapter only, not to the database. With four contacts already
        // listed, Dan lands at position 4, which getView reads with a null convertView so a fresh
        // row is inflated.
        shown.add(new Contact("Dan", "+447700900003"));
        assertEquals("Dan", ((TextView) shown.getView(4, null, list).findViewById(R.id.tv_data)).getText().toString());

        // pull to refresh picks up a change the app was not told of, then the spinner stops
        phone.removeQuietly("11");
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefreshLayout);
        // No swipe gesture is simulated. Instead, the spinner is switched on by hand and onRefresh
        // is called on every ContactsFragment found among the activity's fragments.
        refresh.setRefreshing(true);
        for (Object tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ContactsFragment) {
                ((ContactsFragment) tab).onRefresh();
            }
        }
        // Zoe disappears only because of the refresh, since removeQuietly gave the app no notice
        // of the change.
        StubServerRun.idleUntil(() -> names(list).equals(List.of("Bob", "Carl", "adam")), 15000);
        assertFalse(refresh.isRefreshing());
        // The removal reaches the database too, so a lookup by Zoe's number finds nothing.
        assertEquals(null, DatabaseHelper.getInstance().getContactByNumber(zoe));
    }

    @Test
    public void emptyPhoneShowsNoContactsOnceSynced() throws Exception {
        PhoneContacts.install();
        device = new RegisteredApp();
        MainActivity main = device.main.get();
        TextView message = main.findViewById(R.id.contactsSyncMessageTextView);
        // getText returns a CharSequence, so contentEquals compares the text itself rather than
        // the object.
        StubServerRun.idleUntil(() -> main.getString(R.string.no_contacts).contentEquals(message.getText()), 15000);
        assertEquals(View.GONE, main.findViewById(R.id.contactsSyncProgressBar).getVisibility());
    }
}
