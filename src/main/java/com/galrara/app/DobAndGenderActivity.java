/*
 * Collects a registering user's birth date and gender, posts them to the server's
 * update-subscriber action, then starts SIP registration and reacts to its outcome. onCreate takes
 * the username from the "mapUserValues" intent extra, sets up the date picker and gender spinner,
 * and registers a MessageDispatcher with the endpoint manager; onDestroy removes it. The next
 * button checks the inputs and runs SubscriberUpdateTask, which on success calls
 * BackgroundService.register, while skip calls register directly. The registration result comes
 * back as message 3 in handleMessage, which either saves preferences and opens MainActivity or
 * releases the endpoint and shows an error.
 */
package com.galrara.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrara.analytics.TrackerManager;
import com.galrara.utils.HttpRequestTask;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.Shared;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.pjsip_status_code;

public class DobAndGenderActivity extends Activity implements Handler.Callback, AdapterView.OnItemSelectedListener{
    /**
     * Built with this activity as its Callback, so messages posted to it from the endpoint
     * listener are handled in handleMessage on the looper of the thread that created the activity.
     */
    private final Handler handler = new Handler(this);
	/**
	 * Forwards endpoint events into handler; it must be added in onCreate and removed in onDestroy
	 * so it does not outlive the activity.
	 */
	private MessageDispatcher observer = new MessageDispatcher(handler);
    private static final String logTag = RegisterActivity2.class.getName();
    private TextView statusText = null;
    private ProgressBar progressBar = null;
    private ImageView nextButton = null;
    private TextView skipText = null;
    private HashMap<String, String> requestParams = null;
    private Spinner genderSpinner = null;
    /**
     * Together with month and day this holds the chosen date; month is zero-based as in Calendar,
     * and all three start as today's date in onCreate.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private TextView birthDateText = null;
    private String username = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_3);

        if (!BackgroundService.endpointManager.addListener(observer)) {
            Log.e(logTag, "Couldn't add observer!!");
        }

		statusText = (TextView) findViewById(R.id.textViewStatus);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
		nextButton = (ImageView) findViewById(R.id.imageViewNext);
		skipText = (TextView) findViewById(R.id.textViewSkip);

        genderSpinner = (Spinner) findViewById(R.id.spinnerGender);
        // Holds three items but getCount reports one fewer, so the dropdown lists only male and
        // female and the third item, at index getCount() (2), acts as a hidden placeholder.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  R.layout.item_gender_spinner) {
            @Override
            public int getCount() {
                return super.getCount() -1 ; // you dont display last item. It is used as hint.
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Only the hint's position equals getCount(); its text is cleared and put in as a
                // hint, so the closed spinner shows the placeholder in hint style.
                if (position == getCount()) {
                    ((TextView)view.findViewById(R.id.textViewGender)).setText("");
                    ((TextView)view.findViewById(R.id.textViewGender)).setHint(getItem(getCount()));
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(getString(R.string.male));
        adapter.add(getString(R.string.female));
        adapter.add(getString(R.string.your_gender)); // This is the hint
        genderSpinner.setAdapter(adapter);
        // Selecting index getCount() makes the hidden placeholder the initial selection, which the
        // next-button check rejects until a real gender is picked.
        genderSpinner.setSelection(adapter.getCount());

        // lookup the username
        @SuppressWarnings("unchecked")
        HashMap<String, String> mapUserValues = (HashMap<String, String>) getIntent().getSerializableExtra("mapUserValues");
        // When the extra is missing the activity finishes and none of the listeners below are
        // attached.
        if (mapUserValues == null) {
            Log.e(logTag, "map with username needed");
            finish();
        } else {
            username = mapUserValues.get("username");
            if (username != null) {
                // Normalises the number to E.164 with an empty region argument; a null username is
                // left null.
                username = PhoneNumber.formatE164(username, "");
            }
            birthDateText = (TextView)findViewById(R.id.textViewBirthDate);
            birthDateText.setClickable(true);
            birthDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(0);
                }
            });
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            // The placeholder text also marks "no date chosen yet": the next button compares the
            // view's text against this same string.
            birthDateText.setText(getString(R.string.your_birthdate));
            this.requestParams = new HashMap<String, String>();
            nextButton.setClickable(true);
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checks run in order: date first, then gender, and only when both pass is the
                    // age range tested.
                    if(birthDateText.getText().equals(getString(R.string.your_birthdate))) {
                        Toast.makeText(getApplicationContext(), getString(R.string.please_select_birthdate), Toast.LENGTH_SHORT).show();
                    } else if(genderSpinner.getSelectedItem().toString().equals(getString(R.string.your_gender))) {
                        Toast.makeText(getApplicationContext(), getString(R.string.please_select_gender), Toast.LENGTH_SHORT).show();
                    } else {
                        // The chosen date is formatted as yyyy-MM-dd and parsed back, so the same
                        // string is sent to the server and used for the age check.
                        String date = formatDate(year, month, day, "yyyy-MM-dd");
                        Date currentDate = new Date();
                        Date selectedDate = null;
                        try {
                            selectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // A parse failure returns silently, leaving the buttons visible and no
                            // request sent.
                            return;
                        }
                        // Age is the difference of calendar years only, with month and day ignored
                        // and both bounds exclusive; a birth year 24 years before the current one
                        // gives 24, accepted only if dob_min_limit < 24 < dob_max_limit.
                        if ((getResources().getInteger(R.integer.dob_min_limit) < currentDate.getYear() - selectedDate.getYear()) && (currentDate.getYear() - selectedDate.getYear() < getResources().getInteger(R.integer.dob_max_limit))) {
                            showStatus("");
                            // requestParams is reused across taps, so each put replaces the
                            // previous value under the same key.
                            requestParams.put("username", username);
                            // The gender sent is the displayed label lower-cased, so it depends on
                            // the localised strings.
                            String gender = genderSpinner.getSelectedItem().toString().toLowerCase();
                            requestParams.put("gender", gender);
                            requestParams.put("birth_date", date);
                            sendUpdate(username, requestParams);
                            // Hiding the next and skip buttons blocks a second submission until
                            // setProgressVisible(false) runs on a failed update or on a
                            // registration-state message.
                            setProgressVisible(true);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_select_birthdate), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            skipText.setClickable(true);
            skipText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Skip sends nothing to the server and starts SIP registration straight away;
                    // its outcome also arrives through handleMessage.
                    if (BackgroundService.getInstance() != null) BackgroundService.getInstance().register(username);
                    setProgressVisible(true);
                }
            });
            TrackerManager.sendScreen(this, getResources().getString(R.string.register_activity_3));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Clearing to time 0 first means the hour, minute, second and millisecond fields, which
     * set(year, month, day) leaves alone, come from the epoch instead of the current time.
     */
    static private String formatDate(int year, int month, int day, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        // Month is 0..11, so we don't have to adjust month number
        calendar.set(year, month, day);
        Date date = calendar.getTime();
        return new SimpleDateFormat(format).format(date);
    }

