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

/**
 * Error dialog that cannot be cancelled. OK dismisses it, then reports "dismiss()" to each
 * listener in the order they were added.
 */
public class ErrorDialogFragment extends DialogFragment {
    private Button okButton = null;
    private TextView errorText = null;

    /**
     * Holds the latest message; onCreateDialog applies it to each view it builds.
     */
    private String errorMessage = null;

    private List<ResultCallback> listeners = new ArrayList<ResultCallback>();

    public ErrorDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        /*
         * Get the layout inflater
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Back and outside taps do not close it, so OK is the only way for the user to leave it.
        setCancelable(false);

        /*
         * Inflate and set the layout for the dialog.
         * Pass null as the parent view because its going in the dialog layout
         */
        View view = inflater.inflate(R.layout.fragment_error, null);
        builder.setView(view);

        errorText = (TextView)view.findViewById(R.id.textViewError);
        if (errorText != null && errorMessage != null) {
            errorText.setText(errorMessage);
        }

        /*
         * Set click listener
         */
        okButton = (Button)view.findViewById(R.id.buttonErrorOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                for (ResultCallback listener : listeners) {
                    // The source passed here is the click listener, not the fragment.
                    listener.onResult(this, "dismiss()");
                }
            }
        });

        /*
         * Create the dialog and return it
         */
        return builder.create();
    }

    /**
     * Works both before and after the dialog is built.
     */
    public void setMessage(String message) {
        if (errorText != null) {
            errorText.setText(message);
        }
        // Kept for a dialog built again after a dismiss.
        errorMessage = message;
    }

    public void addListener(ResultCallback listener) {
        listeners.add(listener);
    }
}
