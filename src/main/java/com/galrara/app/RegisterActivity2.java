/*
 * Runs the phone-verification screen of registration. It waits for an SMS code or for a missed
 * call carrying a PIN, depending on the verification_method extra, then sends that code with the
 * phone number and a password to the server's register action. A chronometer fills a progress bar
 * up to maxWaitTime seconds. When time runs out, the receiver is unregistered, the registration
 * method is advanced, and a dialog offers a new attempt that asks the server for a fresh SMS or
 * call. The receivers call submitSmsCode or submitReverseCliCode, the server tasks answer through
 * the listener callbacks below, and success opens the date-of-birth and gender screen with the
 * parameters that were sent.
 */
package com.galrara.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrara.analytics.TrackerManager;
import com.galrara.app.RegistrationTask.RegistrationListener;
import com.galrara.app.ReverseCliTask.ReverseCliListener;
import com.galrara.app.SmsValidationTask.SmsValidationListener;
import com.galrara.fragments.CallInfoDialogFragment;
import com.galrara.fragments.SmsInfoDialogFragment;
import com.galrara.utils.HttpRequestTask;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.RegistrationHelper;
import com.galrara.utils.RegistrationHelper.RegistrationMethod;
import com.galrara.utils.ResultCallback;
import com.galrara.utils.Shared;

import java.util.HashMap;

public class RegisterActivity2 extends Activity implements ReverseCliListener, SmsValidationListener, RegistrationListener {

    private static final String logTag = RegisterActivity2.class.getName();

    //////////////////
    /// Instance data
    private String phoneNumber = null;
    /**
     * Reused for every submission: it is cleared and refilled by submitSmsCode or
     * submitReverseCliCode, then handed to the next screen on success. It therefore always holds
     * the attempt sent last.
     */
    private HashMap<String, String> registrationParams = new HashMap<>();
    private TextView validationCodeView = null;
    /**
     * A non-null receiver field means that receiver is registered with this activity. Every
     * unregister path sets the field back to null, so later cleanup does not unregister it a
     * second time.
     */
    private SmsCodeReceiver smsReceiver = null;
    private PinCallReceiver callReceiver = null;
    private Chronometer timer = null;
    private ProgressBar progressBar = null;
    private ImageView goBackImage = null;
    private TextView phoneNumberView = null;
    /**
     * Wait limit in seconds, also used as the progress bar's maximum. It comes from the server
     * parameters, with 300 as the fallback.
     */
    private Integer maxWaitTime = null;
    private TextView infoView = null;
    private TextView noticeView = null;
    private ParamsManager serverSettings = null;
    /**
     * Sent as reregister=true with SMS and call requests only when set. It is otherwise absent
     * from the request.
     */
    private Boolean reregistration = false;
    /**
     * Filled from PasswordGenerator.getPassword in onCreate and sent as deviceId with every SMS,
     * call and hangup request from this screen.
     */
    private String deviceId = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Copied from the referred_by extra and added to the registration parameters only when
     * present.
     */
    private String referredBy = null;
    /// Instance data
    //////////////////

    /////////////////////////
    /// Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(logTag, "onCreate()");

        deviceId = PasswordGenerator.getPassword();

        this.serverSettings = new ParamsManager(getApplicationContext());
        this.maxWaitTime = this.serverSettings.getParamAsInteger(R.string.max_sms_waiting_time);
        // When the server parameter yields no value, 300 seconds (five minutes) is used.
        if (this.maxWaitTime == null) {
            this.maxWaitTime = 300;
        }

        setContentView(R.layout.activity_register_2);
        validationCodeView = (TextView) findViewById(R.id.textValidationCode);
        timer = (Chronometer)findViewById(R.id.chronometerTimer);
        progressBar = (ProgressBar)findViewById(R.id.progressBarTimer);
        goBackImage = (ImageView)findViewById(R.id.imageViewGoBack);
        goBackImage.setClickable(true);
        phoneNumberView = (TextView) findViewById(R.id.textViewPhoneNumber);
        infoView = (TextView) findViewById(R.id.textViewVerificationInfo);
        noticeView = (TextView) findViewById(R.id.textViewNotice);