    private void refreshBirthDateText() {
        // Shown as dd-MM-yyyy; once set, the text no longer matches the placeholder, so the next
        // button's date check passes.
        String date = formatDate(year, month, day, "dd-MM-yyyy");
        birthDateText.setText(date);
    }

    /**
     * Copies the picker's values into the activity's fields, then redraws the date text.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            DobAndGenderActivity.this.year = year;
            DobAndGenderActivity.this.month = monthOfYear;
            DobAndGenderActivity.this.day = dayOfMonth;
            refreshBirthDateText();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog dialog = null;
        switch (id) {
            case 0:
                // Managed dialogs are created once per id and then reused, so this runs on the
                // first showDialog(0) and starts at the date held at that moment.
                dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
                final Dialog dialogRef = dialog;
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the values straight from the picker; clearFocus first commits any
                        // number still being typed into one of its fields.
                        DatePicker picker = ((DatePickerDialog) dialogRef).getDatePicker();
                        picker.clearFocus();
                        year = picker.getYear();
                        month = picker.getMonth();
                        day = picker.getDayOfMonth();
                        refreshBirthDateText();
                    }
                });
                DatePicker picker = dialog.getDatePicker();
                // Capping at the current time keeps future birth dates out of the picker.
                picker.setMaxDate(new Date().getTime());
                break;
        }
        return dialog;
    }

	@Override
	protected void onDestroy() {
		if (!BackgroundService.endpointManager.removeListener(observer)) {
            Log.e(logTag, "couldn't remove observer!!");
        }
		super.onDestroy();
	}
	
	/**
	 * Shows the spinner while a request or registration is pending and hides next and skip, so
	 * both cannot be pressed until it is called with false.
	 */
	void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            skipText.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            skipText.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public boolean handleMessage(Message msg) {
		// registration state update
		if (msg.what == 3) {
        	// Hidden before looking at the result so the buttons come back whatever the outcome.
        	setProgressVisible(false);

        	SipAccount account = BackgroundService.endpointManager.account;
        	boolean active = false;
            if (account != null) {
            	try {
        			// If reading the state throws, the endpoint is released and the internal error
        			// is shown. A null account counts as inactive.
        			active = account.getInfo().getRegIsActive();
            	} catch (Exception e) {
        			Log.e(logTag, "Unable to get registration status from account");
        			e.printStackTrace();
        			BackgroundService.getInstance().releaseEndpoint();
        			showStatus(getResources().getString(R.string.error_internal));
        			return true;
            	}
            }
            
            // Only an active registration saves the number and country index, stores the accounts
            // and moves on to the main screen.
            if (active) {
            	saveRegistrationPrefs();
            	BackgroundService.endpointManager.saveAccounts();
           		openMainActivity();
            }
			else {
                // Endpoint is released first, then the error is chosen from msg.obj: null gives
                // the internal error, a 401 code gives access forbidden, and any other code gives
                // could-not-login.
                BackgroundService.getInstance().releaseEndpoint();

				SipAccount.RegState registrationState = (SipAccount.RegState) msg.obj;
            	if (registrationState == null) {
    				showStatus(getResources().getString(R.string.error_internal));
    			}
    			else if (registrationState.getCode() == pjsip_status_code.PJSIP_SC_UNAUTHORIZED) {
    				showStatus(getResources().getString(R.string.error_access_forbidden));
    			}
    			else {
    				showStatus(getResources().getString(R.string.error_could_not_login));
    			}
            }
        }

		return true;
	}
	
