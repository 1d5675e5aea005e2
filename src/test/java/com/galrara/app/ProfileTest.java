/*
 * Robolectric tests of ProfileActivity against the stub server. Each test registers a user, lets
 * MainActivity fetch the profile, opens the profile screen through the account menu item, and then
 * checks the fields, the edit mode and what the done button stores locally and uploads.
 * openProfile must run in every test, because closeScreens destroys the main controller without a
 * null check, while the profile controller is torn down only when it was built. serverProfile
 * reads the server's copy again, and the upload checks poll it because the save finishes after the
 * click returns.
 */
package com.galrara.app;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrara.StubServerRun;
import com.galrara.profile.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the profile screen shows subscriber-info, and edit then done saves and uploads it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<ProfileActivity> profile;

    @After
    public void closeScreens() {
        // The profile controller stays null when openProfile failed before building it, so it is
        // only torn down when present.
        if (profile != null) {
            profile.pause().stop().destroy();
        }
        main.pause().stop().destroy();
    }

    /** Opens the profile from the main screen's menu, once the main screen has fetched the profile. */
    private ProfileActivity openProfile() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 10 s for MainActivity's fetch to leave an id in the local UserProfile;
        // opening the menu earlier would open the profile before its data arrived.
        idleUntil(() -> new UserProfile(app).getId() != null, 10000);
        shadowOf(main.get()).clickMenuItem(R.id.account);
        // The menu click only records the started intent; the test checks its target and then
        // builds ProfileActivity from that same intent, so its extras reach the screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        return profile.get();
    }

    private static String serverProfile(String number) throws Exception {
        // Asks the server for the number's stored profile with data-action get and returns the raw
        // JSON reply, which the tests search for exact "name", "gender" and "birth_date" pairs.
        return StubServerRun.post("subscriber-info", "data-action", "get", "phone_number", number);
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms, so spinner selection callbacks and
        // dialog clicks have taken effect before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void showsServerProfileAndDoneUploadsTheEdits() throws Exception {
        String number = RegisteredUser.create(true);
        StubServerRun.post("update-subscriber", "username", number, "birth_date", "1990-03-07", "gender", "female");
        // The regex keeps the quoted value after "id": in the reply, e.g. a reply of
        // {"id":"abc","name":"Ada"} becomes abc, which the friend's referred_by and the shared
        // link both use.
        String id = StubServerRun.post("subscriber-info", "data-action", "set", "phone_number", number, "name", "Ada")
                .replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        // a friend who joined through the user's link
        String friend = StubServerRun.newNumber();
        StubServerRun.post("request-sms", "phone", friend, "deviceId", "test");
        String sms = StubServerRun.get("/stub/outbox?number=" + friend.replace("+", "%2B"));
        // The last six characters of the stub's outbox text are taken as the SMS code, so the
        // friend registers with referred_by set to the user's id and the referral count becomes 1.
        StubServerRun.post("register", "username", friend, "password", "x", "referred_by", id,
                "verification_code", sms.substring(sms.length() - 6));

        ProfileActivity screen = openProfile();
        EditText name = screen.findViewById(R.id.editTextUserName);
        TextView birthDate = screen.findViewById(R.id.textViewBirthDate);
        Spinner gender = screen.findViewById(R.id.spinnerGender);
        assertEquals("Ada", name.getText().toString());
        // Fields start read-only; only the edit button enables them.
        assertFalse(name.isEnabled());
        assertEquals("1990-03-07", birthDate.getText().toString());
        assertEquals(app.getString(R.string.female), gender.getSelectedItem());
        assertEquals("1", ((TextView) screen.findViewById(R.id.textViewReferralCount)).getText().toString());
        assertEquals("60:00", ((TextView) screen.findViewById(R.id.textViewCallSoftLimit)).getText().toString());

        View help = screen.findViewById(R.id.buttonHelpButton);
        help.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewReferralExplanation).getVisibility());
        // The help button hides itself once the explanation is shown.
        assertEquals(View.GONE, help.getVisibility());

        screen.findViewById(R.id.buttonEditProfile).performClick();
        assertTrue(name.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.fabShare).getVisibility());
        name.setText("Grace");
        // Position 0 is the entry that the server later holds as "gender":"male".
        gender.setSelection(0);
        idle();
        screen.findViewById(R.id.fabEditDone).performClick();
        assertFalse(name.isEnabled());
        // Polls the server for up to 10 s; a failed request counts as "not uploaded yet" instead
        // of failing the test.
        idleUntil(() -> {
            try {
                return serverProfile(number).contains("\"name\":\"Grace\"");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        // Gender and the unchanged birth date are checked only after the new name has arrived, so
        // the upload has already happened.
        assertTrue(serverProfile(number).contains("\"gender\":\"male\""));
        assertTrue(serverProfile(number).contains("\"birth_date\":\"1990-03-07\""));

        screen.findViewById(R.id.fabShare).performClick();
        // After done the share button is usable again and the shared text carries the user's id as
        // referred_by.
        assertTrue(ShareTest.sharedText(app).contains("referred_by=" + id));
    }

    /**
     * Without a profile at the server the date and gender show their hints; the date picker's OK
     * sets the date; a name over 64 characters is refused and not saved, and the rest is uploaded.
     */
    @Test
    public void emptyProfileShowsHintsPicksDateAndRefusesLongName() throws Exception {
        String number = RegisteredUser.create(true);
        ProfileActivity screen = openProfile();
        TextView birthDate = screen.findViewById(R.id.textViewBirthDate);
        Spinner gender = screen.findViewById(R.id.spinnerGender);
        assertEquals(app.getString(R.string.your_birthdate), birthDate.getText().toString());
        // With no gender stored the spinner sits at position 2 while its adapter reports only 2
        // items, so the selection lies past the listed entries and the hint shows.
        assertEquals(2, gender.getSelectedItemPosition());
        assertEquals(2, gender.getAdapter().getCount());

        screen.findViewById(R.id.buttonEditProfile).performClick();
        birthDate.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2000, 0, 15) is 15 January 2000, shown as
        // "2000-01-15".
        picker.getDatePicker().updateDate(2000, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2000-01-15", birthDate.getText().toString());

        ((EditText) screen.findViewById(R.id.editTextUserName)).setText("x".repeat(65));
        // Position 1 is the entry that the server holds as "female".
        gender.setSelection(1);
        idle();
        screen.findViewById(R.id.fabEditDone).performClick();
        // 65 characters is one past the 64-character limit, so done shows the too-large toast and
        // the stored name stays null while the picked date is still saved.
        assertEquals(app.getString(R.string.user_name_too_large), ShadowToast.getTextOfLatestToast());
        UserProfile stored = new UserProfile(app);
        assertEquals(null, stored.getName());
        assertEquals("2000-01-15", stored.getBirthDate());
        // the rest of the profile is still uploaded, without the name
        idleUntil(() -> {
            try {
                // The expected substring also fixes the order of birth_date before gender in the
                // server's JSON.
                return serverProfile(number).contains("\"birth_date\":\"2000-01-15\",\"gender\":\"female\"");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        assertTrue(serverProfile(number).contains("\"name\":null"));
    }

    @Test
    public void doneWithoutAPickedDateStoresNoDate() throws Exception {
        RegisteredUser.create(true);
        ProfileActivity screen = openProfile();
        screen.findViewById(R.id.buttonEditProfile).performClick();
        screen.findViewById(R.id.fabEditDone).performClick();
        // Pressing done straight after edit, without opening the date picker, must leave the
        // stored birth date null rather than saving the hint text.
        assertEquals(null, new UserProfile(app).getBirthDate());
    }
}
