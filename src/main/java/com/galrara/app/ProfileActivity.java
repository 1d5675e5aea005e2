/*
 * Shows and edits the user's profile (name, birth date and gender) along with a referral count and
 * a call soft limit read from a UserProfile store. onCreate fills every view from the store and
 * leaves the three editable fields disabled. The edit button and the done button both call
 * toggleEditMode. That method flips the editing flag, swaps which controls are visible, and on
 * leaving edit mode writes the fields back to the store and uploads them. The birth date lives in
 * three int fields with a 0-based month; a date picker dialog updates them, and the text view
 * shows them as yyyy-MM-dd, which is also the text that gets saved.
 */
package com.galrara.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrara.analytics.TrackerManager;
import com.galrara.profile.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProfileActivity extends Activity {
    /**
     * Used only to log a stored birth date that does not split into three parts.
     */
    private final String logTag = ProfileActivity.class.getName();

    private EditText userNameField;
    private TextView birthDateView;
    private Spinner genderSpinner;
    private UserProfile profileStore;

    /**
     * Month is 0-based, as Calendar and DatePicker use it. setupBirthDate first sets these to
     * today's date, then to the stored date if one parses.
     */
    private int birthYear = 0;
    private int birthMonth = 0;
    private int birthDay = 0;
    /**
     * False while the fields are read-only. Every click on edit or done inverts it.
     */
    private boolean editing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // open profile store
        profileStore = new UserProfile(this);

        // Also assigns userNameField, which toggleEditMode reads later. All setup runs here before
        // any button can be clicked.
        loadUserName();

        // set referral count
        TextView referralCount = (TextView) findViewById(R.id.textViewReferralCount);
        int referrals = profileStore.getReferralCount();
        // A negative count leaves the layout's text unchanged, while zero shows "0".
        if(referrals >= 0) referralCount.setText(String.valueOf(referrals));

        // set referral call limit
        TextView callSoftLimit = (TextView) findViewById(R.id.textViewCallSoftLimit);
        int callSoftLimitSecs = profileStore.getCallSoftLimitSecs();
        // Shown as minutes and seconds: 125 becomes "02:05". Zero or negative leaves the layout
        // text, and %02d only pads, so 6000 prints "100:00".
        if(callSoftLimitSecs > 0)
            callSoftLimit.setText(String.format("%02d:%02d", callSoftLimitSecs / 60, callSoftLimitSecs % 60));

        setupGenderSpinner();

        setupBirthDate();

        setupShareButton();

        setupEditButton();

        setupEditDoneButton();

        setupHelpButton();
    }

    private void setupEditDoneButton() {
        FloatingActionButton done = (FloatingActionButton) findViewById(R.id.fabEditDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button is visible only while editing, so this click always ends edit
                // mode.
                toggleEditMode();
            }
        });
    }

    private void setupHelpButton() {
        final ImageButton helpButton = (ImageButton) findViewById(R.id.buttonHelpButton);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the referral explanation and hides the help button itself. Nothing in
                // this class shows the button again.
                TextView textViewInfoReferrals = (TextView) findViewById(R.id.textViewReferralExplanation);
                textViewInfoReferrals.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.GONE);
            }
        });
    }

    private void loadUserName() {
        userNameField = (EditText) findViewById(R.id.editTextUserName);

        if(profileStore.getName() != null) {
            userNameField.setText(profileStore.getName());
        }

        // Stays disabled until toggleEditMode enables it.
        userNameField.setEnabled(false);
    }

    private void setupEditButton() {
        ImageButton edit = (ImageButton) findViewById(R.id.buttonEditProfile);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });
    }

    private void setupShareButton() {
        FloatingActionButton share = (FloatingActionButton) findViewById(R.id.fabShare);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null intent means the share link is not available yet, so only a toast is
                // shown.
                Intent shareIntent = BranchShareHelper.createShareIntent();

                if(shareIntent == null) {
                    Toast.makeText(v.getContext(), getString(R.string.share_link_not_ready), Toast.LENGTH_SHORT).show();
                }
                else {
                    startActivity(Intent.createChooser(shareIntent, "Share via"));

                    // The analytics event is sent only when the chooser was actually started.
                    TrackerManager.sendEvent(ProfileActivity.this, getResources().getString(R.string.sharing), getResources().getString(R.string.share_menu_button), getResources().getString(R.string.shares), 1);
                }
            }
        });
    }

    private void setupBirthDate() {
        birthDateView = (TextView) findViewById(R.id.textViewBirthDate);

        birthDateView.setClickable(true);
        // Clickable but disabled, so a tap opens the picker only while edit mode has enabled this
        // view.
        birthDateView.setEnabled(false);

        birthDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Managed dialog: Activity calls onCreateDialog(0) once and reuses that dialog on
                // later calls.
                showDialog(0);
            }
        });

        // set defaults
        final Calendar c = Calendar.getInstance();
        // Today's date is the picker's starting point when no stored date exists.
        birthYear = c.get(Calendar.YEAR);
        birthMonth = c.get(Calendar.MONTH);
        birthDay = c.get(Calendar.DAY_OF_MONTH);

        // load user birth date
        String profileBirthDate = profileStore.getBirthDate();

        if(profileBirthDate != null && !profileBirthDate.isEmpty()) {
            // parse the date
            String dateSplits[] = profileBirthDate.split("-");

            // A stored "1990-07-15" gives birthYear 1990, birthMonth 6 and birthDay 15. A
            // non-numeric part makes Integer.valueOf throw NumberFormatException.
            if(dateSplits.length == 3) {
                birthDay = Integer.valueOf(dateSplits[2]);
                birthMonth = Integer.valueOf(dateSplits[1]) - 1; // stored month is 1-based
                // If the range check below fails, the view keeps its layout text, but the fields
                // still hold the parsed values.
                birthYear = Integer.valueOf(dateSplits[0]);

                // update birth date text
                if(birthDay > 0 && birthMonth >= 0 && birthYear > 0)
                    updateBirthDateText();
            }
            else {
                // The fields keep today's date here, and the view text is not set.
                Log.e(logTag, "Unknown db format " + profileBirthDate);
            }
        }
        else {
            // set profile birthdate to a hint
            birthDateView.setText(getString(R.string.your_birthdate));
        }
    }

    private void setupGenderSpinner() {
        // load gender
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_gender_spinner) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // getCount() is one less than the real size, so this position is the hidden last
                // entry. Its label is shown as an empty-text hint.
                if(position == getCount()) {
                    // show the last item as a hint
                    ((TextView)v.findViewById(R.id.textViewGender)).setText("");
                    ((TextView)v.findViewById(R.id.textViewGender)).setHint(getItem(getCount()));
                }

                return v;
            }

            @Override
            public int getCount() {
                // With three entries added this returns 2, so the dropdown lists only the first
                // two.
                return super.getCount()-1; // don't display last item. It is displayed as a hint
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Order matters: the entry added last becomes the hint.
        adapter.add(getString(R.string.male));
        adapter.add(getString(R.string.female));
        adapter.add(getString(R.string.your_gender));

        genderSpinner = (Spinner) findViewById(R.id.spinnerGender);
        genderSpinner.setAdapter(adapter);

        String profileGender = profileStore.getGender();

        // Only the exact strings "male" and "female" pick an entry. Null or any other value
        // selects the hint position.
        if("male".equals(profileGender)) {
            genderSpinner.setSelection(adapter.getPosition(getString(R.string.male)));
        }
        else if("female".equals(profileGender)) {
            genderSpinner.setSelection(adapter.getPosition(getString(R.string.female)));
        }
        else {
            // With three entries this is 2, the index of the hint entry.
            genderSpinner.setSelection(adapter.getCount());
        }

        genderSpinner.setEnabled(false);
    }

    private void toggleEditMode() {
        // Flipped before updateEditControls so the buttons reflect the new state.
        editing = !editing;

        updateEditControls();

        if(!editing) {
            // save values
            if(userNameField.getText().length() > 64) {
                Toast.makeText(getBaseContext(), getString(R.string.user_name_too_large), Toast.LENGTH_SHORT).show();
            }
            else {
                profileStore.setName(userNameField.getText().toString(), false);
            }

            // The hint shows while no date was picked: nothing to store.
            if (!birthDateView.getText().toString().equals(getString(R.string.your_birthdate))) {
                // The view holds formatDate's yyyy-MM-dd output, which setupBirthDate can split
                // back into three parts.
                profileStore.setBirthDate(birthDateView.getText().toString(), false);
            }

            // Stores the shown label lowercased in the default locale. When the hint is selected,
            // its text was set to "", so an empty string is stored. Reloading matches only if the
            // lowercased label equals "male" or "female".
            String gender = ((TextView)genderSpinner.getSelectedView()).getText().toString().toLowerCase();
            profileStore.setGender(gender, false);

            // disable editing
            userNameField.setEnabled(false);
            genderSpinner.setEnabled(false);
            birthDateView.setEnabled(false);

            // Called after all three setters, so the upload sees the values just set.
            profileStore.uploadProfile();
        }
        else {
            // enable editing
            userNameField.setEnabled(true);
            genderSpinner.setEnabled(true);
            birthDateView.setEnabled(true);
        }
    }

    /**
     * Looks up each control on every call. Edit, share and the share info show outside edit mode,
     * and done with its info shows inside it.
     */
    private void updateEditControls() {
        ImageButton edit = (ImageButton) findViewById(R.id.buttonEditProfile);
        FloatingActionButton done = (FloatingActionButton) findViewById(R.id.fabEditDone);
        FloatingActionButton share = (FloatingActionButton) findViewById(R.id.fabShare);
        TextView infoShare = (TextView) findViewById(R.id.textViewInfoShare);
        TextView infoDone = (TextView) findViewById(R.id.textViewInfoEditDone);

        if(editing) {
            edit.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
            share.setVisibility(View.GONE);
            infoShare.setVisibility(View.GONE);
            infoDone.setVisibility(View.VISIBLE);
        }
        else {
            edit.setVisibility(View.VISIBLE);
            done.setVisibility(View.GONE);
            share.setVisibility(View.VISIBLE);
            infoShare.setVisibility(View.VISIBLE);
            infoDone.setVisibility(View.GONE);
        }
    }

    /**
     * formatDate(1990, 6, 15, "yyyy-MM-dd") returns "1990-07-15" because Calendar months are
     * 0-based.
     */
    private static String formatDate(int year, int month, int day, String pattern) {
        final Calendar c = Calendar.getInstance();

        // Clears the current time of day first. set() then replaces only year, month and day, so
        // the hours come from a fixed instant rather than now.
        c.setTimeInMillis(0);
        c.set(year, month, day);

        Date date = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        return sdf.format(date);
    }

    private void updateBirthDateText() {
        String text = formatDate(birthYear, birthMonth, birthDay, "yyyy-MM-dd");

        birthDateView.setText(text);
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker also reports a 0-based month, matching birthMonth.
            birthYear = year;
            birthMonth = month;
            birthDay = day;

            updateBirthDateText();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                final DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, birthYear, birthMonth, birthDay);
                // Replaces the positive button with a handler that reads the picker directly.
                dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DatePicker datePicker = dialog.getDatePicker();

                        // Clearing focus commits a value still being typed in the picker before it
                        // is read.
                        datePicker.clearFocus();

                        birthYear = datePicker.getYear();
                        birthMonth = datePicker.getMonth();
                        birthDay = datePicker.getDayOfMonth();

                        updateBirthDateText();
                    }
                });

                // The upper bound of now keeps future birth dates out.
                dialog.getDatePicker().setMaxDate(new Date().getTime());

                return dialog;
        }
        // Only id 0 is handled. Any other id gets no dialog.
        return null;
    }
}
