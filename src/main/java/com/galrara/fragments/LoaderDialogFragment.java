package com.galrara.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.galrara.app.R;

/**
 * Progress dialog with no buttons that cannot be cancelled. It stays until code dismisses it.
 */
public class LoaderDialogFragment extends DialogFragment {
    public LoaderDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        /*
         * Get the layout inflater
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Back and outside taps are ignored, so whoever shows it must also dismiss it.
        setCancelable(false);

        /*
         * Inflate and set the layout for the dialog.
         * Pass null as the parent view because its going in the dialog layout
         */
        View view = inflater.inflate(R.layout.fragment_loader, null);
        builder.setView(view);

        /*
         * Create the dialog and return it
         */
        return builder.create();
    }
}
