/*
 * Sets up what a registered user's screens expect to find, before a test builds them. It starts
 * the local server and takes a fresh number and generated password. It registers them at the
 * server only when atServer is set, then writes the preferences the app reads at start. Callers
 * must run create before building MainActivity.
 */
package com.galrara.app;

import android.content.Context;

import com.galrara.StubServerRun;
import com.galrara.utils.Shared.PrefKey;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** What registration leaves behind, for the tests of a registered user's screens. */
public final class RegisteredUser {
    private RegisteredUser() {
    }

    /**
     * A fresh number, registered at the server with the SIP password when atServer is set, stored
     * by the app with the UK chosen and the tutorial seen. Returns the number.
     */
    public static String create(boolean atServer) throws Exception {
        StubServerRun.start();
        String number = StubServerRun.newNumber();
        String password = PasswordGenerator.generate();
        if (atServer) {
            StubServerRun.registerSubscriber(number, password);
        }
        Context app = RuntimeEnvironment.getApplication();
        // indexOf gives -1 when the country list has no "44,GB" entry, and that value is stored as
        // it is.
        int uk = Arrays.asList(app.getResources().getStringArray(R.array.CountryCodes)).indexOf("44,GB");
        // commit writes synchronously, so the values are in place before the caller builds an
        // activity that reads them.
        app.getSharedPreferences(PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE)
                .edit().putBoolean(PrefKey.TUTORIAL_SHOWN.getValue(), true)
                .putString(PrefKey.FULL_NUMBER.getValue(), number)
                .putInt(PrefKey.COUNTRY_INDEX.getValue(), uk).commit();
        return number;
    }
}
