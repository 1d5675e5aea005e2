/*
 * Keeps a local SQLite copy of contacts, their phone numbers and a recent-call log, and turns
 * query cursors into Contact and PhoneNumberInfo objects. One lazily created instance opens the
 * writable database in its constructor, and nearly all queries and writes go through that shared
 * handle. A contact is stored as one ContactInfo row keyed by contact_id plus one PhoneNumber row
 * per number that points back at it. Reads join the two tables and regroup the rows by contact_id.
 * Writes replace on conflict, so saving a contact again overwrites rows with the same key instead
 * of failing.
 */
package com.galrara.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galrara.app.App;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.PhoneNumberInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates every
     * table.
     */
    private final static int DATABASE_VERSION = 11;
    private static final String TAG = DatabaseHelper.class.getName();
    private static final String DATABASE_NAME = "galrara";

    // creating single instance using singleton patern
    private static DatabaseHelper instance = null;
    /**
     * Writable handle opened once in the constructor and reused by the query, insert and delete
     * methods below.
     */
    private SQLiteDatabase database = null;

    // Constructor
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = getWritableDatabase();
    }

    /**
     * Creates the instance on the first call from the application context, so the helper is not
     * tied to any one activity; later calls return the same object.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(App.getAppContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Create three tables: ContactInfo, RecentCallLog and PhoneNumber.
        // ContactInfo holds the contact's display name, its
        // contact_id and whether it has a photo
        sqLiteDatabase.execSQL("create table ContactInfo "
                + "( contact_id text primary key not null, "
                + "name text not null, "
                + "has_photo int default 0 not null"
                + ");");

        // RecentCallLog holds number, call type, date and duration of calls
        sqLiteDatabase.execSQL("create table RecentCallLog "
                + "( _id integer primary key, "
                + "number text not null, "
                + " call_type int not null, "
                + "date int default 0 not null, "
                + "duration int default 0 not null"
                + ");");

        // this table HAS ALL THE PHONE NUMBERS AND FOREIGN KEY TO ContactInfo
        sqLiteDatabase.execSQL("create table PhoneNumber "
                + "( number text primary key not null, "
                + "contact_id int not null,"
                + "number_type int default null,"
                + "is_subscribed int default 0 not null, "
                + "FOREIGN KEY (contact_id) REFERENCES ContactInfo(contact_id)" + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The tables are dropped before onCreate runs because its create statements have no IF NOT
        // EXISTS and would fail on tables that already exist.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ContactInfo");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS RecentCallLog");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PhoneNumber");
        onCreate(sqLiteDatabase);
    }

    // FETCH all the contacts with their phone numbers from database,
    // ordered by contact_id
    public Cursor getAllContacts() {
        // Returns one row per phone number, not per contact: a contact with three numbers gives
        // three rows with the same contact_id. Ordering by contact_id keeps those rows next to
        // each other, which readContacts needs in order to merge them.
        Cursor cursor = database
                .rawQuery(
                        "select ci.*, pn.* from ContactInfo ci "
                                + "INNER JOIN PhoneNumber pn "
                                + "ON ci.contact_id=pn.contact_id "
                                + "order by ci.contact_id ASC;", null);
        return cursor;
    }

    public Contact getContactByNumber(String number) {
        String name = null;
        String phoneNumber = null;
        boolean isSubscribed = false;
        String lookupKey = null;
        int photoId = 0;
        int numberType;
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();

        // The subquery finds the contact that owns the given number, and the outer query then
        // returns every number of that contact, so the result holds all of its numbers, not just
        // the one asked for. An unknown number makes the subquery NULL, no row matches, and null
        // is returned.
        Cursor cursor = database.rawQuery(
                "select ci.*, pn.* from ContactInfo ci INNER JOIN PhoneNumber pn ON ci.contact_id=pn.contact_id "
                        + "where pn.contact_id="
                        + "(select contact_id from PhoneNumber where number=?);",
                new String[]{number});
        Contact contact = null;
        // The first moveToNext positions the cursor on row one, and the do-while then reads each
        // row, starting with that one.
        if (cursor.moveToNext()) {

            do {
                name = cursor.getString(cursor.getColumnIndex("name"));
                phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                numberType = cursor.getInt(cursor.getColumnIndex("number_type"));
                // Any nonzero value counts as subscribed; savePhoneNumbers writes only 1 or 0.
                isSubscribed = cursor.getInt(cursor.getColumnIndex("is_subscribed")) != 0;

                lookupKey = cursor.getString(cursor.getColumnIndex("contact_id"));
                photoId = cursor.getInt(cursor.getColumnIndex("has_photo"));


                phoneNumbers.add(new PhoneNumber(phoneNumber, isSubscribed, numberType));
            } while (cursor.moveToNext());
            // The name, key and photo value come from the last row read; all rows share one
            // contact_id, so they hold the same ContactInfo columns.
            contact = new Contact(name, phoneNumbers, lookupKey, photoId);
        }
        cursor.close();

        return contact;
    }

    /**
     * Reads the cursor to its end and closes it, so the caller must not use it afterwards. An
     * empty cursor gives an empty list.
     */
    public static List<Contact> readContacts(Cursor cursor) {
        List<Contact> contactList = new LinkedList<Contact>();
        String previousContactId = null;
        String phoneNumber = null;
        String name = null;
        String contactId = null;
        boolean isSubscribed = false;
        int numberType = 0;
        int photoId = 0;

        // Each row is one phone number. Example: rows (A,111), (A,222), (B,333) give two contacts,
        // A with two numbers and B with one. If rows of one contact were not adjacent, that
        // contact would appear twice.
        while (cursor.moveToNext()) {
            // we need contact_id from phone_number, name from
            // contact and finally number from phone number.
            contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
            phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
            numberType = cursor.getInt(cursor.getColumnIndex("number_type"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            isSubscribed = cursor.getInt(cursor.getColumnIndex("is_subscribed")) != 0;
            photoId = cursor.getInt(cursor.getColumnIndex("has_photo"));

            // we are not interested in multiple numbers of
            // same contacts..we are going to merge them
            if (previousContactId != null && previousContactId.equals(contactId)) {
                // get the latest added object from list and add
                // new number to it.
                Contact prevContact = contactList.get(contactList.size() - 1);
                // The number is appended to the last contact's own list, which is the ArrayList
                // created in the else branch below.
                PhoneNumber phone = new PhoneNumber(phoneNumber, isSubscribed, numberType);
                prevContact.getPhoneNumbers().add(phone);
            } else {
                ArrayList<PhoneNumber> list = new ArrayList<PhoneNumber>();
                PhoneNumber phone = new PhoneNumber(phoneNumber, isSubscribed, numberType);
                list.add(phone);
                Contact c = new Contact(name, list, contactId, photoId);
                contactList.add(c);
            }

            // Updated after every row, so a row is merged only with the contact directly before
            // it.
            previousContactId = contactId;
        }
        cursor.close();
        return contactList;
    }

    /**
     * Works like getContactByNumber but matches contact_id directly, and the key is the argument
     * itself. Because of the inner join it returns null when no PhoneNumber row has that id, even
     * if a ContactInfo row exists.
     */
    public Contact getContactById(String contactId) {
        String name = null;
        String phoneNumber = null;
        String lookupKey = null;
        int photoId = 0;
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
        int numberType;
        boolean isSubscribed;
        Cursor cursor = database.rawQuery(
                "select ci.*, pn.* from ContactInfo ci INNER JOIN PhoneNumber pn ON ci.contact_id=pn.contact_id where pn.contact_id=?;",
                new String[]{contactId});
        Contact contact = null;
        if (cursor.moveToNext()) {

            do {
                name = cursor.getString(cursor.getColumnIndex("name"));
                phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                numberType = cursor.getInt(cursor.getColumnIndex("number_type"));
                isSubscribed = cursor.getInt(cursor.getColumnIndex("is_subscribed")) != 0;

                lookupKey = contactId;
                photoId = cursor.getInt(cursor.getColumnIndex("has_photo"));


                phoneNumbers.add(new PhoneNumber(phoneNumber, isSubscribed, numberType));
            } while (cursor.moveToNext());
            contact = new Contact(name, phoneNumbers, lookupKey, photoId);
        }
        cursor.close();

        return contact;
    }

    /**
     * Turns each RecentCallLog row into a PhoneNumberInfo. For each row it runs one extra lookup
     * to attach the contact name and number type when the number belongs to a stored contact;
     * numbers without a contact leave those fields unset. The cursor is closed at the end.
     */
    public ArrayList<PhoneNumberInfo> readCallLogs(Cursor cursor) {
        ArrayList<PhoneNumberInfo> callLogs = new ArrayList<PhoneNumberInfo>();
        while (cursor.moveToNext()) {
            PhoneNumberInfo phoneNumberInfo = new PhoneNumberInfo();
            phoneNumberInfo.setNumber(cursor.getString(cursor
                    .getColumnIndex("number")));
            // The returned cursor is already on its first row, so its getters work without moving
            // it. It is null when there is no match, and otherwise it must be closed here.
            Cursor nameAndType = getNameAndTypeByNumber(phoneNumberInfo.getNumber());
            if (nameAndType != null) {
                phoneNumberInfo.setRegion(nameAndType.getString(nameAndType.getColumnIndex("name")));
                phoneNumberInfo.setType(nameAndType.getInt(nameAndType.getColumnIndex("number_type")));
                nameAndType.close();
            }
            phoneNumberInfo.setContactId(cursor.getInt(cursor.getColumnIndex("call_type")));
            phoneNumberInfo.setDisplayName(cursor.getString(cursor
                    .getColumnIndex("date")));
            phoneNumberInfo.setLabel(cursor.getString(cursor
                    .getColumnIndex("duration")));
            callLogs.add(phoneNumberInfo);

        }
        cursor.close();
        return callLogs;
    }

    /**
     * Either returns an open cursor positioned on the first match, which the caller closes, or
     * closes the cursor and returns null, so callers never receive an empty cursor.
     */
    private Cursor getNameAndTypeByNumber(String number) {
        Cursor result = database
                .rawQuery(
                        "select ci.name, pn.number_type from ContactInfo ci INNER JOIN PhoneNumber "
                                + "pn on ci.contact_id=pn.contact_id where pn.number=?;",
                        new String[]{number});
        if (result.moveToNext()) {
            return result;
        } else {
            result.close();
            return null;
        }
    }

    /**
     * Writes each contact and then its numbers. It stops with false at the first ContactInfo
     * insert that fails; contacts saved before that stay saved, because no transaction wraps the
     * loop.
     */
    public boolean saveContacts(List<Contact> contactsList) {
        for (Contact contact : contactsList) {
            ContentValues values = new ContentValues();
            values.put("name", contact.getDisplayName());
            values.put("contact_id", contact.getLookupKey());
            values.put("has_photo", contact.getId());
            // CONFLICT_REPLACE replaces a row with the same contact_id instead of rejecting it; -1
            // means the insert failed.
            long i = database.insertWithOnConflict("ContactInfo", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            if (i == -1) {
                return false;
            }
            savePhoneNumbers(contact);
        }
        return true;
    }

    // Save the phone numbers with conflict replace
    public boolean savePhoneNumbers(Contact contact) {
        // One ContentValues is reused for every number. All four keys are put again on each pass,
        // so no value carries over from the previous number.
        ContentValues values = new ContentValues();
        for (PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
            values.put("contact_id", contact.getLookupKey());
            values.put("number", phoneNumber.getNumber());
            values.put("number_type", phoneNumber.getTypeLabel(null));
            values.put("is_subscribed", phoneNumber.isPrimary() ? 1 : 0);
            // The replace keys on number, the primary key, so a number already stored, even under
            // another contact, is rewritten with this contact's id.
            long i = database.insertWithOnConflict("PhoneNumber", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            if (i == -1) {
                return false;
            }
        }
        return true;

    }

    /**
     * Returns the 60 newest calls. With distinct set, rows are grouped by number so each number
     * appears once, and SQLite takes the other columns from one row of the group.
     */
    public Cursor getRecentCalls(boolean distinct) {
        return getReadableDatabase().query(
                "RecentCallLog"
                , null
                , null
                , null
                , distinct ? "number" : null
                , null
                , "date DESC"
                , "60"
        );
    }

    /**
     * Returns the last 10 calls involving any of the contact's numbers, newest first, with each
     * number's type joined in; the LEFT JOIN keeps calls whose number has no PhoneNumber row. Each
     * number is bound through its own placeholder. A contact with no numbers makes
     * buildPlaceholders throw.
     */
    public Cursor getRecentCallsFor(Contact contact) {
        String[] args = new String[contact.getPhoneNumbers().size()];
        int i = 0;
        for (PhoneNumber number : contact.getPhoneNumbers()) {
            args[i++] = number.getNumber();
        }
        return database.rawQuery(
                "select r.*, pn.number_type from RecentCallLog r "
                        + "LEFT JOIN PhoneNumber pn ON r.number=pn.number "
                        + "where r.number in ("
                        + buildPlaceholders(args.length)
                        + ") order by date DESC limit 10",
                args
        );
    }

    /**
     * Appends one call; SQLite assigns _id because it is an integer primary key.
     */
    public void insertCallLog(String number, int callType, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("call_type", callType);
        values.put("date", date);
        values.put("duration", duration);

        database.insert(
                "RecentCallLog",
                null,
                values
        );
    }

    /**
     * Each contact's numbers are deleted before its ContactInfo row, so no PhoneNumber row is left
     * referring to a removed contact.
     */
    public boolean deleteContacts(List<Contact> contactsList) {
        for (Contact contact : contactsList) {
            deletePhoneNumbers(contact);
            int i = database.delete(
                    "ContactInfo",
                    "contact_id=?",
                    new String[]{contact.getLookupKey()}
            );
            if (i == -1) {
                return false;
            }

        }
        return true;
    }

    /**
     * Removes every number stored under the contact's lookup key.
     */
    public boolean deletePhoneNumbers(Contact contact) {
        int i = database.delete(
                "PhoneNumber",
                "contact_id=?",
                new String[]{contact.getLookupKey()}
        );
        return i == -1 ? false : true;
    }

    /**
     * For numArgs = 3 it builds "?,?,?": one '?' and then ',?' for each further argument, 2*3-1 =
     * 5 characters, which matches the initial capacity. A count below 1 throws, since "in ()"
     * would not be valid SQL.
     */
    private String buildPlaceholders(int numArgs) {
        if (numArgs < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder stringBuilder = new StringBuilder(2 * numArgs - 1);
            stringBuilder.append("?");
            for (int i = 1; i < numArgs; i++) {
                stringBuilder.append(",?");
            }
            return stringBuilder.toString();
        }
    }
}
