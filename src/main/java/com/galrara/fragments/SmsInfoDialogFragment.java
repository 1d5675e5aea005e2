/*
 * Non-cancelable dialog that shows the number given to setPhoneNumber and, when
 * setPreviousAttemptFailed was given true, a failed-attempt notice. onCreateDialog reads both
 * fields, so the setters must be called before the dialog is built. Accept and go-back each
 * dismiss the dialog, send "accept" or "back" to every registered callback, and then clear the
 * list, so each registration is notified at most once.
 */
package com.galrara.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrara.app.R;
import com.galrara.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class SmsInfoDialogFragment extends DialogFragment {
    /**
     * Shown in numberText when the dialog is built; a later setPhoneNumber call does not update a
     * dialog that is already showing.
     */
    private String phoneNumber = null;
    /**
     * Read once in onCreateDialog to decide whether the failed-attempt text is made visible.
     */
    private Boolean previousAttemptFailed = false;

    private Button acceptButton = null;
    private Button goBackButton = null;
    private TextView numberText = null;
    private TextView failedText = null;

    private List<ResultCallback> listeners = new ArrayList<ResultCallback>();

    public SmsInfoDialogFragment() {
        // Required empty public constructor
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        /*
         * Get the layout inflater
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        setCancelable(false);

        /*
         * Inflate and set the layout for the dialog.
         * Pass null as the parent view because its going in the dialog layout
         */
        View view = inflater.inflate(R.layout.fragment_sms_info, null);
        builder.setView(view);

        /*
         * Set click listeners
         */
        acceptButton = (Button)view.findViewById(R.id.smsInfoAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                for (ResultCallback listener : listeners) {
                    listener.onResult(this, "accept");
                }

                // Clearing after the loop, not inside it, keeps the iteration over listeners
                // valid; a later showing needs its callbacks added again.
                clearListeners();
            }
        });

        goBackButton = (Button)view.findViewById(R.id.smsInfoGoBack);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                for (ResultCallback listener : listeners) {
                    listener.onResult(this, "back");
                }

                // Same as accept: callbacks are dropped after one notification.
                clearListeners();
            }
        });

        numberText = (TextView)view.findViewById(R.id.textViewSmsInfoPhoneNumber);
        numberText.setText(phoneNumber);

        failedText = (TextView)view.findViewById(R.id.previousAttemptFailedTextView);
        // The notice is only ever made visible here; when the flag is false, the layout's own
        // visibility is used.
        if (previousAttemptFailed) {
            failedText.setVisibility(View.VISIBLE);
        }

        /*
         * Create the dialog and return it
         */
        return builder.create();
    }

    /**
     * A callback added twice is called twice until the next button press clears the list.
     */
    public void addListener(ResultCallback listener) {
        listeners.add(listener);
    }

    private void clearListeners() {
        listeners.clear();
    }

    public void setPreviousAttemptFailed(Boolean previousAttemptFailed) {
        this.previousAttemptFailed = previousAttemptFailed;
    }
}
