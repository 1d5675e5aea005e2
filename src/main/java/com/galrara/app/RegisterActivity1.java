/*
 * Drives the first registration screen, where the user picks a country and enters a phone number.
 * Tapping next turns the number into E.164 form in requestNext and asks BackgroundService to
 * register a SIP account with it. The outcome comes back as a handler message in handleMessage. An
 * active registration saves settings and opens MainActivity. A 401 shows a prompt for the current
 * verification method, which then starts an SMS, reverse-CLI or Digits request task. Those tasks
 * report back through the listener methods at the end, which open RegisterActivity2, start Digits
 * authentication, or lead through registerAccount to the date-of-birth screen. phoneNumber,
 * deviceId, reregistration and referredBy are shared by every step, and the static countryIndex
 * outlives any one instance.
 */
package com.galrara.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrara.analytics.TrackerManager;
import com.galrara.fragments.CallInfoDialogFragment;
import com.galrara.fragments.CountryCodeDialogFragment;
import com.galrara.fragments.NumberRegisteredDialogFragment;
import com.galrara.fragments.SimMissingDialogFragment;
import com.galrara.fragments.SmsInfoDialogFragment;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.RegistrationHelper;
import com.galrara.utils.ResultCallback;
import com.galrara.utils.Shared;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.AuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsOAuthSigning;
import com.digits.sdk.android.DigitsSession;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Serves as its own Handler callback and as the listener for the reverse-CLI, SMS, Digits and
 * registration tasks, so every asynchronous result returns to a method of this class.
 */
