/*
 * Shows a filterable list of country names with their dialing codes. The constructor turns each
 * "code,region" entry into a display string once and keeps both a full list and a visible list.
 * getCount, getItem and getView read only the visible list. The filter rebuilds the visible list
 * from the full one by case-insensitive substring match, publishes it and refreshes the view.
 */
package com.galrara.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galrara.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter {

	private static final String TAG = CountryAdapter.class.getName();

	private int                  layoutResId       = -1;
	/**
	 * Every formatted country in input order; the filter searches this list and never changes it.
	 */
	private ArrayList<String>    allCountries      = null;
	/**
	 * The list that getCount, getItem and getView read; each filter result replaces it.
	 */
	private ArrayList<String>    visibleCountries = null;

	/**
	 * Creates a new instance of a CountryAdapter
	 */
	public CountryAdapter(Context context, int layoutResId, String[] codes) {
		// The base class receives the raw code array, but the overridden count, item and view
		// methods read the formatted lists instead.
		super(context, layoutResId, codes);

		//collect the information about the resource that will be used to define the Country View Holder
		this.layoutResId = layoutResId;

		loadCountries(codes);

	}

	@Override
	public Object getItem(int position) {
		return getCountry(position);

	}

	/** Retrieves the country at the specified position */
	public String getCountry(int pos) {
		return visibleCountries.get(pos);
	}

	/** Returns the number of items that are in the adapter */
	@Override
	public int getCount() {
		return visibleCountries.size();
	}

	/**
	 *
	 * Scroll a list of countries and provide the specified View Holder */
	@Override
	public View getView(int pos, View cView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (cView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			cView = inflater.inflate(layoutResId, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView)cView.findViewById(R.id.textViewCountryNameAndCode);

			cView.setTag(viewHolder);

		}
		else {
			viewHolder = (ViewHolder)cView.getTag();
		}

		String country = visibleCountries.get(pos);
		viewHolder.nameView.setText(country);

		return cView;
	}

	@Override
	public Filter getFilter() {
		// Builds a new Filter on every call rather than reusing one.
		return new Filter() {

			@Override
			protected void publishResults(CharSequence cs, FilterResults results) {
				visibleCountries = (ArrayList<String>)results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence cs) {

				FilterResults filterResults = new FilterResults();
				ArrayList<String> filteredCountries = new ArrayList<String>();
				CharSequence charSequenceString = cs.toString();

				// An empty constraint restores a fresh copy of the full list.
				if (charSequenceString == null || charSequenceString.length() == 0) {

					ArrayList<String> list = new ArrayList<String>(allCountries);

					filterResults.values = list;
					filterResults.count = list.size();

				}
				else {

					for (int i = 0; i < allCountries.size(); i++) {
						String country = allCountries.get(i);
						// Case-insensitive substring match: "united" matches "United States(+1)".
						if (country.toLowerCase().contains(charSequenceString.toString().toLowerCase())) {
							filteredCountries.add(country);
						}
					}
					filterResults.count = filteredCountries.size();
					filterResults.values = filteredCountries;
					Log.d(TAG, filterResults.values.toString());
				}
				return filterResults;

			}
		};
	}

	private static class ViewHolder {
		TextView nameView;
	}


	// builds the display names from "dialing code,region" entries
	private void loadCountries(String codes[]) {
		String[] countriesArray = new String[codes.length];
		int index = 0;
		for (String code : codes) {

			// Each entry is "dialing code,region code". The region code becomes the country's
			// display name in the default locale, trimmed, and the dialing code is appended, so
			// "44,GB" in an English locale gives "United Kingdom(+44)".
			String[] parts = code.split(",");
			countriesArray[index] = new Locale("", parts[1]).getDisplayCountry().trim()+ "(+" + parts[0] + ")";
			index++;
		}

		allCountries = new ArrayList<String>(Arrays.asList(countriesArray));

		visibleCountries = new ArrayList<String>(allCountries);

	}

}
