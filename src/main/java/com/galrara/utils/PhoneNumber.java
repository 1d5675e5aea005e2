/*
 * Holds one number with its contact-type code and primary/secondary flags, and offers static
 * libphonenumber helpers for formatting, region lookup and validation. Instances compare on all
 * four fields, which lets Contact match number lists and PhoneNumberInfo compare type codes
 * through getTypeLabel with a null context. The static helpers share no state with instances. Each
 * one parses its input afresh and reports a parse failure as null or false.
 */
package com.galrara.utils;

import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * PhoneNumber is the representation of a phone number,
 * containing type (mobile, home, etc) and number itself.
 */

public class PhoneNumber {
    private static final String TAG = PhoneNumber.class.getName();

    private String number;
    /**
     * type stays -1 unless a constructor sets it, and secondary changes only through setSecondary.
     */
    private  boolean primary = false;
    private boolean secondary = false;
    private int type = -1;

    public PhoneNumber(String number){
        this.number = number;
    }

    public PhoneNumber(String number, int type){
        // number, type
        this.number = number;
        this.type = type;
    }
    public PhoneNumber(String number, boolean isPrimary, int type){
        // number, primary, type
        this.number = number;
        this.primary = isPrimary;
        this.type = type;
    }

    public boolean isPrimary(){
        return this.primary;
    }
    public boolean isSecondary(){
        return this.secondary;
    }
    public void setPrimary(boolean set){
        this.primary = set;
    }
    public void setSecondary(boolean set){
        this.secondary = set;
    }
    public String getNumber(){
        return this.number;
    }
    /**
     * With a context, this returns the provider's localized label for the type code, with an empty
     * custom label. Without one it returns the raw code as text, e.g. "2" or "-1", which is the
     * form PhoneNumberInfo compares against.
     */
    public String  getTypeLabel(Context context){
        if(context != null)
            return (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                this.type, "");
        else
            return String.valueOf(this.type);
    }

    /**
     * The region is the two-letter code applied when the number has no leading +. For example,
     * 0612345678 with FR gives +33 6 12 34 56 78. Unparsable input returns null.
     */
    public static String formatInternational(String number, String region){
        String formatted;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;

        try {
            phoneNumber = phoneUtil.parse(number, region);
        } catch (NumberParseException e) {
            Log.d(TAG, "NumberParseException raised");
            return null;
        }
        formatted = phoneUtil.format(phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        return formatted;
    }

    /**
     * Uses the same parsing as formatInternational but yields the compact form without spaces,
     * e.g. +33612345678.
     */
    public static String formatE164(String number, String region){
        String formatted;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;

        try {
            phoneNumber = phoneUtil.parse(number, region);
        } catch (NumberParseException e) {
            Log.d(TAG, "NumberParseException raised");
            return null;
        }
        formatted = phoneUtil.format(phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.E164);
        return formatted;
    }



    /**
     * The empty region means only numbers written with a leading + and a country calling code
     * parse; others return null. The result is a two-letter region code such as FR, not the
     * dialing code.
     */
    public static String getCountryCode(String number){
        String countryCode;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;

        try {
            phoneNumber = phoneUtil.parse(number, "");
            countryCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
        } catch (NumberParseException e) {
            Log.d(TAG, "getCountryCode() NumberParseException raised");
            return null;
        }
        return countryCode;
   }

    /**
     * Also parses without a region, so numbers lacking an international prefix count as invalid. A
     * parsed number must further pass libphonenumber's length and prefix checks for its region.
     */
    public static boolean isValid(String number){
        boolean isValid = false;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;

        try {
            phoneNumber = phoneUtil.parse(number, "");
        } catch (NumberParseException e) {
            Log.d(TAG, "NumberParseException raised");
            return false;
        }
        isValid = phoneUtil.isValidNumber(phoneNumber);
        if(!isValid)
            Log.d(TAG,"Phone number is INVALID: " + number);
        return isValid;
    }

    @Override
    public boolean equals(Object o) {
        // Two numbers are equal only when text, type and both flags all match. The same digits
        // marked primary in one list and unmarked in another therefore do not match.
        PhoneNumber other = (PhoneNumber)o;
        return this.number.equals(other.getNumber()) &&
                this.type == other.type &&
                this.primary == other.primary &&
                this.secondary == other.secondary;
    }

    // overriding default hashcode is needed to override equals
    @Override
    public int hashCode(){
        // Hashing the text alone keeps equal objects on equal hashes, since equality requires
        // equal text.
        return this.number.hashCode();
    }

}