public class RegisterActivity1 extends FragmentActivity implements Handler.Callback,
        ReverseCliTask.ReverseCliListener, SmsValidationTask.SmsValidationListener,
        DigitsValidationTask.DigitsValidationListener, RegistrationTask.RegistrationListener {

    /**
     * country index, -1 for unspecified
     */
    public static int countryIndex = -1;
    private static final String TAG = RegisterActivity1.class.getName();
    /**
     * Built with this activity as its callback, so messages posted to it from other threads are
     * handled in handleMessage on the looper of the thread that creates the activity.
     */
    private final Handler handler = new Handler(this);
    /**
     * Wraps handler and is added to the endpoint manager's listeners in onCreate and removed in
     * onDestroy; those two calls must stay paired.
     */
    private MessageDispatcher observer = new MessageDispatcher(handler);
    /**
     * Each entry is comma separated: part 0 is the dialing code shown after "+", and part 1 is the
     * ISO country code matched against the default locale in setupCountry.
     */
    private String[] countryCodes = null;
    private TextView countryPrefixView = null;
    private TextView phoneNumberField = null;
    private TextView countrySelectView = null;
    private TextView statusView = null;
    private TextView policyView = null;
    private ProgressBar progressBar = null;
    private ImageView nextButton = null;
    private ImageView earthImage = null;
    /**
     * E.164 number set by requestNext, or null when the typed number fails validation; every
     * request method and result callback reads it.
     */
    private String phoneNumber = null;
    private View.OnClickListener countryClickListener = null;
    private ParamsManager sessionHelper = null;
    /**
     * Becomes true only when the user accepts the number-taken dialog; after that every request
     * carries reregister=true, and the flag is passed to RegisterActivity2.
     */
    private Boolean reregistration = false;
    /**
     * Sent with every verification request; a new value is generated in each onCreate.
     */
    private String deviceId = null;
    /**
     * Makes updateParamsIfNeeded run only on the first onStart of this instance, not on each
     * return to the foreground.
     */
    private Boolean started = false;
    /**
     * Filled in asynchronously by checkReferral, so it stays null if a request is built before
     * Branch answers or when no referrer is present.
     */
    private String referredBy = null;

    // digits stuff
    private DigitsSession digitsSession = null;
    /**
     * Used by startDigitsAuth; success continues to server registration, and failure restarts the
     * whole next-step flow.
     */
    private com.digits.sdk.android.AuthCallback digitsCallback = null;

    /**
     * Starts this activity in a new task.
     *
     * @param context
     * @see Context
     */
    public static void start(Context context) {
        Log.d(TAG, "switching to register activity 1");
        Intent launchIntent = new Intent(context, RegisterActivity1.class);
        // Clearing the task makes this activity the only one in a fresh task, so back cannot
        // return to earlier screens.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launchIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout is inflated, because onPause and onStart use it.
        sessionHelper = new ParamsManager(this.getApplicationContext(), this);
        setContentView(R.layout.activity_register_1);
        // stop if sim is missing
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // This only warns: onCreate still sets up the screen, and the next button repeats the
        // check before every attempt.
        if (tm.getSimSerialNumber() == null) {
            SimMissingDialogFragment dialog = new SimMissingDialogFragment();
            Log.e(TAG, "sim card is missing, registration aborted");
            dialog.show(getFragmentManager(), "simMissingDialog");
        }
        // Registration results reach handleMessage only while this observer is registered.
        if (!BackgroundService.endpointManager.addListener(observer))
            Log.e(TAG, "Couldn't add observer!!");
        // get references
        // arrays
        countryCodes = getResources().getStringArray(R.array.CountryCodes);
        // fields
        statusView = (TextView) findViewById(R.id.textViewStatus);
        countryPrefixView = (TextView) findViewById(R.id.textViewLoginCountryPrefix);
        // The field is an EditText in the layout but is kept as a TextView, because only getText
        // and setText are used.
        phoneNumberField = (EditText) findViewById(R.id.editTextLoginNumber);
        policyView = (TextView) findViewById(R.id.textInfoPolicy2);
        countrySelectView = ((TextView) findViewById(R.id.textViewSelectCountry));
        // buttons and images
        nextButton = (ImageView) findViewById(R.id.imageViewNext);
        earthImage = (ImageView) findViewById(R.id.imageViewEarth);
        // One listener is shared by the earth image, the prefix and the country label, and the
        // country dialog is given the label and prefix views it updates.
        countryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryCodeDialogFragment countryDialog = new CountryCodeDialogFragment(countrySelectView,
                        countryPrefixView);
                countryDialog.show(getFragmentManager(), "COUNTRY_PICK");
            }
        };
        // Renders an HTML anchor, and LinkMovementMethod on the next line makes that link
        // tappable.
        policyView.setText(Html.fromHtml("<a href=\"http://app.example/terms&policies/terms.html\">Terms &amp; Privacy Policy.</a>"));
        policyView.setMovementMethod(LinkMovementMethod.getInstance());
        earthImage.setClickable(true);
        earthImage.setOnClickListener(countryClickListener);
        countryPrefixView.setOnClickListener(countryClickListener);
        countrySelectView.setOnClickListener(countryClickListener);
        // digits authentication callback
        digitsCallback = new com.digits.sdk.android.AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                Log.d("Digits", "Authentication successful for " + phoneNumber);

                setLoading(true);

                // The session must be stored before registerAccount runs, because registerAccount
                // reads its auth token.
                digitsSession = session;
                String userId = String.valueOf(session.getId());

                // register the account with the server
                registerAccount(userId);
            }

            @Override
            public void failure(DigitsException error) {
                Log.d("Digits", "Sign in with Digits failure", error);
                // A failed Digits sign-in starts the flow over with a new SIP registration attempt
                // for the same number.
                if (!requestNext())
                    Log.e(TAG, "next failed");
            }
        };
        nextButton.setClickable(true);
        // Each tap checks the SIM again, so a SIM inserted after the screen opened is accepted.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop if sim is missing
                TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getSimSerialNumber() == null) {
                    SimMissingDialogFragment dialog = new SimMissingDialogFragment();
                    Log.e(TAG, "sim card is missing, registration aborted");
                    dialog.show(getFragmentManager(), "simMissingDialog");
                } else {
                    // clear previous error first
                    showError("");
                    // The spinner is shown before requestNext, which hides it again itself on its
                    // no-network and invalid-number paths.
                    setLoading(true);
                    if (!requestNext())
                        Log.e(TAG, "next failed");
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
        // set country text view
        setupCountry();
        // restore settings
        loadSavedNumber();
        // analytics stuff
        TrackerManager.sendScreen(this, this.getResources().getString(R.string.register_activity_1));
        // generate device id
        deviceId = PasswordGenerator.generate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the parameter manager's progress dialog whenever the activity loses the
        // foreground.
        sessionHelper.setProgressDialogVisible(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is an instance field, so a recreated activity runs the update again.
        if (!started) {
            sessionHelper.updateParamsIfNeeded();
            started = true;
        }
        // Paired with reportActivityStop in onStop.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // branch stuff
        checkReferral();
    }

    /**
     * Runs on every onStart and passes the launching intent's data to Branch; referredBy is set
     * only when the callback reports no error.
     */
    private void checkReferral() {
        // grab referred by user id from branch
        io.branch.referral.Branch.getInstance().initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, io.branch.referral.BranchError error) {
                if (error == null) {
                    // remember who referred the user
                    referredBy = referringParams.optString("referred_by", null);
                    Log.i(TAG, "was referred by " + referredBy);
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Restores only the local part as typed; saveSettings stores it under NUMBER after a
     * successful registration.
     */
    private void loadSavedNumber() {
        // restore settings
        SharedPreferences settings = getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        String t = settings.getString(Shared.PrefKey.NUMBER.getValue(), null);
        if (t != null)
            phoneNumberField.setText(t);
    }

    /**
     * Picks the country in this order: the static index if one is already set, then the saved
     * index, then the entry matching the default locale's country, and entry 0 as the last resort.
     */
    private void setupCountry() {
        TextView countryCodeText = (TextView) findViewById(R.id.textViewLoginCountryPrefix);
        // if new country set, otherwise try to load it from shared prefs, if failure use default
        // locale
        if (countryIndex >= 0) {
            // do nothing, we have a new country specified
        } else {
            // try to restore from shared prefs
            SharedPreferences settings = getSharedPreferences(Shared.PrefKey.GALRARA.getValue(),
                    Context.MODE_PRIVATE);
            // The default of -1 means no index has been saved yet.
            countryIndex = settings.getInt(Shared.PrefKey.COUNTRY_INDEX.getValue(), -1);
            // is it not saved yet?
            if (countryIndex == -1) {
                // get country from default locale
                String isoCountryCode = Locale.getDefault().getCountry();
                Log.d(TAG, "default locale is " + isoCountryCode);
                // convert from name to number
                int i = 0;
                // i counts entries, so a match leaves i below the array length and no match leaves
                // it equal to the length, which selects entry 0 below. For example, a locale
                // country of "FR" selects the first entry whose second part is "FR".
                for (String t : countryCodes) {
                    String[] parts = t.split(",");
                    if (parts[1].equals(isoCountryCode)) {
                        countryIndex = i;
                        break;
                    }
                    ++i;
                }
                // couldn't find locale, set to 0
                if (i == countryCodes.length)
                    countryIndex = 0;
            }
        }
        // set selected country to country index
        String[] temp = countryCodes[countryIndex].split(",");
        // A Locale with an empty language is used only to get the display name of the country in
        // the default language. For an entry such as "44,GB", the label shows that country's name
        // and the prefix becomes "+44".
        Locale loc = new Locale("", temp[1]);
        String countryName = loc.getDisplayCountry().trim();
        countrySelectView.setText(countryName);
        // update displayed prefix
        countryCodeText.setText("+" + countryCodes[countryIndex].split(",")[0]);
    }

    /**
     * Clearing the active session first makes each call start a new Digits sign-in, with
     * phoneNumber prefilled.
     */
    private void startDigitsAuth(com.digits.sdk.android.AuthCallback callback) {

        Digits.getSessionManager().clearActiveSession();

        Digits.authenticate(new AuthConfig.Builder()
                .withAuthCallBack(callback)
                .withPhoneNumber(phoneNumber)
                .withThemeResId(R.style.DigitsCustomTheme)
                .build());
    }

    /**
     * Joins the prefix text, which already starts with "+", to the typed digits; for example "+44"
     * plus "7700900123" is validated as one string. An invalid number shows an error, hides the
     * spinner and returns null.
     */
    private String buildFullNumber() {
        // verify number
        String completeNumber = countryPrefixView.getText().toString() + phoneNumberField.getText().toString();
        if (!PhoneNumber.isValid(completeNumber)) {
            // show error message and stop
            showError(getResources().getString(R.string.error_ra1_not_valid_number));
            setLoading(false);
            return null;
        }
        // convert phone number to e164 format
        return PhoneNumber.formatE164(completeNumber, "");
    }

    /**
     * Returns true only when a number was built and the service's register call succeeded. If no
     * BackgroundService instance exists, the result stays true without any register call.
     */
    private boolean requestNext() {
        boolean success = false;
        // stop if country is unselected
        if (countryIndex == -1) {
            // This branch only logs; nothing is shown to the user.
            Log.e(TAG, "country not selected");
        }
        // or if there is no connectivity
        else if (!new NetworkChecker(this.getApplicationContext()).isOnline()) {
            showError(getResources().getString(R.string.error_ra1_no_internet));
            setLoading(false);
        }
        // else attempt registration
        else {
            phoneNumber = buildFullNumber();
            // null means buildFullNumber already showed its error, so only an empty formatted
            // result gets the generic error here.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                if (phoneNumber != null)
                    showError(getResources().getString(R.string.error_ra1_unexpected_error1));
            } else {
                // phone number OK, proceed to register
                success = true;
                // The SIP registration outcome arrives later through the observer as a message to
                // handleMessage.
                if (BackgroundService.getInstance() != null)
                    success = BackgroundService.getInstance().register(phoneNumber);
            }
        }
        return success;
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the endpoint manager no longer holds an observer for a
        // destroyed activity.
        if (!BackgroundService.endpointManager.removeListener(observer))
            Log.e(TAG, "couldn't remove observer!!");
        super.onDestroy();
    }

    /**
     * Sends the phone number and device id; the task's result comes back through onSmsRequested or
     * this activity's failure callback.
     */
    public void requestSms() {
        // request verification via sms
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("phone", phoneNumber);
        parameters.put("deviceId", deviceId);
        // add reregister param (only present in the case that we're reregistering)
        if (reregistration)
            parameters.put("reregister", "true");
        // The action is chosen by a query parameter added to the configured server URL; the other
        // two request methods differ only in the action and the task used.
        String url = ServerConfig.getInstance().getServerUrl() + "?action=request-sms";
        new SmsValidationTask(parameters, this).execute(url);
    }

    /**
     * Same parameters as requestSms; a successful result arrives in onValidated with the
     * missed-call prefix and hash.
     */
    public void requestReverseCli() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("phone", phoneNumber);
        parameters.put("deviceId", deviceId);
        // add reregister param (only present in the case that we're reregistering)
        if (reregistration)
            parameters.put("reregister", "true");
        String url = ServerConfig.getInstance().getServerUrl() + "?action=request-reversecli";
        new ReverseCliTask(parameters, this).execute(url);
    }

    /**
     * Same parameters again; a successful result arrives in onSuccess, which starts Digits
     * authentication.
     */
    public void requestDigitsAttempt() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("phone", phoneNumber);
        parameters.put("deviceId", deviceId);
        // add reregister param (only present in the case that we're reregistering)
        if (reregistration)
            parameters.put("reregister", "true");
        String url = ServerConfig.getInstance().getServerUrl() + "?action=attempt-digits";
        new DigitsValidationTask(parameters, this).execute(url);
    }

    /**
     * Show error in an "error box" on the screen.
     */
    private void showError(String message) {
        // null and empty are treated alike: both clear the text and hide the box, which is how
        // callers remove an old error.
        if (message != null && !message.isEmpty()) {
            statusView.setText(message);
            statusView.setVisibility(View.VISIBLE);
            statusView.setTextColor(getResources().getColor(R.color.red));
        } else {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies each map entry as a string extra and adds the reregistration flag and any referrer.
     * It always returns true, and this activity is left on the back stack.
     */
    private boolean openRegisterActivity2(HashMap<String, String> parameters) {
        Intent intent = new Intent(this, RegisterActivity2.class);
        for (Map.Entry<String, String> e : parameters.entrySet())
            intent.putExtra(e.getKey(), e.getValue());
        intent.putExtra("reregistration", reregistration);
        // referred by
        if (referredBy != null)
            intent.putExtra("referred_by", referredBy);
        startActivity(intent);

        return true;
    }

    /**
     * The progress bar and the next button are shown one at a time, so the user cannot tap next
     * while a request is running.
     */
    void setLoading(boolean shouldLoad) {
        if (shouldLoad) {
            progressBar.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * used for updating the ui / handling message objects sent by other threads (pjsip thread)
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Only what == 3 is acted on; every other message falls to default, and true is returned
        // for all of them, marking each one handled.
        switch (msg.what) {
            // registration state changed
            case 3: {
                // if true then registration succeeded, so open main activity
                SipAccount acc = BackgroundService.endpointManager.account;
                boolean active = false;
                if (acc != null) {
                    try {
                        active = acc.getInfo().getRegIsActive();
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to get registration status from account");
                        e.printStackTrace();
                        setLoading(false);
                        // Leaves the switch early, with the endpoint released and the internal
                        // error shown.
                        BackgroundService.getInstance().releaseEndpoint();
                        showError(getResources().getString(R.string.error_internal));
                        break;
                    }
                }
                // Settings and accounts are saved before the SIM check, so they persist even when
                // that check then stops the flow.
                if (active) {
                    saveSettings();
                    // save accounts after registering
                    BackgroundService.endpointManager.saveAccounts();
                    // mark sim card as valid
                    if (!MainActivity.markSimCardAsValid()){
                        showError(getResources().getString(R.string.error_sim_card_validation));
                        setLoading(false);
                        break;
                    }
                    // open main activity
                    MainActivity.start(this);
                    setLoading(false);
                } else {
                    // The endpoint is released on every unsuccessful outcome, before any error or
                    // prompt is shown.
                    BackgroundService.getInstance().releaseEndpoint();
                    // attached regstate (null if there is none)
                    SipAccount.RegState regState = (SipAccount.RegState) msg.obj;
                    // display appropriate error message and take appropriate action based on status
                    // code of registration
                    if (regState == null) {
                        showError(getResources().getString(R.string.error_internal));
                        setLoading(false);
                    } else {
                        // 401: credentials did not match, try the next verification method
                        if (regState.getCode() == pjsip_status_code.PJSIP_SC_UNAUTHORIZED) {
                            // Only a 401 leads to a verification prompt; any other code gets the
                            // generic login error.
                            if (phoneNumber != null) {
                                // get next registration method and show prompt
                                for (int i = 20; i >= 0; --i){
                                    // call prompt
                                    if (RegistrationHelper.getRegistrationMethod(this.getApplicationContext()).equals(RegistrationHelper.RegistrationMethod.REVERSE_CLI)) {
                                        CallInfoDialogFragment callDialog = new CallInfoDialogFragment();
                                        callDialog.setPhoneNumber(phoneNumber);
                                        callDialog.addCallback(new ResultCallback() {
                                            @Override
                                            public void onResult(Object result, String interaction) {
                                                // On "back" the user stays here. Otherwise the
                                                // method is advanced before the request is sent, so
                                                // a later 401 prompts with the method that follows.
                                                if (interaction.equals("back")){
                                                    setLoading(false);
                                                } else {
                                                    RegistrationHelper.advanceRegistrationMethod(getApplicationContext());
                                                    requestReverseCli();
                                                }
                                            }
                                        });
                                        callDialog.show(getFragmentManager(), "callDialog");
                                        // stop if we got a prompt for this method
                                        break;
                                    }
                                    // sms prompt
                                    else if (RegistrationHelper.getRegistrationMethod(this.getApplicationContext()).equals(RegistrationHelper.RegistrationMethod.SMS)) {
                                        SmsInfoDialogFragment smsDialog = new SmsInfoDialogFragment();
                                        smsDialog.setPhoneNumber(phoneNumber);
                                        smsDialog.addListener(new ResultCallback() {
                                            @Override
                                            public void onResult(Object result, String interaction) {
                                                if (interaction.equals("back")){
                                                    setLoading(false);
                                                } else {
                                                    RegistrationHelper.advanceRegistrationMethod(getApplicationContext());
                                                    requestSms();
                                                }
                                            }
                                        });
                                        smsDialog.show(getFragmentManager(), "smsDialog");
                                        // stop if we got a prompt for this method
                                        break;
                                    }
                                    // digits prompt
                                    else if (RegistrationHelper.getRegistrationMethod(this.getApplicationContext()).equals(RegistrationHelper.RegistrationMethod.DIGITS)) {
                                        // The Digits method reuses the SMS info dialog. Unlike the
                                        // other two branches, it hides the spinner after either
                                        // choice, because the Digits flow has its own screens.
                                        SmsInfoDialogFragment smsDialog = new SmsInfoDialogFragment();
                                        smsDialog.setPhoneNumber(phoneNumber);
                                        smsDialog.addListener(new ResultCallback() {
                                            @Override
                                            public void onResult(Object result, String interaction) {
                                                if (!interaction.equals("back")) {
                                                    RegistrationHelper.advanceRegistrationMethod(getApplicationContext());
                                                    requestDigitsAttempt();
                                                }
                                                setLoading(false);
                                            }
                                        });
                                        smsDialog.show(getFragmentManager(), "smsDialog");
                                        // stop if we got a prompt for this method
                                        break;
                                    }
                                    // advance to next method if there was no valid method
                                    else
                                        RegistrationHelper.advanceRegistrationMethod(getApplicationContext());
                                }
                            } else
                                showError(getResources().getString(R.string.error_ra1_unexpected_error2));
                        } else {
                            // any other status code: generic error message
                            showError(getResources().getString(R.string.error_could_not_login));
                        }
                        // Runs for both the 401 and the other-code branches, so the spinner is
                        // hidden even while a prompt dialog is open.
                        setLoading(false);
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    // save settings
    private void saveSettings() {
        // Uses the application context but the same preferences file and keys that loadSavedNumber
        // and setupCountry read.
        SharedPreferences settings = getApplicationContext().getSharedPreferences(
                Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        // write
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(Shared.PrefKey.COUNTRY_INDEX.getValue(), countryIndex);
        // The full number, and the number as the field holds it for loadSavedNumber.
        editor.putString(Shared.PrefKey.NUMBER.getValue(), phoneNumberField.getText().toString());
        if (phoneNumber != null)
            editor.putString(Shared.PrefKey.FULL_NUMBER.getValue(), phoneNumber);
        else
            Log.e(TAG, "phone number is null when trying to save it to shared prefs");
        // commit writes synchronously, so the values are stored before MainActivity is started.
        editor.commit();
    }

    /**
     * Passes the HashMap as one Serializable extra under "mapUserValues" and clears the task so
     * the registration screens cannot be returned to. It always returns true.
     */
    private boolean openDobActivity() {
        // open dob activity, passing the phone number as "username"
        HashMap<String, String> mapUserValues = new HashMap<String, String>();
        // map username
        mapUserValues.put("username", phoneNumber);
        Intent intent = new Intent(this, DobAndGenderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("mapUserValues", mapUserValues);
        startActivity(intent);
        return true;
    }

    // private stuff used for registration

    public void registerAccount(String userId) {
        // get auth data from digits
        TwitterAuthConfig authConfig = com.twitter.sdk.android.core.TwitterCore.getInstance().getAuthConfig();
        // Requires digitsSession to be set, which only the Digits success callback does.
        TwitterAuthToken authToken = (TwitterAuthToken) digitsSession.getAuthToken();

        // The OAuth echo headers from Digits become the request body, and the password, username,
        // Digits user id and any referrer are added to them. The cast assumes the library returns
        // a HashMap.
        HashMap<String, String> userValues = (HashMap<String, String>) new DigitsOAuthSigning(authConfig, authToken).getOAuthEchoHeadersForVerifyCredentials();
        // generate a password
        userValues.put("password", PasswordGenerator.generate());
        // username is the phone number
        userValues.put("username", phoneNumber);
        // digits user id
        userValues.put("digitsUserId", userId);
        // referred by
        if (referredBy != null)
            userValues.put("referred_by", referredBy);
        // send off request to the server
        String url = ServerConfig.getInstance().getServerUrl() + "?action=register";
        // On success the task calls onRegistrationSucceeded; failures come back through onFailed.
        new RegistrationTask(userValues, this, getApplicationContext()).execute(url);
    }

    @Override
    public void onSmsRequested() {
        // successful, open confirmation activity
        if (phoneNumber != null) {
            HashMap<String, String> bundle = new HashMap<String, String>();
            bundle.put("phone", phoneNumber);
            // The verification method's name tells RegisterActivity2 which flow to continue.
            bundle.put("verification_method", RegistrationHelper.RegistrationMethod.SMS.getName());
            openRegisterActivity2(bundle);
        } else
            showError(getResources().getString(R.string.error_ra1_unexpected_error3));
        // Runs whether or not the next screen opened.
        setLoading(false);
    }

    @Override
    public void onValidated(String missedCallPrefix, String missedCallHash) {
        if (phoneNumber != null) {
            HashMap<String, String> bundle = new HashMap<String, String>();
            bundle.put("phone", phoneNumber);
            bundle.put("missed_call_prefix", missedCallPrefix);
            bundle.put("missed_call_hash", missedCallHash);
            bundle.put("verification_method", RegistrationHelper.RegistrationMethod.REVERSE_CLI.getName());
            openRegisterActivity2(bundle);
        } else
            showError(getResources().getString(R.string.error_ra1_unexpected_error3));
        setLoading(false);
    }

    @Override
    public void onSuccess() {
        // The spinner is not reset here, because the Digits callback continues the flow and shows
        // it again on success.
        if (phoneNumber != null){
            // start digits authentication
            startDigitsAuth(digitsCallback);
        }
        else
            showError(getResources().getString(R.string.error_ra1_unexpected_error3));
    }

    @Override
    public void onRegistrationSucceeded() {
        // The date-of-birth screen clears the task, which ends this activity's flow.
        openDobActivity();
    }

    //###ERROR HANDLING

    @Override
    public void onFailed(String code, String message) {
        // code must not be null, because a string switch calls hashCode on it.
        switch (code) {
            // Shows the server's number-taken message with no detail, then asks whether to
            // continue as a reregistration.
            case "number_taken": {
                showError(Shared.getErrorMessage(getApplicationContext(), code, null));
                NumberRegisteredDialogFragment numberDialog = new NumberRegisteredDialogFragment();
                numberDialog.addListener(new ResultCallback() {
                    @Override
                    public void onResult(Object result, String interaction) {
                        // "accept" -> user selected continue
                        if (interaction.equals("accept")) {
                            reregistration = true;
                            // resend the request as a reregistration
                            setLoading(true);
                            // clear error
                            showError("");
                            // The request is resent with the current stored method; any method
                            // other than SMS or reverse-CLI is sent as a Digits attempt.
                            if (RegistrationHelper.getRegistrationMethod(getApplicationContext()).equals(RegistrationHelper.RegistrationMethod.SMS))
                                requestSms();
                            else if (RegistrationHelper.getRegistrationMethod(getApplicationContext()).equals(RegistrationHelper.RegistrationMethod.REVERSE_CLI))
                                requestReverseCli();
                            else
                                requestDigitsAttempt();
                        }
                    }
                });
                numberDialog.show(getFragmentManager(), "smsDialog");
                break;
            }
            default:
                // Other codes show the message that Shared derives from the code and the server's
                // text.
                showError(Shared.getErrorMessage(getApplicationContext(), code, message));
                break;
        }
        // Hides the spinner even while the number-taken dialog is open; accepting it shows the
        // spinner again.
        setLoading(false);
    }
}
