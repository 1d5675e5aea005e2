/*
 * Builds a dialog in code with a SearchView above a ListView of entries from the CountryCodes
 * array. Typing filters the adapter. Tapping an entry splits its text into a name and a "+code",
 * writes them to the two target views, stores the entry's index in RegisterActivity1.countryIndex
 * and closes the dialog. The target views come from the constructor, or from the host activity
 * when the no-argument constructor was used.
 */
package com.galrara.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.galrara.adapters.CountryAdapter;
import com.galrara.app.R;
import com.galrara.app.RegisterActivity1;

/**
 * Country picker that writes the chosen name and code straight into the two TextViews passed to
 * the constructor, or, when the system rebuilt it, into those of the registration screen.
 */
@SuppressLint("ValidFragment")
public class CountryCodeDialogFragment extends DialogFragment implements
		SearchView.OnQueryTextListener {

	private Dialog dialog = null;
	private TextView countryNameView = null;
	private TextView countryCodeView = null;
	private SearchView searchView = null;
	private ListView listView = null;
	private String filterText = "";
	private CountryAdapter adapter = null;
	private static final String TAG = CountryCodeDialogFragment.class.getName();

	public CountryCodeDialogFragment(TextView countryNameView,
			TextView countryCodeView) {
		this.countryNameView = countryNameView;
		this.countryCodeView = countryCodeView;
	}

	/** Used by the system when it rebuilds the picker, e.g. after the device turns. */
	public CountryCodeDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With the no-argument constructor the host activity must contain both view ids, or the
		// click handler's setText calls fail on null.
		if (countryNameView == null) {
			countryNameView = (TextView) getActivity().findViewById(R.id.textViewSelectCountry);
			countryCodeView = (TextView) getActivity().findViewById(R.id.textViewLoginCountryPrefix);
		}

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

		searchView = new SearchView(getActivity());
		setupSearch();
		layout.addView(searchView);
		listView = new ListView(getActivity());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String itemName = adapter.getCountry(position);
				// Splits the shown text at "(+": for "Name (+12)", countryName is "Name " with its
				// trailing space, and countryCode is "+12", the text up to the next ')'. Each
				// entry must contain "(+".
				String[] countryDetail = itemName.split("\\(\\+");
				String countryName = countryDetail[0];
				String countryCode = "+" + countryDetail[1].split("\\)")[0];
				Log.d(TAG, "alert dialog selected " + itemName);
				CountryCodeDialogFragment.this.countryNameView
						.setText(countryName);
				CountryCodeDialogFragment.this.countryCodeView
						.setText(countryCode);
				// The index is looked up by code, so -1 is stored when no array entry starts with
				// that code.
				RegisterActivity1.countryIndex = findCountryIndex(countryCode);
				dialog.cancel();
			}
		});
		adapter = new CountryAdapter(getActivity(), R.layout.item_country_list,
				this.getResources().getStringArray(R.array.CountryCodes));
		setupList(adapter);
		layout.addView(listView);
        // Kept in a field so the click handler can close it.
        dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
        return dialog;
	}

	private void setupList(CountryAdapter adapter) {
		listView.setTextFilterEnabled(true);
		listView.setAdapter(adapter);
		// With no divider and zero divider height, the entries sit flush against each other.
		listView.setDivider(null);
		listView.setDividerHeight(0);
	}

	// SearchView : SearchView setup methods which will setup the
	// the search button onclick,
	// textchangelistener, submitbuttonlistener
	private void setupSearch() {

		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		searchView.setQueryHint("Search country");

	}


	/**
	 * Takes the text after '+' (for example "12" from "+12") and compares it with the text before
	 * the first comma of each CountryCodes entry. It returns the first matching index, or -1.
	 */
	private int findCountryIndex(String selected) {
        String[] countryDetails = selected.split("\\+");
		String[] codes = this.getResources().getStringArray(R.array.CountryCodes);
		for (int i=0; i<codes.length; i++) {
			if (codes[i].split(",")[0].equals(countryDetails[1])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty or null text becomes "" and clears the list filter; the adapter is filtered again
		// only when the text really changes.
		if (TextUtils.isEmpty(newText)) {
			listView.clearTextFilter();
		}
		if (TextUtils.isEmpty(newText)) {
			newText = "";
		}
		if (!this.filterText.equals(newText)) {
			this.filterText = newText;
			adapter.getFilter().filter(this.filterText);
		}
		return true;
	}
}
