package com.galrara.utils;

import android.content.Context;
import android.provider.ContactsContract;

import com.galrara.database.DatabaseHelper;

/**
 * PhoneNumberInfo is the representation of a phone number,
 * with info about the associated contact, such
 * as Contact ID and Display Name.
 */

public class PhoneNumberInfo {
    private String region = null;
    private String number = null;
    /**
     * Stays -1 until setContactId is called.
     */
    private int contactId = -1;
    private String displayName = null;
    private String label = null;
    private int type = -1;


    public String getNumber() {
        return number;
    }

    public int getContactId() {
        return contactId;
    }


    /**
     * With a context, returns the localized label for the looked-up type. If that type was cleared
     * to -1 and a region is set, it returns the number formatted internationally instead, which
     * may be null. Without a context, it returns the type as decimal text.
     */
    public String getTypeLabel(Context context) {

        int phoneContactType = lookupType(this.number, this.type);

        if (context != null) {
            return (phoneContactType == -1 && region != null) ? PhoneNumber.formatInternational(number, "") :
                    (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            phoneContactType, "");
        } else {
            return String.valueOf(phoneContactType);
        }

    }

    /**
     * Try to match numbers such as foreign numbers that have a cc (+33) to already contacts
     * (0abds, with no cc). Returns -1 when the contact has another number of the same type.
     */
    private int lookupType(String raw_number, int raw_type) {
        // Types are compared through getTypeLabel(null), which gives the type as text, so "2"
        // matches type 2. If no contact is found for the number, raw_type is returned unchanged.
        Contact contact = DatabaseHelper.getInstance().getContactByNumber(raw_number);
        if (contact != null) {
            for(PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                if (phoneNumber.getTypeLabel(null).equals(String.valueOf(raw_type))) {
                    if (!phoneNumber.getNumber().equals(raw_number)) {
                        raw_type = -1;
                    }
                }
            }
        }
        return raw_type;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(int type) {
        this.type = type;
    }
}
