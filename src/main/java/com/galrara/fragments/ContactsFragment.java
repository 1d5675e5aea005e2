/*
 * Lists the stored contacts with a search filter and pull-to-refresh. On the first load a
 * CursorLoader reads DatabaseHelper.getAllContacts in the background. The rows are then merged
 * into Contact objects, each number is flagged by PSTN prefix match, and the list is sorted and
 * shown. The static contacts list keeps that result, so views created later show it without
 * loading again. A refresh starts ContactsSyncTask, and a message with what 6 sent to
 * activeHandler restarts the loader and stops the spinner.
 */
package com.galrara.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.galrara.adapters.ContactListAdapter;
import com.galrara.analytics.TrackerManager;
import com.galrara.app.App;
import com.galrara.app.ContactActivity;
import com.galrara.app.MainActivity;
import com.galrara.app.PstnPrefixes;
import com.galrara.app.R;
import com.galrara.database.DatabaseHelper;
import com.galrara.sync.ContactsSyncTask;
import com.galrara.sync.SyncState;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsFragment extends Fragment implements Handler.Callback,
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener,
		SearchView.OnQueryTextListener {

	private MainActivity mainActivity;
	private ListView listView = null;
	/**
	 * Static, so it outlives the fragment; onActivityCreated shows it directly instead of loading
	 * again when it is non-null.
	 */
	private static List<Contact> contacts = null;
	private ContactListAdapter adapter = null;
	private View rootView = null;
	private SearchView searchView = null;
	/**
	 * Last search text applied, where "" means no filter; it is applied again to each new adapter.
	 */
	private String filterText = "";
	// Handler to receive any message from async DB tasks, right now
	// it will be having message from ContactSyncTask to load contacts
	// from DB after sync.
	private DatabaseHelper dbHelper = null;
	/**
	 * Points at this fragment's handler while active and is set to null in onDestroyView(), so sync results
	 * reach only a live fragment.
	 */
	public static Handler activeHandler = null;
	/**
	 * Handler that uses this fragment as its Callback, so messages sent to it arrive in
	 * handleMessage.
	 */
	private final Handler messageHandler = new Handler(this);
	private SwipeRefreshLayout mSwipeRefreshLayout = null;

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the host is not a MainActivity; the reference serves as the
		// loader's context.
		this.mainActivity = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_contacts, container,
				false);
		return this.rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		listView = (ListView) rootView.findViewById(R.id.lv_name);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact c = adapter.getContact(position);
				ContactActivity.start(getActivity(), c.getLookupKey(), null, true);
				// send data to analytics
				TrackerManager.sendScreen(getContext(), getResources().getString(R.string.contact_fragment));
			}

		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		listView.setTextFilterEnabled(true);

		FrameLayout fl = (FrameLayout) rootView
				.findViewById(R.id.contactsSyncInfoLayout);
		// ListView shows this layout while the adapter is unset or empty, and updateList writes
		// the sync status into it.
		listView.setEmptyView(fl);

		searchView = (SearchView) rootView.findViewById(R.id.searchViewContacts);
		setupSearchView();
		dbHelper = DatabaseHelper.getInstance();
		activeHandler = messageHandler;

		// Load the contacts from the database the first time,
		// otherwise show the already loaded list
		if (contacts == null)
			getActivity().getSupportLoaderManager().initLoader(0, null, this);
		else
			updateList();
		super.onActivityCreated(savedInstanceState);
	}

	// SearchView : SearchView setup methods which will setup
	// the search button onclick,
	// textchangelistener, submitbuttonlistener
	private void setupSearchView() {

		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		searchView.setQueryHint(getString(R.string.Search_contacts_hint));

	}

	// LifecyleListeners
	@Override
	public void onStart() {
		super.onStart();
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(getActivity()
				.getApplicationContext()).reportActivityStart(getActivity());

	}

	@Override
	public void onStop() {
		super.onStop();
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(getActivity()
				.getApplicationContext()).reportActivityStop(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activeHandler = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		// The loader has no URI; loadInBackground is overridden to query the database on the
		// loader's background thread, and fresh data arrives only through restartLoader in
		// handleMessage.
		Loader<Cursor> loader = new CursorLoader(mainActivity, null,
				null, null, null, null) {

			@Override
			public Cursor loadInBackground() {
				return ContactsFragment.this.dbHelper.getAllContacts();
			}

		};

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) {
		if (contacts != null)
			contacts.clear();
		// readContacts reads the loader's cursor to the end and closes it.
		contacts = DatabaseHelper.readContacts(data);
		updateContactNames();
		updateList();
	}

	/**
	 * Sets each number's secondary flag from whether it matches a PSTN prefix, for the whole list
	 * after every load.
	 */
	public void updateContactNames() {
		for (Contact c : contacts) {
			for (PhoneNumber phone : c.getPhoneNumbers()) {
				phone.setSecondary(PstnPrefixes.matchesPstnPrefix(phone));
			}
		}
	}

	void updateList() {
		// An empty list means either that sync has not finished, in which case the progress bar
		// keeps spinning, or that there are no contacts, in which case the bar is hidden and a
		// message says so.
		if (contacts.size() == 0) {
			TextView textView = (TextView) rootView
					.findViewById(R.id.contactsSyncMessageTextView);
			ProgressBar pb = (ProgressBar) rootView
					.findViewById(R.id.contactsSyncProgressBar);
			if (!SyncState.getInstance().isSynced()) {
				textView.setText(getString(R.string.synchronizing_contacts));
				return;
			}
			textView.setText(getString(R.string.no_contacts));
			pb.setVisibility(View.GONE);
		} else {
			// Contacts with a primary number come first. Within each group names sort by
			// String.compareTo, which is case-sensitive, so "Zoe" sorts before "adam".
			Collections.sort(contacts, new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareContacts((Contact)lhs, (Contact)rhs);
                }

                public int compareContacts(Contact lhs, Contact rhs) {
                    if (lhs.hasPrimaryNumber() != rhs.hasPrimaryNumber()) {
                        return lhs.hasPrimaryNumber() ? -1 : 1;
                    }
                    return lhs.getDisplayName().compareTo(rhs.getDisplayName());
                }

            });
			// A new adapter is created on every update, and the current filter text is
			// reapplied to it.
			adapter = new ContactListAdapter(App.getAppContext(),
					R.layout.item_contacts_fragment, contacts);
			listView.setAdapter(adapter);
			// Without this, the new adapter would show the full list while the search box still
			// holds text.
			if (!filterText.isEmpty()) {
				adapter.getFilter().filter(filterText);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// An empty or null query clears the list's text filter and becomes "", so it compares
		// equal to the starting filterText.
		if (TextUtils.isEmpty(newText)) {
			listView.clearTextFilter();
		}
		if (TextUtils.isEmpty(newText)) {
			newText = "";
		}
		// Filters only when the text really changed. The adapter is null until the first non-empty
		// load, and updateList applies the stored text at that point.
		if (!filterText.equals(newText)) {
			filterText = newText;

			if (adapter != null) {
				adapter.getFilter().filter(filterText);
			}
		}
		return true;

	}

	@Override
	public boolean handleMessage(Message msg) {

		// Returning false for other messages passes them on to the Handler's own handleMessage.
		if (msg == null || msg.what != 6)
			return false;

		// The loader is restarted only when getActivity() and its fragment manager are non-null; the refresh spinner
		// stops either way.
		if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
			getActivity().getSupportLoaderManager().restartLoader(0, null, this);
		}

		mSwipeRefreshLayout.setRefreshing(false);
		return true;
	}

	@Override
	public void onRefresh() {

		// The sync runs asynchronously; the spinner keeps turning until handleMessage receives
		// message 6.
		new ContactsSyncTask().execute();
		Log.d("ContactsFragment", "GetContactsFromDbTask().execute() <--- onRefresh()");

	}
}
