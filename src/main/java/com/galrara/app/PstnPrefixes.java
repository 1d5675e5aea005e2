package com.galrara.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrara.utils.PhoneNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PstnPrefixes {

    /**
     * Matching is a plain prefix test on the number string. For example, with {"+39"} saved,
     * "+39123" matches but "0039123" does not.
     */
    public static boolean matchesPstnPrefix(String number) {
        SharedPreferences sharedPref = App.getAppContext().getSharedPreferences("PSTN_Prefixes", Context.MODE_PRIVATE);

        Set<String> prefixes_Set = sharedPref.getStringSet("prefixes", new HashSet<String>());

        List<String> prefixes = new ArrayList<String>(prefixes_Set);

        // if prefixes set is empty, always employ PSTN
        if(prefixes.size() == 0)
            return true;
        else {
            // otherwise, if the number matches any of the specified prefixes, use PSTN for the given number
            for(String prefix : prefixes) {
                if(number.startsWith(prefix))
                    return true;
            }
        }

        return false;
    }
    public static boolean matchesPstnPrefix(PhoneNumber number) {
        return matchesPstnPrefix(number.getNumber());
    }

    /**
     * Clears the whole PSTN_Prefixes file before storing the new set, so old prefixes never
     * survive. commit() writes to disk synchronously. Saving an empty set makes every number
     * match.
     */
    public static void savePstnPrefixes(Set<String> toBeSavedPrefixesSet) {
        // Obtain shared preferences object
        SharedPreferences sharedPref = App.getAppContext().getSharedPreferences("PSTN_Prefixes", Context.MODE_PRIVATE);

        // start shared preference editor
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        // empty shared preferences from preexistent PSTN prefixes
        sharedPrefEditor.clear();

        // save prefixes into it
        sharedPrefEditor.putStringSet("prefixes", toBeSavedPrefixesSet);

        sharedPrefEditor.commit();
    }
}
