/*
 * Stands in for the contacts provider in Robolectric tests. Rows live in a list in memory, and
 * queries answer only with the columns the contacts sync asks for. Only query returns data; the
 * other provider operations do nothing. Tests change the rows with add and removeQuietly, with or
 * without a change notice, to exercise the sync.
 */
package com.galrara;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, for tests: a contacts provider holding phone rows (contact id, name, number,
 * number type), registered under the contacts authority. A change notifies the contacts Uri, as the
 * phone's own provider does.
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Each row holds contact id, name, number, type and photo id, in the order of the column list
     * in query.
     */
    private final List<Object[]> rows = new ArrayList<>();

    /** Registers an empty provider for this test. */
    public static PhoneContacts install() {
        // Registering under the contacts authority sends the app's queries on Phone.CONTENT_URI to
        // this provider.
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a number of a contact; a call with notify reports the change. */
    public PhoneContacts add(String contactId, String name, String number, boolean notify) {
        // Every number is mobile and has photo id 0, so the sync never marks these contacts as
        // having a photo.
        rows.add(new Object[]{contactId, name, number, Phone.TYPE_MOBILE, 0L});
        if (notify) {
            // Observers of the contacts Uri, such as ContactsObserver once registered, hear of the
            // change and start a sync.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
        return this;
    }

    /** Removes a contact without telling anyone, as while the app is not watching. */
    public void removeQuietly(String contactId) {
        // No change is notified, so the app's stored copy keeps the contact until the next sync.
        rows.removeIf(row -> row[0].equals(contactId));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Maps each requested column name to its index in a stored row.
        List<String> columns = List.of(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.PHOTO_ID);
        // Selection and sort order are not applied, so rows come back in the order they were
        // added.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Example: the sync's projection of contact id, name, number, type and photo id
                // gives indexes 0 to 4, so each row is copied in its stored order.
                values[i] = row[columns.indexOf(projection[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Returns true so that Robolectric treats the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
