/*
 * Shows a non-cancelable dialog with a phone number and two buttons, and reports the choice to
 * every registered ResultCallback as "accept" or "back". The number, the failed-attempt flag and
 * the callbacks must be set before the dialog is created, because onCreateDialog reads them only
 * once. Either button clears the callback list afterwards, so each registration receives at most
 * one result.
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

public class CallInfoDialogFragment extends DialogFragment {

    private TextView phoneNumberView;
    private TextView previousFailedView;
    private Button acceptButton;
    private Button goBackButton;
    private String phoneNumber;
    private List<ResultCallback> callbacks = new ArrayList<>();
    private Boolean previousAttemptFailed = false;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Back presses and taps outside do not close the dialog; only the two buttons do.
        this.setCancelable(false);

        View view = inflater.inflate(R.layout.fragment_call_info, null);
        builder.setView(view);

        acceptButton = (Button) view.findViewById(R.id.smsInfoAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CallInfoDialogFragment.this.dismiss();
                for (ResultCallback callback : CallInfoDialogFragment.this.callbacks) {
                    // The first argument is the click listener, not the fragment, because inside
                    // the anonymous class this refers to the listener.
                    callback.onResult(this, "accept");
                }
                // Clearing after notifying keeps a later showing of this fragment from notifying
                // the same callbacks again.
                CallInfoDialogFragment.this.clearCallbacks();
            }
        });

        goBackButton = (Button) view.findViewById(R.id.smsInfoGoBack);
        goBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CallInfoDialogFragment.this.dismiss();
                for (ResultCallback callback : CallInfoDialogFragment.this.callbacks) {
                    callback.onResult(this, "back");
                }
                CallInfoDialogFragment.this.clearCallbacks();
            }
        });
        phoneNumberView = (TextView) view
                .findViewById(R.id.textViewCallInfoPhoneNumber);
        phoneNumberView.setText(this.phoneNumber);

        previousFailedView = (TextView) view
                .findViewById(R.id.previousAttemptFailedTextView);
        // The warning is only ever made visible here; when the flag is false, the visibility from
        // the layout stays.
        if (this.previousAttemptFailed) {
            this.previousFailedView.setVisibility(View.VISIBLE);
        }


        return builder.create();

    }

    public void addCallback(ResultCallback callback) {
        this.callbacks.add(callback);
    }

    private void clearCallbacks() {
        this.callbacks.clear();
    }

    public void setPreviousAttemptFailed(Boolean previousAttemptFailed) {
        this.previousAttemptFailed = previousAttemptFailed;
    }

}
