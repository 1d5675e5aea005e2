/*
 * Exercises DobAndGenderActivity against the stub server. A valid date and gender are posted, then
 * the number registers and MainActivity opens. Bad input is refused with a toast and no request is
 * sent, Skip registers without posting, and a number the server does not know ends on the
 * access-forbidden message. open launches the app, can register the number at the stub with the
 * app's password, and starts the screen with the number in mapUserValues. pickDate handles the
 * date dialog, and mainOpens waits for the next activity.
 */
package com.galrara.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrara.StubServerRun;
import com.galrara.utils.Shared.PrefKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: birth date and gender (DobAndGenderActivity), then SIP registration. */
@RunWith(RobolectricTestRunner.class)
public class DobAndGenderTest {

    @After
    public void tearDown() {
        RegistrationSteps.close();
    }

    @Test
    public void dateAndGenderAreSentThenTheNumberRegistersAndMainOpens() throws Exception {
        String number = StubServerRun.newNumber();
        DobAndGenderActivity activity = open(number, true);

        // Months count from 0, so 4 is May and the server should store 1990-05-17.
        pickDate(activity, 1990, 4, 17);
        ((Spinner) activity.findViewById(R.id.spinnerGender)).setSelection(1);
        activity.findViewById(R.id.imageViewNext).performClick();

        mainOpens();
        String profile = StubServerRun.post("subscriber-info", "phone_number", number);
        // With spinner position 1 selected, the server profile must show female.
        assertTrue(profile, profile.contains("\"birth_date\":\"1990-05-17\"") && profile.contains("\"gender\":\"female\""));
        assertEquals(number, RegistrationSteps.prefs().getString(PrefKey.FULL_NUMBER.getValue(), null));
        assertTrue(RegistrationSteps.prefs().getBoolean(PrefKey.DOB_AND_GENDER_SENT.getValue(), false));
        // the SIP engine saved its account settings
        assertTrue(new File(RegistrationSteps.app().getFilesDir(), "galrara.json").exists());
    }

    @Test
    public void missingDateOrGenderAndAgeOutOfRangeAreRefused() throws Exception {
        String number = StubServerRun.newNumber();
        DobAndGenderActivity activity = open(number, true);
        View next = activity.findViewById(R.id.imageViewNext);

        // No date yet: refused with the birth date message.
        next.performClick();
        assertEquals(activity.getString(R.string.please_select_birthdate), ShadowToast.getTextOfLatestToast());
        pickDate(activity, 1990, 4, 17);
        next.performClick();
        // The date is set but no gender is chosen, so the gender message shows.
        assertEquals(activity.getString(R.string.please_select_gender), ShadowToast.getTextOfLatestToast());
        ((Spinner) activity.findViewById(R.id.spinnerGender)).setSelection(0);
        pickDate(activity, Calendar.getInstance().get(Calendar.YEAR) - 5, 0, 1);
        // A date five years back is refused with the birth date message again. Resetting the
        // toasts first ensures an earlier toast cannot satisfy the check.
        ShadowToast.reset();
        next.performClick();
        assertEquals(activity.getString(R.string.please_select_birthdate), ShadowToast.getTextOfLatestToast());

        // Next stays visible and no update-subscriber request reached the server.
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(0, RegistrationSteps.requests("update-subscriber", number));
    }

    @Test
    public void skipRegistersAtOnce() throws Exception {
        String number = StubServerRun.newNumber();
        DobAndGenderActivity activity = open(number, true);

        activity.findViewById(R.id.textViewSkip).performClick();

        mainOpens();
        assertEquals(0, RegistrationSteps.requests("update-subscriber", number));
    }

    @Test
    public void refusedRegistrationShowsAccessForbidden() throws Exception {
        // a number that the server does not know
        DobAndGenderActivity activity = open(StubServerRun.newNumber(), false);
        TextView status = activity.findViewById(R.id.textViewStatus);

        // the update is refused too: its message shows and Next is back
        pickDate(activity, 1990, 4, 17);
        ((Spinner) activity.findViewById(R.id.spinnerGender)).setSelection(1);
        View next = activity.findViewById(R.id.imageViewNext);
        next.performClick();
        // Next comes back once the refused update has finished.
        StubServerRun.idleUntil(() -> next.getVisibility() == View.VISIBLE, 10000);
        assertTrue(status.getText().length() > 0);

        // Skip then tries to register, which the server refuses for this number.
        activity.findViewById(R.id.textViewSkip).performClick();

        String forbidden = activity.getString(R.string.error_access_forbidden);
        StubServerRun.idleUntil(() -> forbidden.equals(status.getText().toString()), 15000);
        // Skip stays visible after the refusal.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewSkip).getVisibility());
    }

    /**
     * Launches the app, has the number pass a check at the server with the app's password (when
     * registered), and opens the screen as RegisterActivity2 does after a check.
     */
    private static DobAndGenderActivity open(String number, boolean registered) throws Exception {
        RegistrationSteps.launch(0);
        if (registered) {
            // Only a registered number passes the server's checks, using the password that
            // PasswordGenerator returns to the app.
            StubServerRun.registerSubscriber(number, PasswordGenerator.getPassword());
        }
        HashMap<String, String> values = new HashMap<>();
        values.put("username", number);
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // drops the screens that launch opened.
        RegistrationSteps.app().startActivity(new Intent(RegistrationSteps.app(), DobAndGenderActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("mapUserValues", values));
        return RegistrationSteps.open(DobAndGenderActivity.class);
    }

    /** Taps the birth date and picks the date (month from 0) in the dialog. */
    private static void pickDate(DobAndGenderActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.textViewBirthDate).performClick();
        // Idling the main looper lets the click show its dialog before the test fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the positive button's date callback run in the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void mainOpens() throws InterruptedException {
        // peek waits without taking the intent, and get then takes it for the class check.
        StubServerRun.idleUntil(() -> shadowOf(RegistrationSteps.app()).peekNextStartedActivity() != null, 15000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RegistrationSteps.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
