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

/**
 * Single-button notice that cannot be cancelled. Accept dismisses it, then notifies the listeners.
 */
public class SimMissingDialogFragment extends DialogFragment {
    private Button acceptButton = null;

    private List<ResultCallback> listeners = new ArrayList<ResultCallback>();

    public SimMissingDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        /*
         * Get the layout inflater
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Back and outside taps are ignored, so the accept button is the only way out.
        setCancelable(false);

        /*
         * Inflate and set the layout for the dialog.
         * Pass null as the parent view because its going in the dialog layout
         */
        View view = inflater.inflate(R.layout.fragment_sim_missing, null);
        builder.setView(view);

        /*
         * Set click listener
         */
        acceptButton = (Button)view.findViewById(R.id.simMissingAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                for (ResultCallback listener : listeners) {
                    listener.onResult(this, "dismiss()");
                }
            }
        });

        /*
         * Create the dialog and return it
         */
        return builder.create();
    }

    public void addListener(ResultCallback listener) {
        listeners.add(listener);
    }
}
