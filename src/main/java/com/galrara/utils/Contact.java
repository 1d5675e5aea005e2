package com.galrara.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Contact contains all data for a contact. You use this class to deal with
 * contacts and their corresponding array of phone numbers.
 */

public class Contact {
    private String displayName = null;
    private String lookupKey = null;
    private Bitmap photo = null;
    /**
     * Stays 0 for contacts built from a number alone.
     */
    private int id = 0;
    private ArrayList<PhoneNumber> phoneNumbers = null;

    public Contact(String phoneNumber){
        // number only contact. Like the case in call log of callers not in contacts
        this.phoneNumbers = new ArrayList<>();
        this.phoneNumbers.add(new PhoneNumber(phoneNumber));
    }

    public Contact(String displayName, String phoneNumber){
        // Name and number only contact. Like the case in call log of callers not in contacts
        // but with CNAM
        this.displayName = displayName;
        this.phoneNumbers = new ArrayList<>();
        this.phoneNumbers.add(new PhoneNumber(phoneNumber));
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show up here.
     */
    public Contact(String displayName, ArrayList<PhoneNumber> phoneNumbers, String lookupKey, int id){
        this.displayName = displayName;
        this.phoneNumbers = phoneNumbers;
        this.lookupKey = lookupKey;
        this.id = id;
    }

    public Bitmap getPhoto() {
        return this.photo;
    }

    public void setPhoto(Bitmap photo) {
        if(photo!=null)
            this.photo = photo;
        else
            this.photo = null;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public ArrayList<PhoneNumber> getPhoneNumbers() {
        return this.phoneNumbers;
    }

    public String getLookupKey() {
        return this.lookupKey;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns false for an empty list.
     */
    public Boolean hasPrimaryNumber(){
        for(PhoneNumber pn : phoneNumbers){
            if(pn.isPrimary())
                return true;
        }
        return false;
    }
    public Boolean hasSecondaryNumber(){
        for(PhoneNumber pn : phoneNumbers){
            if(pn.isSecondary())
                return true;
        }
        return false;
    }
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact))
            return false;
        Contact other = (Contact)o;
        // A number-only contact has no lookup key or name: null matches null.
        return this.matchesNumbers(other.getPhoneNumbers()) &&
                Objects.equals(this.getLookupKey(), other.getLookupKey()) &&
                this.getId() == other.getId() &&
                Objects.equals(this.getDisplayName(), other.getDisplayName());
    }

    // overriding default hashcode is needed to override equals; like equals, it ignores the
    // numbers' order
    @Override
    public int hashCode(){
        return new HashSet<>(getPhoneNumbers()).hashCode();
    }

    public Boolean matchesNumbers(ArrayList<PhoneNumber> otherNumbers){
        // Works on a copy, so this contact's list is untouched. Each other number removes one
        // equal entry, so duplicates must occur equally often: [a,a,b] matches [b,a,a] but not
        // [a,b,b]. Order is ignored, and PhoneNumber.equals also compares type and flags.
        List<PhoneNumber> myNumbers = new ArrayList<>(this.phoneNumbers);
        for(PhoneNumber number: otherNumbers){
            // if no number was removed, return false
            if(!myNumbers.remove(number))
                return false;
        }
        return myNumbers.isEmpty();
    }

    /**
     * Keeps the same order as phoneNumbers.
     */
    public ArrayList<String> getPhoneNumberStrings(){
        ArrayList<String> numbers = new ArrayList<>();
        for(PhoneNumber number : this.phoneNumbers){
            numbers.add(number.getNumber());
        }
        return numbers;
    }
}
