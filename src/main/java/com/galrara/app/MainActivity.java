/*
 * Serves as the app's main screen and message hub. On first run it hands off to the tutorial, and
 * without a stored phone number it opens registration. Otherwise it builds the tabbed contacts,
 * history and dialer pager and starts the background service, network fetches and contact
 * observer. Other components reach it through the static mainHandler, whose messages handleMessage
 * turns into quitting, incoming calls, registration banners, share and feedback prompts, and
 * update notices. onResume refreshes parameters and ads, shows the rater after enough calls, and
 * checks the date-of-birth prompt and the SIM card. Its state lives in the app's private shared
 * preferences: call count, first registration time, SIM serial hash and prompt flags.
 */
package com.galrara.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galrara.tasks.ContactsObserver;
import com.galrara.sync.ContactsSyncTask;
import com.galrara.tasks.GetPstnPrefixesTask;
import com.galrara.ad.AdCache;
import com.galrara.adapters.ContactsPagerAdapter;
import com.galrara.database.DatabaseHelper;
import com.galrara.fragments.DialerFragment;
import com.galrara.fragments.ErrorDialogFragment;
import com.galrara.fragments.FeedbackDialogFragment;
import com.galrara.fragments.SimChangedDialogFragment;
import com.galrara.profile.UserDataSyncTask;
import com.galrara.profile.UserProfile;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.ResultCallback;
import com.galrara.utils.Shared;
import com.galrara.utils.Shared.PrefKey;
import com.galrara.utils.Sha1Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Acts as its own Handler.Callback, so messages posted to handler or mainHandler land in
 * handleMessage, and as the dialer's call listener, so onCall receives numbers typed in the dialer
 * tab.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements Handler.Callback, DialerFragment.CallListener {
    private final static String TAG = MainActivity.class.getName();

    /**
     * Set only on the normal onCreate path and cleared in onDestroy when still pointing here, so
     * senders must null-check it; it is null during the tutorial path and before the first full
     * start.
     */
    public static Handler mainHandler = null;
    /**
     * Created with this activity as callback while the activity is constructed, so it uses the
     * main thread's looper; scheduleBringToFront and the quit menu item also post to it.
     */
    private final Handler handler = new Handler(this);
    /**
     * Delay for the postDelayed in onCreate, whose runnable only writes a log line.
     */
    private static int tutorialDelayMillis = 5000;

    /**
     * Static copy of the application context, set in onCreate; until then the static SIM helpers
     * log an error and return null or false.
     */
    private static Context appContext;

    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;

    /**
     * Loaded from the CountryCodes array in onCreate; getCountryCode splits an entry on commas and
     * returns its second field.
     */
    private String[] countryCodes = null;

    /**
     * Banner shown while the SIP account is not registered, with the network-unavailable text when
     * offline, and hidden once registration succeeds.
     */
    private LogoutView logoutView = null;
    /**
     * Reuses the LogoutView type to announce a new version when message 7 arrives.
     */
    private LogoutView checkUpdateView = null;
    private ContactsPagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;
    private TabLayout tabLayout = null;

    /**
     * Created in onCreate before initCallCounter and the onResume checks, which read tuning values
     * from it.
     */
    private ParamsManager appParams = null;
    /**
     * Starts at 0, so the first call to updateParamsIfNeeded compares the full current epoch time
     * with the delay and is not postponed.
     */
    private Long lastParamsUpdateMillis = 0L;

    /**
     * Local copy of the stored NUMBER_OF_CALLS preference; this class only reads it, resets it to
     * 0 or seeds it with 0.
     */
    private int numberOfCalls = 0;
    // To store number of calls in shared preferences
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Singleton ad cache; onResume asks it to load only when it reports no loaded ad.
     */
    private AdCache adManager = null;
    private ContactsObserver contactsObserver = null;
    /**
     * Rater threshold from the parameters; when null the rater check in onResume never runs.
     */
    private Integer callsForRaterThreshold = null;
    /**
     * Keeps ContactsSyncTask to one run per activity instance, whether registration is first seen
     * in onCreate or in handleMessage.
     */
    private boolean contactsLoaded = false;

    /**
     * Starts this activity in a new, cleared task.
     */

    public static void start(Context c) {
        // NEW_TASK lets a non-activity context start this screen, and CLEAR_TASK removes the
        // activities already in the task, so this becomes the only screen.
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        // TUTORIAL_SHOWN defaults to false, so a fresh install opens the tutorial, which finishes
        // this activity; none of the fields below are set on that path.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if (prefs != null &&
                !prefs.getBoolean(PrefKey.TUTORIAL_SHOWN.getValue(), false)) {
            Log.d(TAG, "tutorial launched");
            openTutorial();
        } else {
            Log.d(TAG, "no need to show tutorial " + (prefs == null ? "pref is null" : ""));

            // Set before anything else so the static SIM helpers and the message senders work for
            // the rest of this path.
            appContext = getApplicationContext();
            com.facebook.FacebookSdk.sdkInitialize(appContext);
            mainHandler = handler;

            appParams = new ParamsManager(appContext);

            // Started before the phone-number check, so the service runs even when the user is
            // sent to registration.
            startBackgroundService();
            SharedPreferences sharedPrefs = this.getSharedPreferences(
                    PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);

            // A missing FULL_NUMBER means no account is set up yet; in that case no layout is
            // inflated here.
            String number = sharedPrefs.getString(PrefKey.FULL_NUMBER.getValue(), null);
            if (number == null) {
                openRegisterActivity();
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Log.d(TAG, "run");
                    }
                }, tutorialDelayMillis);

                // Loaded before the dialer can call onCall, which needs it through getCountryCode.
                countryCodes = getResources().getStringArray(R.array.CountryCodes);

                // The layout must be set before any findViewById call, and setupViewPager must run
                // before the setCurrentItem calls below.
                setContentView(R.layout.activity_main);
                coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutMainActivity);

                // find the toolbar and show it
                setupToolbar();
                setupViewPager();

                // The goToHistory extra selects page 1, which the tab listener in onResume reports
                // as the history screen.
                if (getIntent().getExtras() != null &&
                        getIntent().getExtras().getBoolean("goToHistory")) {
                    viewPager.setCurrentItem(1);
                }

                // A dial intent opens page 2, the dialer, and fills it with the scheme-specific
                // part of the URI, so a URI of tel:123 gives the number 123.
                if (getIntent() != null &&
                        getIntent().getAction() != null &&
                        getIntent().getAction().equals(Intent.ACTION_DIAL)) {
                    viewPager.setCurrentItem(2);
                    Uri uri = getIntent().getData();
                    if (uri == null) {
                        Log.e(TAG, "onCreate() ACTION_DIAL uri is null");
                    } else {
                        Log.d(TAG, "onCreate() ACTION_DIAL uri is: " + uri);
                        pagerAdapter.getDialerFragment().setNumber(
                                uri.getSchemeSpecificPart());
                    }
                }
                // find the logout view and prepare the hide and show animations
                logoutView = (LogoutView) findViewById(R.id.logoutView);
                // find the update view and prepare the hide and show animations
                checkUpdateView = (LogoutView) findViewById(R.id.checkUpdateView);
                // update the UI
                if (BackgroundService.getInstance() != null) {
                    // If the service instance does not exist yet, neither branch runs and the
                    // banner and contact sync wait for handleMessage to receive message 3, which
                    // does the same work.
                    if (BackgroundService.getInstance().isRegistered()) {
                        if (!contactsLoaded) {
                            new ContactsSyncTask().execute();
                            Log.d(TAG, "GetContactsFromDbTask().execute() called from onCreate()");
                            contactsLoaded = true;
                        }
                        // Only writes on the first registration ever, because
                        // recordFirstRegistrationTime keeps an existing value.
                        recordFirstRegistrationTime();
                    } else {
                        // Any unregistered state shows the banner; the text only changes to
                        // network-unavailable when the checker reports offline.
                        NetworkChecker network = new NetworkChecker(getApplicationContext());
                        if (!network.isOnline()) {
                            logoutView.setText(getString(R.string.network_unavailable));
                        }
                        logoutView.show();
                    }
                }
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // Only loads the AsyncTask class here; the network tasks are started later from onResume()
                    try {
                        Class.forName("android.os.AsyncTask");
                    } catch (Throwable ignore) {
                    }
                } else {
                    // On every version except 4.0.3, the network tasks start immediately; on 4.0.3
                    // onResume starts them after a 1 s delay.
                    initNetworkTasks();
                }
                // Reports the contacts screen because page 0 is shown unless an extra or dial
                // intent changed it above.
                com.galrara.analytics.TrackerManager.sendScreen(
                        appContext,
                        getResources().getString(R.string.contact_fragment));

                // Must follow the creation of appParams, since it reads the rater threshold from
                // it.
                initCallCounter();
                adManager = AdCache.getInstance();
                // Paired with unregisterContactObserver in onDestroy, which skips the call when
                // this path never ran.
                registerContactObserver();

                // Also rebuilt by the sync callback in scheduleSyncTasks once a profile without an
                // id has been fetched.
                BranchShareHelper.createShareLink(getBaseContext());
            }
        }
    }

    // Tasks needing internet connection
    private void initNetworkTasks() {
        // Each fetch appends an action query to the server URL and runs on the application
        // context, not on this activity.
        fetchPstnPrefixes();
        checkUpdates();

        scheduleSyncTasks();
    }

    /**
     * Passes a callback only when the profile has no id yet, so the share link is rebuilt after
     * the first sync; otherwise fetchProfile gets null.
     */
    private void scheduleSyncTasks() {
        UserDataSyncTask.SyncCallback callback = null;
        if(new UserProfile(getBaseContext()).getId() == null) {
            callback = new UserDataSyncTask.SyncCallback() {
                @Override
                public void onSynced() {
                    BranchShareHelper.createShareLink(getBaseContext());
                }
            };
        }
        new UserProfile(getBaseContext()).fetchProfile(callback);
    }

    // Count the number of calls made
    public void initCallCounter() {
        // A value of -1 marks a missing key; the count is then seeded with 0 so later reads find
        // it, and commit runs even when nothing was written.
        SharedPreferences sharedprefs = getApplicationContext().getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        // To store number of calls in shared preferences
        prefsEditor = sharedprefs.edit();
        numberOfCalls = sharedprefs.getInt(PrefKey.NUMBER_OF_CALLS.getValue(), -1);
        if (numberOfCalls == -1) {
            numberOfCalls = 0;
            prefsEditor.putInt(PrefKey.NUMBER_OF_CALLS.getValue(), numberOfCalls);
        }
        prefsEditor.commit();

        // Read once per onCreate; a parameter update later in the session does not change it.
        callsForRaterThreshold = appParams.getParamAsInteger(R.string.calls_for_rater_show);
    }

    public void resetCallCount() {
        // Replaces the shared prefsEditor field and writes 0 synchronously with commit, so the
        // next onResume reads the reset value.
        SharedPreferences sharedprefs = getApplicationContext().getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        // To store number of calls in shared preferences
        prefsEditor = sharedprefs.edit();
        numberOfCalls = 0;
        prefsEditor.putInt(PrefKey.NUMBER_OF_CALLS.getValue(), numberOfCalls);
        prefsEditor.commit();
    }

    // find the toolbar and show it
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may not contain a toolbar; the action bar is then left as it is.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(getResources().getString(R.string.app_name));
        }
    }

    /* -----------------------------------------------------------------------------------------
    * fetch data
    * ----------------------------------------------------------------------------------------- */
    public void fetchPstnPrefixes() {
        // The action is sent as a query parameter on the shared server URL; results are handled by
        // the task itself.
        String endPoint = ServerConfig.getInstance().getServerUrl() + "?action=get-pstn-prefixes";
        GetPstnPrefixesTask task = new GetPstnPrefixesTask(App.getAppContext());
        //noinspection unchecked
        task.execute(endPoint);
    }

    /**
     * Checks if a new version of the application exists
     */
    public void checkUpdates() {
        // When an update is found, message 7 to this handler is what shows checkUpdateView.
        String endPoint = ServerConfig.getInstance().getServerUrl() + "?action=check-updates";
        UpdateCheckTask task = new UpdateCheckTask(App.getAppContext());
        //noinspection unchecked
        task.execute(endPoint);
    }

    /**
     * Ensures that the background service is running.
     */

    private void startBackgroundService() {
        // A null instance is taken to mean the service is not running; otherwise no start request
        // is sent.
        if (BackgroundService.getInstance() == null) {
            Intent intent = new Intent(App.getAppContext(), BackgroundService.class);
            this.startService(intent);
        }
    }

    /**
     * Setup the ViewPager
     */

    private void setupViewPager() {
        // setupWithViewPager creates one tab per adapter page, so tab positions equal page indexes
        // 0 contacts, 1 history, 2 dialer as used in onResume.
        pagerAdapter = new ContactsPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        viewPager = (ViewPager) findViewById(R.id.viewPagerWithFragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so messages sent from elsewhere stop reaching a destroyed activity, unless a
        // newer main screen has set its own.
        if (mainHandler == handler) {
            mainHandler = null;
        }
        // Removes the contacts observer so it is not left registered with the content resolver
        // after this activity is gone.
        unregisterContactObserver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume so the Facebook SDK sees when the app leaves the
        // foreground.
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onResume() {
        // Each resume re-runs every step below, including the rater, date-of-birth and SIM checks.
        super.onResume();

        com.facebook.appevents.AppEventsLogger.activateApp(this);

        // Refresh the application parameters shortly after resuming
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs 2 s after resuming; the method itself skips the update if the last one was
                // too recent.
                updateParamsIfNeeded();
            }
        }, 2000);

        // On 4.0.3 the network tasks and the ad load wait 1 s and run on every resume, with
        // NoClassDefFoundError caught so a class-loading failure only logs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        initNetworkTasks();
                        if (adManager != null && adManager.getLoadedAd() == null) {
                            adManager.load();
                        }
                    } catch (NoClassDefFoundError ignore) {
                        Log.e(TAG, "NoClassDefFoundError caught in MainActivity");
                    }
                }
            }, 1000);
        } else {
            // Other versions load an ad only when the cache holds none, with no delay.
            if (adManager != null && adManager.getLoadedAd() == null) {
                adManager.load();
            }
        }

        if (tabLayout != null) {
            // A new listener is installed on each resume, replacing the previous one; it moves the
            // pager and reports the selected page to analytics by position.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    switch (tab.getPosition()) {
                        case 0:
                            com.galrara.analytics.TrackerManager.sendScreen(
                                    appContext,
                                    getResources().getString(R.string.contact_fragment));
                            break;
                        case 1:
                            com.galrara.analytics.TrackerManager.sendScreen(
                                    appContext,
                                    getResources().getString(R.string.history_fragment));
                            break;
                        case 2:
                            com.galrara.analytics.TrackerManager.sendScreen(
                                    appContext,
                                    getResources().getString(R.string.dialer_fragment));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        // Re-read from preferences on every resume, defaulting to 0 when the key is missing.
        numberOfCalls = getApplicationContext().getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).getInt(
                PrefKey.NUMBER_OF_CALLS.getValue(), 0);
        // Once the count has reached the threshold, the prompt shows and the count returns to 0.
        if (callsForRaterThreshold != null && numberOfCalls >= callsForRaterThreshold) {
            RaterPrompt.showRaterIfNeeded(this);
            resetCallCount();
        }

        checkDobAndGender();
        validateSimCard();
    }

    /**
     * Keeps a SHA-1 of the SIM serial as a baseline: with no serial it only logs, with no stored
     * hash it stores the current one, and with a different hash it shows a dialog that sends the
     * user to registration.
     */
    private void validateSimCard() {
        Log.v(TAG, "validateSimCard()");

        if (getSimCardSerial() == null) {
            Log.w(TAG, "validateSimCard() getSimCardSerial() returned null");
        } else {
            if (getValidatedSimCardSerialHash() == null) {
                Log.w(TAG, "validateSimCard() getValidatedSimCardSerialHash() returned null");
                if (!markSimCardAsValid()) {
                    Log.e(TAG, "validateSimCard() markSimCardAsValid() failed");
                }
            } else {
                try {
                    // Hashes the current serial each time and compares it with the stored hash;
                    // any difference, including a new SIM, counts as a change.
                    if (!getValidatedSimCardSerialHash().equals(Sha1Util.sha1(getSimCardSerial()))) {
                        Log.w(TAG, "validateSimCard() the sim card was changed, going to register activity 1");
                        SimChangedDialogFragment dialog = new SimChangedDialogFragment();
                        dialog.addListener(new ResultCallback() {
                            @Override
                            public void onResult(Object object, String text) {
                                openRegisterActivity();
                            }
                        });
                        // Registration opens only after the dialog reports a result, not when the
                        // dialog is shown.
                        dialog.show(getFragmentManager(), "simMissingDialog");
                    }
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    Log.e(TAG, "validateSimCard() validation failed" + e.getMessage());
                }
            }
        }
    }

    private void openRegisterActivity() {
        RegisterActivity1.start(this);
    }

    private void checkDobAndGender() {
        // Prompts for date of birth and gender at most once, only after registration was recorded
        // and the configured time has passed; nothing is shown once the info was sent.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        boolean dobAndGenderSent = prefs.getBoolean(
                PrefKey.DOB_AND_GENDER_SENT.getValue(), false);
        // If the user has already sent the info, then no need to bother her again.
        if (!dobAndGenderSent) {
            long firstRegistrationTime = prefs.getLong(
                    PrefKey.FIRST_REGISTRATION_TIME_MILLIS.getValue(), -1L);
            if (firstRegistrationTime >= 0) {
                boolean alreadyShown = prefs.getBoolean(
                        PrefKey.DOB_AND_GENDER_ACTIVITY_SHOWN_ONCE.getValue(), false);
                if (!alreadyShown) {
                    Boolean dobAndGenderAlreadyDone = appParams.getParamAsBoolean(
                            R.string.dob_and_gender_set);
                    // Returns without setting the shown flag, so the check repeats on each resume
                    // while the server reports the info as set.
                    if (dobAndGenderAlreadyDone != null && dobAndGenderAlreadyDone) {
                        Log.d(TAG, "DOB and gender already on server");
                        return;
                    }

                    Integer millis = appParams.getParamAsInteger(
                            R.string.ask_for_dob_after_time_millis);
                    if (millis == null) { // If there's no setting to tune the interval
                        // 72 × 60 × 60 × 1000 = 259,200,000 ms, which fits in an int.
                        millis = 72 * 60 * 60 * 1000; // Default value, 72 hours
                    }
                    // With registration at time T and the default interval, a resume at T + 73 h
                    // opens the prompt, while one at T + 71 h does nothing.
                    if (System.currentTimeMillis() - firstRegistrationTime > millis) {
                        openDobAndGenderActivity();
                        // Written after starting the activity so it is never shown again, even if
                        // the user leaves it without sending anything.
                        prefs.edit().putBoolean(
                                PrefKey.DOB_AND_GENDER_ACTIVITY_SHOWN_ONCE.getValue(), true).commit();
                    }
                }
            }
        }
    }

    private void openDobAndGenderActivity() {
        Log.d(TAG, "switching to DobAndGenderActivity");
        // The activity receives the stored full number as username inside the mapUserValues extra;
        // without a stored number it is not started.
        Intent intent = new Intent(this, DobAndGenderActivity.class);
        // Pre-fill the known parameters
        HashMap<String, String> parameters = new HashMap<>();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if (prefs != null) {
            String fullNumber = prefs.getString(PrefKey.FULL_NUMBER.getValue(), null);
            if (fullNumber == null) {
                Log.e(TAG, "showDOBAndGenderActivity() fullNumber is null, can't open activity");
            } else {
                parameters.put("username", fullNumber);
                intent.putExtra("mapUserValues", parameters);
                startActivity(intent);
            }
        }
    }

    private void openLoginActivity() {
        Log.d(TAG, "switching to login activity");
        // Clears the task and finishes this screen, so back navigation cannot return to the
        // signed-out main screen.
        Intent intent = new Intent(this, RegisterActivity1.class);
        // After register activity, I will never come back
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openTutorial() {
        Log.d(TAG, "switching to login activity");
        // Replaces the whole task with the tutorial and finishes this screen; onCreate returns
        // without further setup afterwards.
        Intent intent = new Intent(this, AppTutorialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.shareCustomButton:
                // The share intent is null until the share link is ready, in which case only a
                // toast is shown.
                Intent intent = BranchShareHelper.createShareIntent();
                if (intent == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.share_link_not_ready), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(Intent.createChooser(intent, "Share via"));
                    com.galrara.analytics.TrackerManager.sendEvent(appContext, getResources().getString(R.string.sharing), getResources().getString(R.string.share_menu_button), getResources().getString(R.string.shares), 1);
                }
                ret = true;
                break;
            case R.id.account: {
                Intent openAccountIntent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(openAccountIntent);
                ret = true;
                break;
            }
            case R.id.contactUsOnWeb:
                // The link is read from a string resource and opened with an ACTION_VIEW intent.
                openWebLink(R.string.contact_us_link);
                com.galrara.analytics.TrackerManager.sendEvent(
                        appContext,
                        getResources().getString(R.string.contact_us),
                        getResources().getString(R.string.press_contact_us),
                        getResources().getString(R.string.forms), 1);
                ret = true;
                break;
            case R.id.action_logout:
                logout();
                ret = true;
                break;
            case R.id.action_quit: {
                // we need to quit the application from handleMessage()
                Message msg = Message.obtain(handler, 0);
                if (msg != null) {
                    msg.sendToTarget();
                }
                ret = true;
                break;
            }
            default:
                // Unknown items go to the superclass so default handling such as home navigation
                // still works.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void logout() {
        // Deletes the account on the service's endpoint manager before clearing the task for the
        // login screen.
        BackgroundService.endpointManager.deleteAccount();
        openLoginActivity();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.action_bar_buttons, menu);
        return true;
    }

    /*
    * Handler callbacks
    */

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for the codes it handles (0, 1, 3, 5, 7, 10, 11) and false for any other,
        // so they are not marked handled.
        boolean ret = false;
        if (msg.what == 0) {
            // User has asked to quit
            finish();
            Runtime.getRuntime().gc();
            // Killing the process also stops the background service and SIP stack running in it,
            // not just this screen.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (msg.what == 1) {
            // obj is the number as a String.
            // Attempt 0 starts a retry chain that runs every 2 s until the app is on top.
            bringAppToFront(0);
            // Incoming call: the pushed number is passed on, and bringAppToFront runs first so the
            // call screen can appear over other apps.
            CallActivity.startIncomingCall(this, (String) msg.obj, false);
        } else if (msg.what == 3) {
            // Registration result: obj carries the account registration state and the service is
            // asked directly whether it is now registered.
            if (!BackgroundService.getInstance().isRegistered()) {
                SipAccount.RegState regState = (SipAccount.RegState) msg.obj;
                if (regState != null) {
                    // A 401 response means the stored credentials are rejected, so they are
                    // cleared and the user registers again.
                    if (regState.getCode() == pjsip_status_code.PJSIP_SC_UNAUTHORIZED) {
                        BackgroundService.getInstance().clearCredentials();
                        openRegisterActivity();
                    } else if (regState.getCode() == pjsip_status_code.PJSIP_SC_PRECONDITION_FAILURE) {
                        final ErrorDialogFragment fragment = new ErrorDialogFragment();
                        String reason = regState.getReason();
                        // The reason text is used as a string resource name; getIdentifier returns
                        // 0 when no such string exists, and the dialog then keeps its own default
                        // message.
                        int id = getResources().getIdentifier(reason, "string", getPackageName());
                        if (id > 0) {
                            String message = getResources().getString(id);
                            fragment.setMessage(message);
                        }
                        fragment.addListener(new ResultCallback() {
                            @Override
                            public void onResult(Object object, String text) {
                                BackgroundService.getInstance().clearCredentials();
                                openRegisterActivity();
                            }
                        });
                        fragment.show(getFragmentManager(), "errorFragment");
                    }
                }
                // Any failed registration shows the banner, whatever the status code, with offline
                // text when there is no network.
                NetworkChecker networkStatus = new NetworkChecker(getApplicationContext());
                if (!networkStatus.isOnline() && logoutView != null) {
                    logoutView.setText(getString(R.string.network_unavailable));
                }
                if (logoutView != null) {
                    logoutView.show();
                }
            } else { //registered
                // Registered: hide the banner, start the contact sync once and record the first
                // registration time.
                if (logoutView != null) {
                    logoutView.hide();
                }
                if (!contactsLoaded) {
                    new ContactsSyncTask().execute();
                    Log.d(TAG, "GetContactsFromDbTask().execute() <--- handleMessage()");
                    contactsLoaded = true;
                }
                recordFirstRegistrationTime();
            }
        } else if (msg.what == 5) {
            // Shows the share dialog and stores the time it was shown.
            showIdleDialog();
        } else if (msg.what == 10) {
            // obj must be a three-element array of call id, from number and to number; arg1 other
            // than 0 marks an incoming call.
            String[] numbers = (String[]) msg.obj;
            showCallFeedback(numbers[0], numbers[1], numbers[2], msg.arg1 != 0);
        } else if (msg.what == 11) {
            // Removes the call feedback snackbar if one is shown.
            dismissSnackbar();
        } else if (msg.what == 7) {
            // Shows the new-version notice; ignored if onCreate never found the view.
            if (checkUpdateView != null) {
                checkUpdateView.setText(getString(R.string.a_new_version_is_available));
                checkUpdateView.show();
            }
        } else {
            return ret;
        }
        return true;
    }

    public void dismissSnackbar() {
        // Nulling the field lets showCallFeedback and later calls know nothing is shown.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Shows a snackbar offering to rate the call.
     */
    public void showCallFeedback(
            final String callId,
            final String fromNumber,
            final String toNumber,
            final boolean incoming) {
        // Only one feedback snackbar is kept: an older one is dismissed before the new one
        // replaces it.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // LENGTH_INDEFINITE keeps it until dismissSnackbar or a later feedback request removes it.
        snackbar = Snackbar.make(
                coordinatorLayout,
                getString(R.string.call_feedback),
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.rate), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The final parameters are captured so the dialog rates the call this snackbar was
                // made for, even if another call follows.
                FeedbackDialogFragment fragment = new FeedbackDialogFragment();
                fragment.setCallId(callId);
                fragment.setFromNumber(fromNumber);
                fragment.setToNumber(toNumber);
                fragment.setIncoming(incoming);
                fragment.show(getFragmentManager(), "feedbackDialog");
            }
        });
        snackbar.show();
    }

    private void recordFirstRegistrationTime() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        // -1 marks a missing value, so only the first registration is stored and later calls
        // change nothing.
        if (prefs != null
                && prefs.getLong(PrefKey.FIRST_REGISTRATION_TIME_MILLIS.getValue(), -1L) == -1L) {
            long now = System.currentTimeMillis();
            prefs.edit().putLong(PrefKey.FIRST_REGISTRATION_TIME_MILLIS.getValue(), now).commit();
        }
    }

    private void scheduleBringToFront(final int attempt) {
        // Posting to handler keeps the retry on the main thread and spaces attempts 2 s apart.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bringAppToFront(attempt);
            }
        }, 2000);
    }

    /**
     * Brings the application to front if it is not the top activity.
     * Several attempts are performed by calling scheduleBringToFront().
     */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void bringAppToFront(int attempt) {
        // Attempts 0, 1 and 2 each try to move the app's tasks forward and schedule the next
        // attempt; attempt 3 does nothing, so there are at most three moves, fewer if the app is
        // on top earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // Every running task is requested so all of this app's tasks can be found.
            List<ActivityManager.RunningTaskInfo> currTask =
                    activityManager.getRunningTasks(Integer.MAX_VALUE);

            final Boolean isTopActivity = isAppTopActivity(currTask, getApplicationContext());

            if (attempt <= 2 && !isTopActivity) {
                for (int i = 0; i < currTask.size(); i++) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = currTask.get(i);
                    Log.d(TAG, "Application executed : " +
                            runningTaskInfo.baseActivity.toShortString()
                            + "\t\t ID: " + runningTaskInfo.id
                    );
                    // A task counts as this app's when the short name of its base activity
                    // contains the package name, and each such task is moved to the front.
                    if (runningTaskInfo.baseActivity.toShortString()
                            .indexOf(getApplicationContext().getPackageName()) > -1) {
                        activityManager.moveTaskToFront(runningTaskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                }
                scheduleBringToFront(attempt + 1);
            }
        }
    }

    /**
     * @param currTask INPUT list of activities
     * @param context  INPUT application context
     * @return a boolean flag stating whether this is the top activity or not
     */

    private Boolean isAppTopActivity(
            List<ActivityManager.RunningTaskInfo> currTask,
            Context context) {
        // An empty task list counts as not on top.
        if (currTask.isEmpty()) {
            return false;
        }

        // The first entry is the most recent task; the app is on top when the short name of that
        // task's top activity contains the package name.
        ActivityManager.RunningTaskInfo runningTaskInfo = currTask.get(0);
        if (runningTaskInfo.topActivity.toShortString().indexOf(context.getPackageName()) > -1) {
            return true;
        }

        return false;
    }

    private void startCall(String number, String displayName) {
        // Starts nothing while a call is active or no SIP account exists, with no message to the
        // user.
        if (BackgroundService.currentCall == null &&
                BackgroundService.endpointManager.getAccount() != null) {

            Contact contact = new Contact(displayName, number);
            // The index of the dialed number within the new contact's numbers tells the call
            // screen which number to use.
            CallActivity.startCall(
                    this,
                    false,
                    contact,
                    contact.getPhoneNumberStrings().indexOf(number),
                    false);
        }
    }

    public String getCountryCode() {
        // COUNTRY_INDEX is -1 until a country is chosen, giving an empty code; otherwise an entry
        // of A,B gives B.
        int index = getSharedPreferences(PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).getInt(
                Shared.PrefKey.COUNTRY_INDEX.getValue(), -1);
        return index >= 0 ? countryCodes[index].split(",")[1] : "";
    }

    @Override
    public void onCall(String unformatted) {
        String number;
        // Empty input is ignored; otherwise the number is formatted with the user's country code.
        if (unformatted.length() != 0) {
            String countryCode = getCountryCode();
            number = PhoneNumber.formatE164(unformatted, countryCode);
            if (number != null) {
                // Only numbers matching a known PSTN prefix are called; others get a
                // not-possible-yet toast.
                if (PstnPrefixes.matchesPstnPrefix(number)) {
                    // A known contact supplies the display name; unknown numbers are called with a
                    // null name.
                    Contact contact = DatabaseHelper.getInstance().getContactByNumber(number);
                    if (contact != null) {
                        // Call contact
                        startCall(number, contact.getDisplayName());
                    } else {
                        startCall(number, null);
                    }
                } else {
                    Toast.makeText(
                            this,
                            getString(R.string.calls_to_this_country_are_not_possible_yet),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null result from formatE164 marks the input as not a valid number.
                Toast.makeText(this, getString(R.string.not_a_valid_number), Toast.LENGTH_SHORT).show();
                Log.i(TAG, "number is not ok :" + number);
            }
        }
    }

    /*
    * Shows the share dialog and records when it was shown.
    */
    private void showIdleDialog() {
        // Records the show time after showing the dialog, for the share helper to compare against.
        final ShareDialog dialog = new ShareDialog(MainActivity.this);
        dialog.show();
        BranchShareHelper.setLastAskedToShare(System.currentTimeMillis());
    }

    private void openWebLink(int resId) {
        String url = getResources().getString(resId);
        // The URL comes from a string resource; the system chooses the app that handles it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    private void registerContactObserver() {
        contactsObserver = new ContactsObserver();
        // notifyForDescendants is true, so a change to any single contact also notifies the
        // observer.
        getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    private void unregisterContactObserver() {
        if (contactsObserver != null) {
            getContentResolver().unregisterContentObserver(contactsObserver);
        }
    }

    private void updateParamsIfNeeded() {
        // The gap comes from the delay_provisioning_updates resource; the timestamp is set only
        // when an update was requested, so postponed checks do not push the next update back.
        if (System.currentTimeMillis() - lastParamsUpdateMillis
                > getResources().getInteger(R.integer.delay_provisioning_updates)) {
            Log.v(TAG, "onResume() mParams.updateParamsIfNeeded() called");
            appParams.updateParamsIfNeeded();
            lastParamsUpdateMillis = System.currentTimeMillis();
        } else {
            Log.v(TAG, "onResume() mParams.updateParamsIfNeeded() postponed");
        }
    }

    public static boolean markSimCardAsValid() {
        // Static so it can be called without an activity; it depends on appContext having been set
        // by onCreate.
        if (appContext == null) {
            Log.e(TAG, "markSimCardAsValid() null context, return false");
            return false;
        }
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        String serial = manager.getSimSerialNumber();
        SharedPreferences prefs = appContext.getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                // Only the SHA-1 of the serial is stored; on a hashing error the key is left
                // unchanged and false is returned.
                editor.putString(PrefKey.SIM_SERIAL_NUMBER.getValue(), Sha1Util.sha1(serial));
                editor.commit();
                return true;
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Log.e(TAG, "markSimCardAsValid() " + e.getMessage());
            }
        }
        return false;
    }

    public static String getSimCardSerial() {
        if (appContext == null) {
            Log.e(TAG, "getSimCardSerial() null context, return null");
            return null;
        }
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Returns the serial as the system reports it, or null when there is no telephony service.
        return manager == null ? null : manager.getSimSerialNumber();
    }

    public static String getValidatedSimCardSerialHash() {
        if (appContext == null) {
            Log.e(TAG, "getValidatedSimCardSerialHash() null context, return null");
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(
                PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key and a stored empty value both come back as null, which validateSimCard
            // treats as no stored hash.
            String validatedSimCardSerial = prefs.getString(PrefKey.SIM_SERIAL_NUMBER.getValue(), "");
            if (!validatedSimCardSerial.equals("")) {
                return validatedSimCardSerial;
            }
        }
        return null;
    }
}
