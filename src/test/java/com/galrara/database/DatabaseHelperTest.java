/*
 * Exercises the DatabaseHelper singleton with contacts and call logs written by each test. Lookup
 * keys are random UUIDs and numbers come fresh from StubServerRun.newNumber, so rows left by other
 * tests never match. stored reads every contact back and picks the one with the key, failing if it
 * is listed twice. The tests check that saving moves a number to its new contact, that deleting
 * drops its numbers, that recent calls show one row per number, and that Contact equality ignores
 * number order.
 */
package com.galrara.database;

import android.database.Cursor;

import com.galrara.StubServerRun;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.PhoneNumberInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The stored contacts (one entry a contact, its numbers merged) and the call log queries. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = DatabaseHelper.getInstance();

    private static Contact contact(String name, String key, PhoneNumber... numbers) {
        // The numbers are copied into a new mutable list, since Arrays.asList gives a fixed-size
        // one.
        return new Contact(name, new ArrayList<>(Arrays.asList(numbers)), key, 0);
    }

    private Contact stored(String key) {
        Contact found = null;
        // Returns null when no stored contact has the key, which the delete check relies on.
        for (Contact c : DatabaseHelper.readContacts(db.getAllContacts())) {
            if (c.getLookupKey().equals(key)) {
                assertNull("one contact is listed twice", found);
                found = c;
            }
        }
        return found;
    }

    @Test
    public void contactNumbersAreMergedAndMoveWithTheirOwner() {
        String a = UUID.randomUUID().toString();
        String b = UUID.randomUUID().toString();
        String home = StubServerRun.newNumber();
        String mobile = StubServerRun.newNumber();
        String other = StubServerRun.newNumber();
        db.saveContacts(Arrays.asList(
                contact("Ann", a, new PhoneNumber(home, false, 1), new PhoneNumber(mobile, true, 2)),
                contact("Bob", b, new PhoneNumber(other, false, 2))));

        Contact ann = stored(a);
        assertEquals("Ann", ann.getDisplayName());
        assertEquals(2, ann.getPhoneNumbers().size());
        // Looking up by either number returns the whole contact with both numbers merged.
        Contact byNumber = db.getContactByNumber(mobile);
        assertEquals(a, byNumber.getLookupKey());
        assertEquals(2, byNumber.getPhoneNumbers().size());

        // a number saved under another contact now belongs to it
        db.saveContacts(Arrays.asList(contact("Bob", b, new PhoneNumber(other, false, 2), new PhoneNumber(home, false, 1))));
        assertEquals("Bob", db.getContactByNumber(home).getDisplayName());
        // Ann keeps only her mobile number after home moves to Bob.
        assertEquals(1, stored(a).getPhoneNumbers().size());

        // Deleting removes the contact together with its numbers, so lookups by them return null.
        db.deleteContacts(Arrays.asList(stored(b)));
        assertNull(db.getContactByNumber(other));
        assertNull(stored(b));
    }

    @Test
    public void recentCallsAreOneANumberAndNewestFirstForAContact() {
        String key = UUID.randomUUID().toString();
        String mobile = StubServerRun.newNumber();
        String stranger = StubServerRun.newNumber();
        Contact ann = contact("Ann", key, new PhoneNumber(mobile, true, 2));
        db.saveContacts(Arrays.asList(ann));
        // now lies 1,000,000 ms ahead, so these entries are newer than any logged at the real
        // current time.
        long now = System.currentTimeMillis() + 1000000;
        db.insertCallLog(mobile, 1, now, 10);
        db.insertCallLog(stranger, 3, now + 1, 0);
        db.insertCallLog(mobile, 2, now + 2, 20);

        // the recent calls tab: one row a number
        ArrayList<PhoneNumberInfo> recents = db.readCallLogs(db.getRecentCalls(true));
        // mobile was logged twice but must show as a single row.
        assertEquals(1, recents.stream().filter(r -> r.getNumber().equals(mobile)).count());
        assertEquals(1, recents.stream().filter(r -> r.getNumber().equals(stranger)).count());

        // the contact screen: every call to its numbers, newest first, with the number's type
        Cursor calls = db.getRecentCallsFor(ann);
        List<Integer> types = new ArrayList<>();
        while (calls.moveToNext()) {
            // Column indexes are looked up by name on every row.
            types.add(calls.getInt(calls.getColumnIndex("call_type")));
            assertEquals(2, calls.getInt(calls.getColumnIndex("number_type")));
        }
        calls.close();
        // The call at now + 2 with type 2 comes before the one at now with type 1, and the
        // stranger's call is not listed for Ann.
        assertEquals(Arrays.asList(2, 1), types);
    }

    /** The sync tells stored and device contacts apart by equals: number order and missing names don't matter. */
    @Test
    public void contactsCompareByTheirNumbersInAnyOrder() {
        PhoneNumber home = new PhoneNumber("+447700900001", false, 1);
        PhoneNumber mobile = new PhoneNumber("+447700900002", false, 2);
        Contact ann = contact("Ann", "k1", home, mobile);
        Contact same = contact("Ann", "k1", mobile, home);
        // The same numbers in the other order still make equal contacts with equal hash codes.
        assertEquals(ann, same);
        assertEquals(ann.hashCode(), same.hashCode());
        // Two contacts made from the same number alone, with no name, are equal too.
        assertEquals(new Contact("+447700900001"), new Contact("+447700900001"));
        // A Contact never equals a plain string, even its display name.
        assertNotEquals(ann, "Ann");
    }
}
