/*
 * Builds the contact page from a lookup key or a bare number passed in the intent. The database
 * copy is tried first, and the bare number is the fallback. The number list is set up once in
 * onCreate. The call list is rebuilt in every onResume. A tap on a number checks its prefix and
 * the SIP state in BackgroundService before handing the contact and the number's position to
 * CallActivity.
 */
package com.galrara.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrara.adapters.CallLogAdapter;
import com.galrara.adapters.ContactAdapter;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;
import com.galrara.utils.ContactPhotoLoader;
import com.galrara.utils.PhoneNumber;

/**
 * One contact: its name and photo, its numbers and its recent calls. A tap on a number calls it.
 * A contact that is not in the database is shown from its bare number.
 */
public class ContactActivity extends Activity {

    private Contact contact = null;

    /**
     * Opens the contact stored under lookupKey, or, when lookupKey is null, the bare number.
     */
    public static void start(Context context, String lookupKey, String number, boolean fromContacts) {
        Intent intent = new Intent(context, ContactActivity.class);
        intent.putExtra("lookupKey", lookupKey);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lookupKey = getIntent().getStringExtra("lookupKey");
        String number = getIntent().getStringExtra("number");
        // A lookup key that the database no longer knows leaves contact null, so a number, if
        // given, still opens the page.
        if (lookupKey != null) {
            contact = DatabaseHelper.getInstance().getContactById(lookupKey);
        }
        if (contact == null && number != null) {
            contact = new Contact(number);
        }
        // With neither a key nor a number, the activity finishes before any layout is set. A
        // finish in onCreate skips onResume, so onResume always sees a contact.
        if (contact == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_contact);

        TextView nameView = (TextView) findViewById(R.id.textViewContactName);
        // A contact without a name, such as one built from a bare number, shows its first number
        // in international form instead.
        if (contact.getDisplayName() != null) {
            nameView.setText(contact.getDisplayName());
        } else {
            nameView.setText(PhoneNumber.formatInternational(contact.getPhoneNumbers().get(0).getNumber(), ""));
        }

        // The contacts sync puts 1 in this slot for a device contact with a photo, so only those
        // contacts start a photo load.
        if (contact.getId() == 1) {
            ImageView photoView = (ImageView) findViewById(R.id.imageViewContactPhoto);
            // The photo is loaded by a task of its own and set into the view when it arrives, so
            // the page shows before it.
            new ContactPhotoLoader().execute(
                    new ContactPhotoLoader.LoadRequest(this, true, contact.getLookupKey(), photoView));
        }

        ListView numbersView = (ListView) findViewById(R.id.listViewContactNumbers);
        numbersView.setAdapter(new ContactAdapter(this, R.layout.item_number_contact_activity,
                contact.getPhoneNumbers()));
        // The list's position indexes getPhoneNumbers directly, because the adapter shows that
        // same list in its order.
        numbersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                callNumber(position);
            }
        });
    }

    /**
     * The calls are read again each time the screen comes back, so a call just made shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs again after each return to the page, for example after a call, so the list includes
        // calls made meanwhile.
        ListView callsView = (ListView) findViewById(R.id.listViewContactCalls);
        callsView.setAdapter(new CallLogAdapter(this,
                DatabaseHelper.getInstance().getRecentCallsFor(contact), contact));
    }

    /**
     * As on the dial pad: numbers outside the PSTN prefixes are refused, and nothing starts while a
     * call is active or no account exists.
     */
    private void callNumber(int position) {
        if (PstnPrefixes.matchesPstnPrefix(contact.getPhoneNumbers().get(position))) {
            // If a call is already active or no SIP account exists, the tap does nothing and shows
            // no message.
            if (BackgroundService.currentCall == null &&
                    BackgroundService.endpointManager.getAccount() != null) {
                CallActivity.startCall(this, false, contact, position, false);
            }
        } else {
            Toast.makeText(this, getString(R.string.calls_to_this_country_are_not_possible_yet),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
