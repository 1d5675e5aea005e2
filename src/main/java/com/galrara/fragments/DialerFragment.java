/*
 * Shows a dial pad that edits a phone-number field at its cursor and formats the result as an
 * international number using the host activity's country code. Key presses go through onClick to
 * appendDigit or deleteDigit, which rebuild the text around the selection and restore the cursor;
 * appendDigit then calls formatNumber. setNumber filters a given number down to digits and one
 * leading '+', or stores it in pendingNumber until findViews has the views. The call button hands
 * the current text to the host activity as a CallListener and records an analytics event. The host
 * activity must be both a CallListener and a MainActivity, or the casts throw ClassCastException.
 */
package com.galrara.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galrara.analytics.TrackerManager;
import com.galrara.app.MainActivity;
import com.galrara.app.R;
import com.galrara.utils.PhoneNumber;

public class DialerFragment extends Fragment implements
        View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Filled only through the dial pad: its touch listener hides the soft keyboard, so typing does
     * not go through the system keyboard.
     */
    private EditText numberInput = null;

    private View callButton = null;

    private ImageButton deleteButton = null;

    private Button button0 = null;
    private Button button1 = null;
    private Button button2 = null;
    private Button button3 = null;
    private Button button4 = null;
    private Button button5 = null;
    private Button button6 = null;
    private Button button7 = null;
    private Button button8 = null;
    private Button button9 = null;

    private Button hashButton = null;
    private Button plusButton = null;

    private View rootView = null;

    /**
     * Captured in onAttach and cast to CallListener on the call button and to MainActivity in
     * formatNumber.
     */
    private Activity activity = null;

    /**
     * Raw number from a setNumber call made before numberInput existed; findViews passes it back
     * to setNumber once the field is found.
     */
    private String pendingNumber = null;

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dialer, container, false);

        return rootView;
    }

    /**
     * findViews must run first: setClickListeners dereferences the button fields it fills, and
     * both need the rootView inflated in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        findViews();

        setClickListeners();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the stop report in onStop, so analytics sees this screen as active between
        // onStart and onStop.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(
                getActivity().getApplicationContext()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        com.google.android.gms.analytics.GoogleAnalytics.getInstance(
                getActivity().getApplicationContext()).reportActivityStop(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void findViews() {
        numberInput = (EditText) rootView.findViewById(R.id.editTextPhoneNumber);
        // Handing the event to the view keeps normal cursor placement, while returning true stops
        // any further handling of the touch.
        numberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);

                // keep the soft keyboard hidden, input comes from the dial pad
                Context ctx = v.getContext();
                InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

                if(imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // consumes the event
                return true;
            }
        });
        // numberInput is set by now, so setNumber takes its filtering branch instead of storing
        // the number again.
        if(pendingNumber != null) {
            setNumber(pendingNumber);
        }

        button0 = (Button) rootView.findViewById(R.id.buttonDialer0);
        button1 = (Button) rootView.findViewById(R.id.buttonDialer1);
        button2 = (Button) rootView.findViewById(R.id.buttonDialer2);
        button3 = (Button) rootView.findViewById(R.id.buttonDialer3);
        button4 = (Button) rootView.findViewById(R.id.buttonDialer4);
        button5 = (Button) rootView.findViewById(R.id.buttonDialer5);
        button6 = (Button) rootView.findViewById(R.id.buttonDialer6);
        button7 = (Button) rootView.findViewById(R.id.buttonDialer7);
        button8 = (Button) rootView.findViewById(R.id.buttonDialer8);
        button9 = (Button) rootView.findViewById(R.id.buttonDialer9);

        plusButton = (Button) rootView.findViewById(R.id.buttonDialerPlus);
        hashButton = (Button) rootView.findViewById(R.id.buttonDialerHash);

        callButton = rootView.findViewById(R.id.buttonDialerCall);

        deleteButton = (ImageButton) rootView.findViewById(R.id.buttonDialerDelete);
    }

    private void setClickListeners() {
        button0.setOnClickListener(this);
        button1.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);

        hashButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);

        callButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
    }

    /**
     * Keeps digits and drops every other character except a '+' that comes before any kept
     * character. For example, "+1 (555) 12+3" becomes "+1555123", and "0+44" becomes "044". The
     * result is then passed through formatNumber.
     */
    public void setNumber(String number) {
        if (numberInput != null) {
            // Counts every kept character, digits included, so a '+' survives only as the first
            // kept character.
            int foundPlus = 0;
            String formattedNumber = "";
            for (int i = 0; i < number.length(); i++) {
                switch (number.charAt(i)) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        formattedNumber += number.charAt(i);
                        foundPlus++;
                        break;
                    case '+':
                        if (foundPlus == 0) {
                            formattedNumber += number.charAt(i);
                            foundPlus++;
                        }
                        break;
                    default:
                        break;
                }
            }

            // The cursor position formatNumber reads is whatever setText left, not the caller's
            // cursor.
            numberInput.setText(formattedNumber);
            formatNumber();
        } else {
            // Views are not created yet, so the number is stored unfiltered. findViews later sets
            // it through here, filtered and formatted.
            pendingNumber = number;
        }
    }

    /**
     * A long press on delete empties the field; returning true consumes the long press, so the
     * view does not also fire the click that would delete one character.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean consumed = false;

        switch (v.getId()) {
            case R.id.buttonDialerDelete:
                clearNumber();
                consumed = true;
                break;
        }

        return consumed;
    }

    /**
     * Each key inserts its character at the cursor through appendDigit. '+' and '#' are inserted
     * as typed, without the filtering that setNumber applies.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDialerDelete:
                deleteDigit();
                break;
            case R.id.buttonDialer0:
                appendDigit('0');
                break;
            case R.id.buttonDialer1:
                appendDigit('1');
                break;
            case R.id.buttonDialer2:
                appendDigit('2');
                break;
            case R.id.buttonDialer3:
                appendDigit('3');
                break;
            case R.id.buttonDialer4:
                appendDigit('4');
                break;
            case R.id.buttonDialer5:
                appendDigit('5');
                break;
            case R.id.buttonDialer6:
                appendDigit('6');
                break;
            case R.id.buttonDialer7:
                appendDigit('7');
                break;
            case R.id.buttonDialer8:
                appendDigit('8');
                break;
            case R.id.buttonDialer9:
                appendDigit('9');
                break;
            case R.id.buttonDialerPlus:
                appendDigit('+');
                break;
            case R.id.buttonDialerHash:
                appendDigit('#');
                break;
            // Passes the field text exactly as shown, formatting included, to the host activity,
            // then records one analytics event with value 1.
            case R.id.buttonDialerCall:
                ((CallListener)activity).onCall(numberInput.getText().toString());

                TrackerManager.sendEvent(getContext(),
                        getResources().getString(R.string.dialer_call),
                        getResources().getString(R.string.dial_button),
                        getResources().getString(R.string.calls),
                        1);
                break;
            default:
                break;
        }
    }

    /**
     * Does not call formatNumber; the field is simply left empty.
     */
    private void clearNumber() {
        numberInput.setText("");
    }

    /**
     * Deletes the selection, or the one character before a collapsed cursor, and puts the cursor
     * where the removed text began. With "12345" and the cursor at 3, the result is "1245" with
     * the cursor at 2; with a selection of 1 to 3, it is "145" with the cursor at 1. No
     * reformatting follows.
     */
    private void deleteDigit() {
        CharSequence source = numberInput.getText();
        int selectionStart = numberInput.getSelectionStart();
        int selectionEnd = numberInput.getSelectionEnd();

        // When start equals end there is no selection, only a caret; at position 0 nothing is
        // removed.
        if (selectionStart == selectionEnd) {
            /*
             * Delete the character before the cursor.
             */
            if(selectionStart != 0) {
                CharSequence output = source.subSequence(0, selectionStart - 1).toString() +
                        source.subSequence(selectionStart, source.length()).toString();

                numberInput.setText(output);

                // Checked before setSelection because an index past the text length makes EditText
                // throw IndexOutOfBoundsException.
                if (numberInput.getText().length() >= selectionStart - 1) {
                    numberInput.setSelection(selectionStart - 1);
                }
            }
        } else {
            /*
             * Delete the selected characters.
             */
            CharSequence output = source.subSequence(0, selectionStart).toString() +
                    source.subSequence(selectionEnd, source.length()).toString();

            numberInput.setText(output);

            // selectionEnd - (selectionEnd - selectionStart) equals selectionStart, so the cursor
            // lands where the deleted selection began.
            if(numberInput.getText().length() >= selectionEnd - (selectionEnd - selectionStart)) {
                numberInput.setSelection(selectionEnd - (selectionEnd - selectionStart));
            }
        }
    }

    /**
     * Replaces the selection, or inserts at a collapsed cursor, with one character and moves the
     * cursor just past it. For example, "12|34" plus '5' gives "12534" with the cursor at 3.
     */
    private void appendDigit(char digit) {
        CharSequence source = numberInput.getText();
        int selectionStart = numberInput.getSelectionStart();
        int selectionEnd = numberInput.getSelectionEnd();
        int length = source.length();

        CharSequence output = source.subSequence(0, selectionStart).toString() +
                digit +
                source.subSequence(selectionEnd, length).toString();

        numberInput.setText(output);

        if(numberInput.getText().length() >= selectionStart + 1) {
            numberInput.setSelection(selectionStart + 1);
        }

        // Formats only when the cursor ended at the end of the text, so edits in the middle leave
        // the text unformatted.
        if (numberInput.getText().length() == numberInput.getSelectionEnd()) {
            formatNumber();
        }
    }

    /*
     * Method used to format the number input as an international number
     */
    private void formatNumber() {
        // Shifts the cursor by how much formatting changed the text length. With a 10-character
        // source, the cursor at 10 and a 13-character formatted result, the cursor moves to 13. A
        // null result leaves the text and cursor unchanged.
        String source = numberInput.getText().toString();
        int length = source.length();
        int selectionPosition = numberInput.getSelectionStart();

        String formatted = PhoneNumber.formatInternational(
                source, ((MainActivity)activity).getCountryCode());

        if(formatted != null) {
            length = formatted.length();
            numberInput.setText(formatted);

            // Skips repositioning when the shift would give a negative index, for example when
            // formatting shortens the text by more than the cursor offset.
            if (selectionPosition + length - source.length() >= 0) {
                numberInput.setSelection(
                        selectionPosition + length - source.length());
            }
        }
    }

    /**
     * Implemented by the host activity, which receives the number shown in the field when the call
     * button is pressed.
     */
    public interface CallListener {
        public void onCall(String number);
    }
}
