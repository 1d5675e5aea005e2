/*
 * Starts MainActivity without the stub server. It seeds the shared preferences so the app sees a
 * registered UK number with the tutorial already shown, then turns the pager to the dial pad.
 * press maps each character to its key's view id and clicks it, so the tests drive only the
 * buttons, as a user would. The tests check how typed numbers are formatted and how delete and
 * long-press delete change the text and cursor. The controller is taken down after each test.
 */
package com.galrara.fragments;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.galrara.app.MainActivity;
import com.galrara.app.R;
import com.galrara.utils.Shared.PrefKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Editing on the dial pad of the main screen, for a number registered in the UK. */
@RunWith(RobolectricTestRunner.class)
public class DialPadEditingTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText input;

    @Before
    public void openDialPad() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The stored country is given as the position of the "44,GB" entry in the CountryCodes
        // array, not as a code.
        int uk = Arrays.asList(app.getResources().getStringArray(R.array.CountryCodes)).indexOf("44,GB");
        // commit writes the values synchronously, so they are in place before the activity reads
        // them during setup.
        app.getSharedPreferences(PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).edit()
                .putBoolean(PrefKey.TUTORIAL_SHOWN.getValue(), true)
                .putString(PrefKey.FULL_NUMBER.getValue(), "+447700900123")
                .putInt(PrefKey.COUNTRY_INDEX.getValue(), uk).commit();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.viewPagerWithFragments)).setCurrentItem(2);
        // The main looper is run until idle so that the pager's pending fragment work is done
        // before the input field is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        input = activity.findViewById(R.id.editTextPhoneNumber);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void press(String keys) {
        for (char key : keys.toCharArray()) {
            // '+' and '#' have named ids. Each digit is found by its resource name, so '7'
            // resolves to buttonDialer7.
            int id = key == '+' ? R.id.buttonDialerPlus : key == '#' ? R.id.buttonDialerHash
                    : activity.getResources().getIdentifier("buttonDialer" + key, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void keysTypeAndFormatForTheStoredCountry() {
        press("07700900123");
        // The number is typed in national form yet shown in international form for the stored UK
        // country.
        assertEquals("+44 7700 900123", input.getText().toString());
        // an international number keeps its own country
        activity.findViewById(R.id.buttonDialerDelete).performLongClick();
        press("+390612345678");
        assertEquals("+39 06 1234 5678", input.getText().toString());
    }

    @Test
    public void deleteRemovesBeforeTheCursorOrTheSelectionAndLongPressClears() {
        press("12345");
        String typed = input.getText().toString();
        input.setSelection(typed.length() - 2);
        activity.findViewById(R.id.buttonDialerDelete).performClick();
        // The expected text is built from what is displayed, so it holds however the digits were
        // formatted. The character just before the cursor goes: for "12345" with the cursor at 3,
        // the result is "1245" with the cursor at 2.
        assertEquals(typed.substring(0, typed.length() - 3) + typed.substring(typed.length() - 2), input.getText().toString());
        assertEquals(typed.length() - 3, input.getSelectionStart());

        input.setSelection(0, 2);
        activity.findViewById(R.id.buttonDialerDelete).performClick();
        // A selection is removed whole: after the first delete the length is typed.length()-1, and
        // dropping two selected characters leaves typed.length()-3.
        assertEquals(typed.length() - 3, input.getText().length());

        activity.findViewById(R.id.buttonDialerDelete).performLongClick();
        assertEquals("", input.getText().toString());
    }
}