	private void showStatus(String message) {
		// A null or empty message hides the status view and clears it instead of showing a blank
		// line.
		if (message != null && !message.isEmpty()) {
			statusText.setText(message);
			statusText.setVisibility(View.VISIBLE);
		}
		else {
			statusText.setText("");
			statusText.setVisibility(View.GONE);
		}
	}
	
	private void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK removes the registration screens from the task, so
		// back does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

    public void sendUpdate(String username, HashMap<String, String> requestParams) {
        String url = ServerConfig.getInstance().getServerUrl() + "?action=update-subscriber";
        new SubscriberUpdateTask(username, requestParams).execute(url);
    }

    /**
     * Posts the request parameters through HttpRequestTask, which hands a Boolean success flag to
     * onPostExecute; the response body is read from the inherited outputStream.
     */
    class SubscriberUpdateTask extends HttpRequestTask {
        private String username = null;

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((Boolean) result);
        }

        public SubscriberUpdateTask(String username, HashMap<String, String> requestParams) {
            super(requestParams);
            this.username = username;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Expects a body of the form {"response":{"status":...,"text":...}}. On "success" the
         * progress stays visible until the registration message arrives; any other status shows
         * the server's "text", and a missing key or bad JSON falls back to the generic error.
         */
        protected void handleResponse(Boolean requestSucceeded) {
            String genericErrorText = getResources().getString(R.string.error_server_communication);
            String errorText = genericErrorText;
            if (requestSucceeded) {
                String out = outputStream.toString();
                try {
                    JSONObject jsonObject = new JSONObject(out);
                    jsonObject = jsonObject.getJSONObject("response");
                    String status = jsonObject.getString("status");
                    if (status.equals("success")) {
                        Log.i(logTag, "registration was successful");
                        if (BackgroundService.getInstance() != null) BackgroundService.getInstance().register(username);
                        markDobAndGenderSent();
                    } else {
                        Log.e(logTag, "registration was unsuccessful : " + out);
                        errorText = jsonObject.getString("text");
                        showStatus(errorText);
                        setProgressVisible(false);
                    }
                } catch (JSONException e) {
                    Log.e(logTag, "Error parsing JSON data " + e.toString());
                    errorText = genericErrorText;
                    showStatus(errorText);
                    setProgressVisible(false);
                }
            } else {
                errorText = genericErrorText;
                showStatus(errorText);
                setProgressVisible(false);
            }
            // Runs after this class's own handling of the result, so the superclass sees the same
            // flag.
            super.onPostExecute(requestSucceeded);
        }

        private void markDobAndGenderSent() {
            // Sets the DOB_AND_GENDER_SENT flag in the app's private preferences; commit writes
            // synchronously.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), MODE_PRIVATE);
            if (prefs!=null) {
                prefs.edit().putBoolean(Shared.PrefKey.DOB_AND_GENDER_SENT.getValue(), true).commit();
            }
        }
    }

    /**
     * Stores the country index kept statically by RegisterActivity1 and the E.164-formatted
     * username, the values read back when the app restarts registered.
     */
    public void saveRegistrationPrefs() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Shared.PrefKey.COUNTRY_INDEX.getValue(), RegisterActivity1.countryIndex);
        editor.putString(Shared.PrefKey.FULL_NUMBER.getValue(), username);
        editor.commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
