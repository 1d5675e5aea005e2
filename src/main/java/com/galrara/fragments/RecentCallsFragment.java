package com.galrara.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrara.adapters.RecentsAdapter;
import com.galrara.app.R;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.EmptyRecyclerView;
import com.galrara.utils.PhoneNumberInfo;

import java.util.ArrayList;

/**
 * Shows recent calls from DatabaseHelper in a two-column grid, loaded through loader id 2.
 */
public class RecentCallsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = RecentCallsFragment.class.getName();

    private View rootView = null;

    private EmptyRecyclerView recyclerView = null;

    private DatabaseHelper callLog = null;

    private RecentsAdapter adapter = null;

    private ArrayList<PhoneNumberInfo> recentCalls = null;

    private Activity activity = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /*
         * Initialize RecyclerView
         */
        recyclerView = (EmptyRecyclerView)rootView.findViewById(R.id.recyclerViewRecents);
        recyclerView.setHasFixedSize(true);
        // The second argument is the column count, 2.
        recyclerView.setLayoutManager(new android.support.v7.widget.GridLayoutManager(getActivity(), 2));

        /*
         * Initialize recent calls empty text view
         */
        View emptyView = rootView.findViewById(R.id.textViewEmptyRecents);
        recyclerView.setEmptyView(emptyView);

        /*
         * Initialize database helper
         */
        callLog = DatabaseHelper.getInstance();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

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
    public void onAttach(Activity activity) {
        this.activity = activity;

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * Initialize and query on loader
         */
        getActivity().getSupportLoaderManager().restartLoader(2, null, this);

        // Runs together with the loader start, so the missed-call state is cleared each time onResume
        // runs.
        clearMissedCallNotification();
    }

    /*
     * Creates the loader that reads the recent calls
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The five null arguments are unused, because loadInBackground is overridden to read from
        // callLog instead of a content URI.
        Loader<Cursor> callLogLoader = new CursorLoader(
                activity,
                null,
                null,
                null,
                null,
                null) {

            @Override
            public Cursor loadInBackground() {
                return callLog.getRecentCalls(true);
            }
        };

        return callLogLoader;
    }

    /*
     * Called when the loader has finished its load
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        /*
         * Clear previous results
         */
        if(recentCalls != null) {
            // The old list is also the one the previous adapter holds, so clearing it empties that
            // adapter before it is replaced.
            recentCalls.clear();
        }

        /*
         * Read call logs from the loaded cursor
         */
        recentCalls = DatabaseHelper.getInstance().readCallLogs(data);

        /*
         * Populate recycler view with adapter
         */
        showRecentCalls();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /*
         * Do nothing
         */
    }

    /**
     * Wipes every key in the missed_calls_sharedpreferences file, not a single entry. commit
     * writes before returning.
     */
    private void clearMissedCallNotification() {
        /*
         * Retrieve SharedPreferences object and commit to clear
         */
        SharedPreferences sharedPreferences =
                getActivity().getApplicationContext().getSharedPreferences(
                        "missed_calls_sharedpreferences",
                        Context.MODE_APPEND);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear().commit();

        /*
         * Cancel missed call notification
         */
        NotificationManager notificationManager =
                (NotificationManager)
                        getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Must match the id used when the missed-call notification is posted, or cancel has no
        // effect.
        int notificationId = 1;

        notificationManager.cancel(notificationId);
    }

    /*
     * Method used to populate recent calls list
     */
    private void showRecentCalls() {
        // Sets the empty-list text only when there are no calls. A null list from readCallLogs
        // would throw here.
        if (recentCalls.size() == 0) {
            TextView allTextView = (TextView)rootView.findViewById(R.id.textViewEmptyRecents);
            allTextView.setText(getString(R.string.no_recent_calls));
        }

        /*
         * Create adapter and add adapter to recycler view
         */
        adapter = new RecentsAdapter(getActivity(), recentCalls);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
