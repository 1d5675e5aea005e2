/*
 * Creates and stores the SIP password in the GALRARA preferences through the application context.
 * Registration must call generate before SIP registration reads getPassword, and each generate
 * replaces the stored password.
 */
package com.galrara.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrara.utils.Shared;

import java.util.UUID;

/**
 * Makes the password that registration sends to the server and that SIP registration later uses.
 * It is kept in the app's shared preferences, so both steps read the same value.
 */
public class PasswordGenerator {

    private static final String PASSWORD_KEY = "password";

    /**
     * Makes a new random password, stores it in place of the old one and returns it.
     */
    public static String generate() {
        // A random UUID without its dashes, which gives 32 hexadecimal characters.
        String password = UUID.randomUUID().toString().replace("-", "");
        // commit writes synchronously, so a getPassword right after this already returns the new
        // value.
        getPreferences().edit().putString(PASSWORD_KEY, password).commit();
        return password;
    }

    /**
     * Returns the stored password, or null before generate() has run.
     */
    public static String getPassword() {
        return getPreferences().getString(PASSWORD_KEY, null);
    }

    private static SharedPreferences getPreferences() {
        // Uses App's static context, so none of these methods work before App.onCreate.
        return App.getAppContext().getSharedPreferences(
                Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
    }
}
