/*
 * Robolectric tests of the phone number screen, RegisterActivity1, driven as a user would drive it
 * against the stub server. open sets the SIM serial, marks the tutorial shown and launches
 * MainActivity, then builds BackgroundService and the registration screen from the intents
 * MainActivity recorded; tearDown releases both. enterNumber picks the country through the
 * picker's search and taps Next, and the registration outcome is then awaited through dialog,
 * which polls the fragment manager for a tag, or nextStarted, which polls the started activities.
 * The tests cover an unknown number, a taken number, a known number with logout, refusals, and the
 * picker surviving recreation.
 */
package com.galrara.app;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.galrara.StubServerRun;
import com.galrara.fragments.NumberRegisteredDialogFragment;
import com.galrara.fragments.SimMissingDialogFragment;
import com.galrara.fragments.SmsInfoDialogFragment;
import com.galrara.utils.Shared;

import org.junit.After;
import org.pjsip.pjsua2.AccountConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the phone number screen registers the number over SIP and, on a 401, asks for a check. */
@RunWith(RobolectricTestRunner.class)
public class RegisterPhoneNumberTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BackgroundService> service;
    private ActivityController<RegisterActivity1> screen;

    @Before
    public void setUp() throws Exception {
        StubServerRun.start();
        RegisterActivity1.countryIndex = -1; // as in a fresh process
    }

    @After
    public void tearDown() {
        // Both controllers are checked for null because a test may fail before open built them.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            // The SIP endpoint is released explicitly before the service itself is destroyed.
            service.get().releaseEndpoint();
            service.destroy();
        }
        // countryIndex is static, so it is reset again to keep a country picked here from reaching
        // tests that run later in the same process.
        RegisterActivity1.countryIndex = -1;
    }

    /** Starts the app after its tutorial with no number stored, as the launcher does, so it opens this screen. */
    private RegisterActivity1 open(String simSerial) {
        // A null serial, as refusesWithoutSimNetworkOrValidNumber passes, leaves the device with
        // no SIM.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(simSerial);
        app.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).edit()
                .putBoolean(Shared.PrefKey.TUTORIAL_SHOWN.getValue(), true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // MainActivity's start of BackgroundService is only recorded; the test builds the service
        // from that intent and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // With no number stored, the activity MainActivity started is the registration screen.
        Intent register = shadowOf(app).getNextStartedActivity();
        main.pause().stop().destroy(); // the new task that registration starts in clears it
        screen = Robolectric.buildActivity(RegisterActivity1.class, register).setup();
        return screen.get();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that tests root itself first and returns the first view of the type,
        // or null when none is found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The ViewGroup test sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the country through the picker's search, enters the national number and taps Next. */
    private void enterNumber(RegisterActivity1 activity, String search, String national) throws Exception {
        activity.findViewById(R.id.imageViewEarth).performClick();
        // The picker fragment appears only after the click's transaction runs, hence the wait.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("COUNTRY_PICK") != null, 2000);
        View picker = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("COUNTRY_PICK"))
                .getDialog().getWindow().getDecorView();
        ListView list = find(picker, ListView.class);
        // setQuery with submit false only filters the list; the wait needs exactly one row left.
        find(picker, SearchView.class).setQuery(search, false);
        idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        // The only row is clicked, and the prefix check confirms it was the +44 country, which is
        // why callers pass number.substring(3), the number without its first three characters.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("+44", ((TextView) activity.findViewById(R.id.textViewLoginCountryPrefix)).getText().toString());
        ((TextView) activity.findViewById(R.id.editTextLoginNumber)).setText(national);
        activity.findViewById(R.id.imageViewNext).performClick();
    }

    private Intent nextStarted(Class<?> screen) throws Exception {
        // A one-element array holds the result because the lambda may only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Each poll takes one started intent off the queue, so intents for other screens are
            // skipped and lost.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(screen.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }, 15000);
        return found[0];
    }

    private static <T extends DialogFragment> T dialog(RegisterActivity1 activity, String tag, Class<T> type)
            throws Exception {
        // Waits until the tag holds this type, because the same tag holds different dialog kinds
        // in turn.
        idleUntil(() -> type.isInstance(activity.getFragmentManager().findFragmentByTag(tag)), 15000);
        return type.cast(activity.getFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void unknownNumberGetsSmsPromptAndCode() throws Exception {
        String number = StubServerRun.newNumber();
        RegisterActivity1 activity = open("8944100000000000001");
        enterNumber(activity, "kingdom", number.substring(3));

        // the SIP registrar answers 401 for the unknown subscriber: steps "SCD" start with the SMS prompt
        SmsInfoDialogFragment prompt = dialog(activity, "smsDialog", SmsInfoDialogFragment.class);
        prompt.getDialog().findViewById(R.id.smsInfoAccept).performClick();

        Intent check = nextStarted(RegisterActivity2.class);
        assertEquals(number, check.getStringExtra("phone"));
        assertEquals("sms", check.getStringExtra("verification_method"));
        // The stub outbox for the number holds a message containing "code", so an SMS was sent.
        assertTrue(StubServerRun.get("/stub/outbox?number=" + number.replace("+", "%2B")).contains("code"));
    }

    @Test
    public void takenNumberAsksThenReregisters() throws Exception {
        String number = StubServerRun.newNumber();
        // Registering the number under another password beforehand makes it taken for this phone.
        StubServerRun.registerSubscriber(number, "another-phone");
        RegisterActivity1 activity = open("8944100000000000002");
        enterNumber(activity, "+44", number.substring(3));

        dialog(activity, "smsDialog", SmsInfoDialogFragment.class)
                .getDialog().findViewById(R.id.smsInfoAccept).performClick();
        // The same "smsDialog" tag now holds the taken-number dialog, which the typed wait tells
        // apart.
        NumberRegisteredDialogFragment taken = dialog(activity, "smsDialog", NumberRegisteredDialogFragment.class);
        assertEquals(app.getString(R.string.number_taken),
                ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString());
        taken.getDialog().findViewById(R.id.buttonNumberRegisteredAccept).performClick();

        // the SMS step was used, so the re-registration goes on with the missed call
        Intent check = nextStarted(RegisterActivity2.class);
        assertEquals("reverse_cli", check.getStringExtra("verification_method"));
        assertTrue(check.getBooleanExtra("reregistration", false));
        String sent = StubServerRun.get("/stub/requests?action=request-reversecli");
        // Passing sent as the assertion message shows the logged requests when the check fails.
        assertTrue(sent, sent.contains("reregister=true") && sent.contains(number));
    }

    /** A number that the server knows with this phone's password registers at once; logout shows it again. */
    @Test
    public void knownNumberRegistersAndIsShownAgainAfterLogout() throws Exception {
        String number = StubServerRun.newNumber();
        RegisterActivity1 activity = open("8944100000000000004");
        // Registered after open, with the password PasswordGenerator gives this phone, so the SIP
        // registration succeeds and MainActivity is started.
        StubServerRun.registerSubscriber(number, PasswordGenerator.getPassword());
        enterNumber(activity, "+44", number.substring(3));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        // Runs pending main-looper work so the toolbar menu exists before the logout item is
        // triggered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0));
        Intent register = nextStarted(RegisterActivity1.class);
        main.pause().stop().destroy();
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(RegisterActivity1.class, register).setup();
        // After logout the registration screen shows the national number again.
        assertEquals(number.substring(3), ((TextView) screen.get().findViewById(R.id.editTextLoginNumber)).getText().toString());
    }

    @Test
    public void refusesWithoutSimNetworkOrValidNumber() throws Exception {
        RegisterActivity1 activity = open(null);
        TextView status = activity.findViewById(R.id.textViewStatus);
        View next = activity.findViewById(R.id.imageViewNext);
        ((TextView) activity.findViewById(R.id.editTextLoginNumber)).setText("2025550123");
        // without a SIM the notice shows on start, and again on Next, which then sends nothing
        dialog(activity, "simMissingDialog", SimMissingDialogFragment.class)
                .getDialog().findViewById(R.id.simMissingAccept).performClick();
        // Waits for the first notice to be dismissed, so the next wait sees a notice raised by
        // Next.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("simMissingDialog") == null, 2000);
        next.performClick();
        dialog(activity, "simMissingDialog", SimMissingDialogFragment.class);
        assertEquals(View.VISIBLE, next.getVisibility());
        // No SIP account was created, so nothing was sent.
        assertNull(BackgroundService.endpointManager.getAccount());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8944100000000000003");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        next.performClick();
        assertEquals(app.getString(R.string.error_ra1_no_internet), status.getText().toString());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertNull(BackgroundService.endpointManager.getAccount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        ((TextView) activity.findViewById(R.id.editTextLoginNumber)).setText("12");
        next.performClick();
        assertEquals(app.getString(R.string.error_ra1_not_valid_number), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertNull(BackgroundService.endpointManager.getAccount());

        // a registration state that can't be read (the account is gone): the internal error
        BackgroundService.endpointManager.account = new SipAccount(new AccountConfig());
        // handleMessage is called directly on the test thread, and the check then expects the
        // account to be cleared.
        activity.handleMessage(Message.obtain(null, 3));
        assertEquals(app.getString(R.string.error_internal), status.getText().toString());
        assertNull(BackgroundService.endpointManager.getAccount());
    }

    @Test
    public void countryPickerWorksAfterTheScreenTurns() throws Exception {
        RegisterActivity1 activity = open("8944100000000000005");
        activity.findViewById(R.id.imageViewEarth).performClick();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("COUNTRY_PICK") != null, 2000);
        // recreate destroys and rebuilds the activity; the picker dialog must be found again
        // through the new activity's fragment manager.
        screen.recreate();
        // The old activity reference points at the destroyed instance, so all later lookups use
        // the new one.
        RegisterActivity1 turned = screen.get();
        View picker = ((DialogFragment) turned.getFragmentManager().findFragmentByTag("COUNTRY_PICK"))
                .getDialog().getWindow().getDecorView();
        ListView list = find(picker, ListView.class);
        find(picker, SearchView.class).setQuery("kingdom", false);
        idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("+44", ((TextView) turned.findViewById(R.id.textViewLoginCountryPrefix)).getText().toString());
    }
}
