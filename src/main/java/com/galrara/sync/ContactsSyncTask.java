/*
 * Reads every phone row of the device contacts, groups the rows into one Contact per contact id
 * and compares them with the stored contacts. Stored contacts missing from the device list are
 * deleted and device contacts missing from the stored list are saved. The heavy work runs in
 * doInBackground, off the main thread. The sync state and the fragment message follow on the main
 * thread in onPostExecute.
 */
package com.galrara.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.galrara.app.App;
import com.galrara.app.R;
import com.galrara.database.DatabaseHelper;
import com.galrara.fragments.ContactsFragment;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.Shared;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the device's contacts with phone numbers into the database: contacts that changed or
 * disappeared are deleted, new and changed ones saved. Numbers are stored in E.164 form for the
 * stored country, the contact id is the lookup key, and the id slot says whether it has a photo.
 * When done it marks SyncState synced and posts what 6 to ContactsFragment.activeHandler.
 */
public class ContactsSyncTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
        List<Contact> deviceContacts = readDeviceContacts(App.getAppContext());
        // No cursor from the provider ends the task without touching the database.
        if (deviceContacts == null) {
            return false;
        }
        DatabaseHelper db = DatabaseHelper.getInstance();
        List<Contact> stored = DatabaseHelper.readContacts(db.getAllContacts());

        // Both differences rely on Contact equality. A contact whose stored copy differs from the
        // device copy is in both lists, so it is deleted and then saved in its new form.
        List<Contact> removed = new ArrayList<>(stored);
        removed.removeAll(deviceContacts);
        List<Contact> added = new ArrayList<>(deviceContacts);
        added.removeAll(stored);

        // Deletes run first, so a changed contact's old row is gone before the new one is written.
        // If deleting fails, && skips the save.
        return db.deleteContacts(removed) && db.saveContacts(added);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The state is marked synced and the fragment is told whatever the result, so a failed
        // sync still counts as done for this process.
        SyncState.getInstance().setSynced(true);
        if (ContactsFragment.activeHandler != null) {
            Message.obtain(ContactsFragment.activeHandler, 6).sendToTarget();
        }
    }

    /**
     * Returns null when the contacts provider gives no cursor.
     */
    private static List<Contact> readDeviceContacts(Context context) {
        // Ordering by contact id keeps each contact's rows together. The cursor columns 0 to 4 are
        // the projection in this order.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.PHOTO_ID},
                null, null, Phone.CONTACT_ID + " ASC");
        if (cursor == null) {
            return null;
        }
        String region = getRegion(context);
        // The LinkedHashMap merges rows of one contact under its id and keeps contacts in the
        // order they first appear.
        Map<String, Contact> contacts = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            String contactId = cursor.getString(0);
            String rawNumber = cursor.getString(2);
            // Rows without an id or a number are skipped, so a contact with no usable number is
            // never created.
            if (contactId == null || rawNumber == null) {
                continue;
            }
            // A number that cannot be formatted for the region is stored as read from the device.
            String number = PhoneNumber.formatE164(rawNumber, region);
            if (number == null) {
                number = rawNumber;
            }
            Contact contact = contacts.get(contactId);
            if (contact == null) {
                String name = cursor.getString(1);
                // Any photo id above 0 stores 1 in the id slot and everything else stores 0, which
                // ContactActivity tests before loading a photo.
                int hasPhoto = cursor.getLong(4) > 0 ? 1 : 0;
                // A contact without a name is named after the raw number of its first row.
                contact = new Contact(name != null ? name : rawNumber, new ArrayList<PhoneNumber>(),
                        contactId, hasPhoto);
                contacts.put(contactId, contact);
            }
            // Two rows whose numbers format to the same string add only one number to the contact.
            if (!contact.getPhoneNumberStrings().contains(number)) {
                contact.getPhoneNumbers().add(new PhoneNumber(number, false, cursor.getInt(3)));
            }
        }
        cursor.close();
        return new ArrayList<>(contacts.values());
    }

    /**
     * The ISO country of the stored country index, as MainActivity reads it, or "" when unset.
     */
    private static String getRegion(Context context) {
        int index = context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE)
                .getInt(Shared.PrefKey.COUNTRY_INDEX.getValue(), -1);
        // An index of -1, meaning no country stored yet, gives an empty region. Otherwise the
        // region is the second comma-separated field of that CountryCodes entry.
        return index >= 0 ? context.getResources().getStringArray(R.array.CountryCodes)[index].split(",")[1] : "";
    }
}
