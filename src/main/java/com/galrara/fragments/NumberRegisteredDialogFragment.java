/*
 * Non-cancelable dialog with accept and cancel buttons. Each button dismisses the dialog and then
 * tells every ResultCallback added through addListener which one was pressed, passing "accept" or
 * "cancel". Listeners stay registered after a click.
 */
package com.galrara.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.galrara.app.R;
import com.galrara.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class NumberRegisteredDialogFragment extends DialogFragment {
    private Button acceptButton = null;
    private Button cancelButton = null;

    /**
     * Filled through addListener; a callback added more than once is called once per addition.
     */
    private List<ResultCallback> listeners = new ArrayList<ResultCallback>();

    public NumberRegisteredDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        /*
         * Get the layout inflater
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Back presses and outside touches do not close the dialog, so only the two buttons end
        // it.
        setCancelable(false);

        /*
         * Inflate and set the layout for the dialog.
         * Pass null as the parent view because its going in the dialog layout
         */
        View view = inflater.inflate(R.layout.fragment_number_registered, null);
        builder.setView(view);

        /*
         * Set click listeners
         */
        acceptButton = (Button)view.findViewById(R.id.buttonNumberRegisteredAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                for (ResultCallback listener : listeners) {
                    // Here `this` is the anonymous click listener, not the fragment, so callbacks
                    // receive that object as their first argument.
                    listener.onResult(this, "accept");
                }
            }
        });

        cancelButton = (Button)view.findViewById(R.id.buttonNumberRegisteredCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                for (ResultCallback listener : listeners) {
                    listener.onResult(this, "cancel");
                }
            }
        });

        /*
         * Create the dialog and return it
         */
        return builder.create();
    }

    /**
     * There is no duplicate check, and the list is never cleared in this class.
     */
    public void addListener(ResultCallback listener) {
        listeners.add(listener);
    }
}