        Intent intent = getIntent();
        // Without extras, phoneNumber stays null and the check below shows an error and leaves the
        // screen.
        if (intent != null && intent.getExtras() != null) {
            String verificationMethod = intent.getExtras().getString("verification_method");

            Log.d(logTag, "The selected verification method is " + verificationMethod);

            // For reverse CLI, the missed_call_prefix and missed_call_hash extras go to
            // PinCallReceiver, which listens to phone-state broadcasts and reports to this
            // activity. Any other method value falls through to SMS listening.
            if(verificationMethod.equals(RegistrationMethod.REVERSE_CLI.getName())) {
                String verificationMissedCallprefix = intent.getExtras().getString("missed_call_prefix");
                String verificationMissedCallhash = intent.getExtras().getString("missed_call_hash");
                callReceiver = new PinCallReceiver(verificationMissedCallprefix, verificationMissedCallhash,
                        validationCodeView, this);

                infoView.setText(getString(R.string.registration_call_info1));
                noticeView.setText(getString(R.string.registration_call_info2));

                Log.d(logTag, "CALLReceiver initialized");
                registerReceiver(callReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
            }
            else {
                smsReceiver = new SmsCodeReceiver(validationCodeView, this);

                Log.d(logTag, "SMSReceiver initialized");
                // Passing BROADCAST_SMS as the broadcaster permission means only senders holding
                // that permission reach this receiver.
                registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
                        android.Manifest.permission.BROADCAST_SMS, null);
            }

            phoneNumber = intent.getExtras().getString("phone");
            if (phoneNumber != null) {
                // Falls back to the raw number when international formatting gives null or an
                // empty string.
                String phoneNumberFormatted = PhoneNumber.formatInternational(phoneNumber, "");
                if (phoneNumberFormatted != null && !phoneNumberFormatted.isEmpty()) {
                    phoneNumberView.setText(phoneNumberFormatted);
                } else {
                    phoneNumberView.setText(phoneNumber);
                }
            }

            reregistration = intent.getExtras().getBoolean("reregistration");
            referredBy = intent.getExtras().getString("referred_by");
        }

