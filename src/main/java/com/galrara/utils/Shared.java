/*
 * Turns error keys returned by the server into user-facing strings and names the keys used for
 * stored preferences. getErrorMessage resolves a key through a lazily created resource bundle that
 * maps each key to a string resource id. It then loads the text from the given Context, and for
 * one key appends a wait time in minutes. PrefKey supplies both preference file names and keys
 * stored inside those files.
 */
package com.galrara.utils;

import android.content.Context;
import android.util.Log;

import com.galrara.app.R;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

public class Shared {
    private static final String TAG = Shared.class.getName();
    /**
     * Created on first use inside the synchronized getErrorMessage, so only one instance is ever
     * built.
     */
    private static ServerErrorCodes errorCodes = null;

    public static synchronized String getErrorMessage(Context context, String serverErrorKey, String serverErrorValue){
        if(Shared.errorCodes == null){
            Shared.errorCodes = new ServerErrorCodes();
        }
        // The key itself is the fallback. An unknown key makes getObject throw
        // MissingResourceException, which is caught below and leaves this value in place.
        String result = serverErrorKey;
        try {
            // examine server errorKey to match its error string equivalent
            switch (serverErrorKey){
                // The server value here is a wait time in milliseconds. If it does not parse,
                // parseMinutes returns -1 and the raw key is returned unchanged.
                case "authentication_cycle_not_finish":
                    // get value of timeLeft
                    int timeLeft = Shared.parseMinutes(serverErrorValue);

                    // error message is modified to contain remaining-time before user can try again
                    if(timeLeft !=-1) {
                        // Anything under two whole minutes, including zero, is shown as 1 with the
                        // singular unit. For example, 150000 ms gives 2 with the plural unit.
                        if (timeLeft < 2) {
                            result = context.getString((Integer)Shared.errorCodes.getObject(serverErrorKey)) +" 1 "+context.getString(R.string.unit_of_time_singular);
                        } else
                            result = context.getString((Integer)Shared.errorCodes.getObject(serverErrorKey)) +" "+timeLeft+ " "+context.getString(R.string.unit_of_time_plural);
                    }

                    break;
                default:
                    // if the error message doesn't reference any place holder values, than just collect its corresponding string
                    result = context.getString((Integer)Shared.errorCodes.getObject(serverErrorKey));
            }
        }catch (MissingResourceException e){
            // nothing to do, the key itself is returned when no message is known
        }
       return result;
    }

    // converts Milli seconds string into integer Minutes
    private static int parseMinutes(String millis){
        int millisInt=0;
        try {
            millisInt = Integer.parseInt(millis);
        }catch (NumberFormatException e){
            Log.e(Shared.TAG, "Could not convert string into int");
            return -1;
        }
        // The division is done on ints, so it truncates before Math.round sees the value: 119999
        // ms gives 1, not 2.
        return Math.round(millisInt/(1000*60));
    }

    // wrapper class to use ListResourceBundle
    private static class ServerErrorCodes extends ListResourceBundle{
        /**
         * Each row pairs a server key with a string resource id. getErrorMessage casts that value
         * to Integer before passing it to getString.
         */
        private Object[][] messages = {
            {"internal_error", R.string.internal_error},
            {"no_phone_number_verification", R.string.no_phone_number_verification},
            {"phone_number_verification_failed", R.string.phone_number_verification_failed},
            {"number_taken", R.string.number_taken},
            {"create_new_subscriber_failed", R.string.create_new_subscriber_failed},
            {"not_all_values_sent", R.string.not_all_values_sent},
            {"create_new_phone_number_verification_failed", R.string.create_new_phone_number_verification_failed},
            {"update_phone_number_verification_failed", R.string.update_phone_number_verification_failed},
            {"max_retries_reached", R.string.max_retries_reached},
            {"no_such_user", R.string.no_such_user},
            {"not_a_valid_number", R.string.not_a_valid_number},
            {"not_an_accepted_number", R.string.not_an_accepted_number},
            {"update_subscriber_failed", R.string.update_subscriber_failed},
            {"authentication_cycle_not_finish", R.string.authentication_cycle_not_finish}
        };

        @Override
        protected Object[][] getContents() {
            return messages;
        }
    }

    /**
         * Key words to be used to reference shared (stored) data
         */
    public  enum PrefKey {

        /**
         * GALRARA and USER serve as SharedPreferences file names, while FULL_NUMBER is a key read
         * inside the GALRARA file.
         */
        GALRARA("galrara"), PROVISIONING("provisioning"), USER("user"), NUMBER("number"),
        FULL_NUMBER("fullNumber"), COUNTRY_INDEX("countryIndex"),
        FIRST_REGISTRATION_TIME_MILLIS("firstRegistrationTime"), // first registration time in millis
        DOB_AND_GENDER_ACTIVITY_SHOWN_ONCE("dobAndGenderActivityShownOnce"),
        DOB_AND_GENDER_SENT("dobAndGenderSent"),
        NUMBER_OF_CALLS("numberOfCalls"),
        RATER_WAS_SHOWN("flagRaterWasShown"),
        PARAMS_DATA_HASH__PREF("params_data_hash"),
        ADVERTISING_ID_PREF("uuid"),
        VOLUME_LEVEL("volumeLevel"),
        TUTORIAL_SHOWN("tutorialShown"),
        TIME_LEFT_BETWEEN_AUTH_CYCLES_MIN("timeLeftBetweenAuthCycles"),
        SIM_SERIAL_NUMBER("sim_serial_number"),
        REGISTRATION_ATTEMPT_COUNTER("registrationAttemptCounter"),
        DIGITS_HAS_FAILED("digitsHasFailed")
        ;

        /**
         * getValue and toString both return the stored text, so a PrefKey can go straight into
         * string concatenation.
         */
        private String value="";
        PrefKey(String s) { value = s;}
        public String getValue() { return value; }
        @Override public String toString() {return value; }
    }

}