        // Submissions and hangup requests all need phoneNumber, so without it the screen shows an
        // error and goes back.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_ra2_unexpected_error1), Toast.LENGTH_SHORT).show();
            onBackPressed();
        }

        this.goBackImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the server to end any pending verification call before leaving the
                        // screen.
                        hangupCall();
                        onBackPressed();
                    }
                }
        );

        this.timer.setOnChronometerTickListener(
                new Chronometer.OnChronometerTickListener() {

                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        // Whole seconds since the base set in startTimer. For example, a base of
                        // 10,000 ms and a current time of 75,500 ms gives 65, drawn as progress 65
                        // out of maxWaitTime.
                        long elapsed = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
                        if (elapsed < maxWaitTime) {
                            progressBar.setProgress((int) elapsed);
                        } else {
                            progressBar.setProgress(progressBar.getMax());

                            timer.stop();

                            // The timed-out receiver is removed before a new request, so a late
                            // SMS or call from the old attempt is no longer handled.
                            if (smsReceiver != null) {
                                unregisterReceiver(smsReceiver);
                                smsReceiver = null;
                            }

                            if (callReceiver != null) {
                                unregisterReceiver(callReceiver);
                                callReceiver = null;
                            }

                            // The method is read before advanceRegistrationMethod runs, so the new
                            // request follows the method that was active when time ran out.
                            if(RegistrationHelper.getRegistrationMethod(getApplicationContext())
                                    .equals(RegistrationMethod.REVERSE_CLI)) {
                                RegistrationHelper.advanceRegistrationMethod(getApplicationContext());
                                requestReverseCliCode();
                            }
                            else {
                                RegistrationHelper.advanceRegistrationMethod(getApplicationContext());
                                requestSmsCode();
                            }
                        }
                    }
                }
        );

        TrackerManager.sendScreen(this, getResources().getString(R.string.register_activity_2));
    }

    /**
     * Setting the base to now restarts the elapsed count at zero. It runs on every onStart and
     * whenever a new code is requested.
     */
    private void startTimer() {
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    @Override
    protected void onStart() {
        Log.v(logTag, "onStart()");

        super.onStart();

        // The maximum must equal maxWaitTime so that progress counted in seconds fills the bar
        // exactly at the timeout.
        progressBar.setMax(maxWaitTime);
        // Each onStart restarts the count, so returning to the screen grants a full wait again.
        startTimer();

        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        Log.v(logTag, "onStop()");

        super.onStop();

        // Stopping the chronometer halts its ticks, so the timeout check cannot fire while the
        // activity is stopped.
        timer.stop();

        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /// Activity lifecycle
    /////////////////////////

    //////////////////
    /// Public methods
    public void submitSmsCode(String code) {
        // Clears any earlier error message before the new attempt.
        showStatus("");

        // The password is sent with the phone number as username. The same map is later passed on
        // to the next screen.
        String password = PasswordGenerator.getPassword();
        if (password != null && phoneNumber != null) {
            registrationParams.clear();
            registrationParams.put("password", password);
            registrationParams.put("username", phoneNumber);
            // The code can be null when the received SMS had no colon, and HashMap stores that
            // null as is.
            registrationParams.put("verification_code", code);

            if (this.referredBy != null) {
                registrationParams.put("referred_by", this.referredBy);
            }

            sendRegistration(registrationParams);
        } else {
            // Without a password or phone number nothing is sent, and only an error toast appears.
            Toast.makeText(App.getAppContext(), getString(R.string.error_internal), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Performs the registration attempt using the reverse cli method
     * @param pinCode the pin code of the received call
     */
    public void submitReverseCliCode(String pinCode) {

        Log.v(logTag, "registrationAttemptViaReverseCli");
        showStatus("");
        String password = PasswordGenerator.getPassword();
        if (password != null && phoneNumber != null) {
            registrationParams.clear();
            registrationParams.put("password", password);
            registrationParams.put("username", phoneNumber);
            registrationParams.put("pin_code", pinCode);

            // The SIM serial hash is optional and is added only when MainActivity returns one.
            String simSerialHash = MainActivity.getSimCardSerial();
            if (simSerialHash != null) {
                registrationParams.put("sim_serial_hash", simSerialHash);
            }

            if (this.referredBy != null) {
                registrationParams.put("referred_by", this.referredBy);
            }

            // Only the key names are logged, not their values.
            Log.i(logTag, registrationParams.keySet().toString());

            sendRegistration(registrationParams);
        } else {
            Toast.makeText(App.getAppContext(), getString(R.string.error_internal), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the user first, and declining leaves the screen. The SMS receiver is registered in
     * onSmsRequested once the server accepts the request.
     */
    public void requestSmsCode() {
        Log.v(logTag, "requestSmsCode " + this.phoneNumber);

        // Ends any pending verification call on the server before asking for an SMS.
        hangupCall();

        SmsInfoDialogFragment dialog = new SmsInfoDialogFragment();
        // These request methods are called from the timeout path, so the dialog is told the
        // previous attempt failed.
        dialog.setPreviousAttemptFailed(true);
        dialog.setPhoneNumber(this.phoneNumber);
        dialog.addListener(
                new ResultCallback() {
                    @Override
                    public void onResult(Object dialog, String outcome) {
                        // Any outcome other than "accept" leaves the screen without requesting an
                        // SMS.
                        if (outcome.equals("accept")) {
                            infoView.setText(getString(R.string.registration_sms_info1));
                            noticeView.setText(getString(R.string.registration_sms_info2));

                            // The timer restarts before the request is sent, so the full wait
                            // covers the server round trip and delivery.
                            startTimer();

                            HashMap<String, String> dataValues = new HashMap<>();
                            dataValues.put("phone", phoneNumber);
                            dataValues.put("deviceId", deviceId);

                            if (reregistration) {
                                dataValues.put("reregister", "true");
                            }

                            final String serverUrl = ServerConfig.getInstance().getServerUrl() + "?action=request-sms";
                            new SmsValidationTask(dataValues, RegisterActivity2.this).execute(serverUrl);
                        } else {
                            onBackPressed();
                        }
                    }
                }
        );
        dialog.show(getFragmentManager(), "smsDialog");
    }

    public void requestReverseCliCode() {
        Log.v(logTag, "requestReverseCliCode " + this.phoneNumber);

        hangupCall();

        CallInfoDialogFragment dialog = new CallInfoDialogFragment();
        dialog.setPreviousAttemptFailed(true);
        dialog.setPhoneNumber(this.phoneNumber);
        dialog.addCallback(new ResultCallback() {
            @Override
            public void onResult(Object dialog, String outcome) {
                infoView.setText(getString(R.string.registration_call_info1));
                noticeView.setText(getString(R.string.registration_call_info2));

                startTimer();

                HashMap<String, String> dataValues = new HashMap<>();
                dataValues.put("phone", phoneNumber);
                dataValues.put("deviceId", deviceId);

                if (reregistration) {
                    dataValues.put("reregister", "true");
                }

                final String serverUrl = ServerConfig.getInstance().getServerUrl() + "?action=request-reversecli";
                // ReverseCliTask reports back to this activity as its ReverseCliListener, and
                // onValidated then registers the call receiver.
                new ReverseCliTask(dataValues, RegisterActivity2.this).execute(serverUrl);
            }
        });
        dialog.show(getFragmentManager(), "callDialog");
    }
    /// Public methods
    //////////////////

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends a pending verification call on the server however the screen is closed.
        hangupCall();

        // Receivers must be unregistered before the activity goes away. The null checks skip any
        // already removed by the timeout.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
    }

    ///////////////////
    /// Private methods
    private void showStatus(String message) {
        // The status view is hidden when the message is empty and shown only when there is text.
        TextView statusView = (TextView) findViewById(R.id.textViewValidationStatus);
        if (message == null || message.isEmpty()) {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setText(message);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    public void hangupCall() {
        // Both values are needed by the server request, so nothing is sent until onCreate has set
        // them.
        if (this.phoneNumber != null && this.deviceId != null) {
            HashMap<String, String> args = new HashMap<>();
            args.put("phone", this.phoneNumber);
            args.put("deviceId", this.deviceId);

            final String serverUrl = ServerConfig.getInstance().getServerUrl() + "?action=hangup-call";
            // The response is not read, and the request is not waited for.
            new HttpRequestTask(args).execute(serverUrl);
        }
    }

    public void sendRegistration(HashMap<String, String> dataValues) {
        // This activity fills both of the task's last two arguments. As RegistrationListener it
        // later receives onRegistrationSucceeded or onFailed.
        RegistrationTask regTask = new RegistrationTask(dataValues, this, this);
        final String serverUrl = ServerConfig.getInstance().getServerUrl() + "?action=register";
        regTask.execute(serverUrl);
    }

    private boolean openDobAndGender(HashMap<String, String> mapUserValues) {
        Intent intent = new Intent(this, DobAndGenderActivity.class);
        // NEW_TASK combined with CLEAR_TASK removes this screen and the rest of the back stack, so
        // pressing back on the next screen does not return to verification.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // HashMap is Serializable, so the whole map, password and code included, travels as a
        // single extra.
        intent.putExtra("mapUserValues", mapUserValues);
        startActivity(intent);

        return true;
    }
    /// Private methods
    ///////////////////

    @Override
    public void onSmsRequested() {
        // Registered only after the server accepted the SMS request, with the same BROADCAST_SMS
        // restriction used in onCreate.
        smsReceiver = new SmsCodeReceiver(validationCodeView, this);

        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
                android.Manifest.permission.BROADCAST_SMS, null);
    }

    @Override
    public void onValidated(String verificationMissedCallPrefix, String verificationMissedCallHash) {
        callReceiver = new PinCallReceiver(verificationMissedCallPrefix, verificationMissedCallHash,
                validationCodeView, this);

        // Registered the same way as the reverse-CLI branch of onCreate, using the prefix and hash
        // the server returned.
        registerReceiver(callReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    @Override
    public void onFailed(String errorCode, String reason) {
        // Only authentication_cycle_not_finish hides the timer, progress bar and explanatory text,
        // and it passes the server's reason into the message. Every other code shows a message
        // chosen by code alone and leaves the waiting screen as it is.
        switch(errorCode)
        {
            case "authentication_cycle_not_finish":
                this.timer.setVisibility(View.INVISIBLE);
                this.progressBar.setVisibility(View.INVISIBLE);

                this.infoView.setVisibility(View.INVISIBLE);
                this.phoneNumberView.setVisibility(View.INVISIBLE);
                this.noticeView.setVisibility(View.INVISIBLE);

                showStatus(Shared.getErrorMessage(getApplicationContext(), errorCode, reason));
                break;
            default:
                showStatus(Shared.getErrorMessage(getApplicationContext(), errorCode, null));
                break;
        }
    }

    @Override
    public void onRegistrationSucceeded() {
        // Forwards the parameters of the attempt sent last, which are the ones the server just
        // accepted.
        openDobAndGender(registrationParams);
    }
}
