package com.galrara.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrara.app.R;
import com.galrara.app.PstnPrefixes;
import com.galrara.utils.PhoneNumber;

import java.util.ArrayList;

/**
 * Provides the mechanism for adapting a contact into a view for display
 * Primarily this class prepares a specific implementation of the built in Android ArrayAdapter class
 * Used by the contacts activity to display a contacts details.
 */

public class ContactAdapter extends ArrayAdapter {

	private int		 layoutResId = -1;
	private Context	 context	 = null;
	private ArrayList<PhoneNumber> contacts;

	/**
	 * Override ArrayAdapter's getItem to return a Contact instead of an
	 * Object
	 *
	 * @param position
	 *			the position in the Linked List
	 */
	@Override
	public Object getItem(int position) {
		// Same as getContact: it reads the list passed in, so an out-of-range position throws
		// IndexOutOfBoundsException.
		return getContact(position);

	}

	/**
	 * Creates a new instance of a ContactAdapter
	 *
	 * @param context
	 *			will be implemented by the ContactsActivity and provide
	 *			information about the current application context
	 * @param layoutResId
	 *			will specify the id for the content view of the contact
	 *			adapter
	 * @param contacts
	 *			the list of contacts to be display
	 */
	public ContactAdapter(Context context, int layoutResId, ArrayList<PhoneNumber> contacts) {
		super(context, layoutResId, contacts);
		this.layoutResId = layoutResId;
		this.contacts = contacts;
		this.context = context;

		// This changes the PhoneNumber objects the caller passed in, before any row is drawn.
		applyLabels(this.contacts);

	}

	/**
	 * Override ArrayAdapter's getView to display a ViewHolder
	 *
	 * @param position
	 *			position of the item within the Linked List
	 * @param convertView
	 *			this is the current view created by the LayoutInflator
	 * @param parent
	 *			will hold the parent view which will specify the content
	 *			view of the adapter
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		// Inflate and look up child views only for a new row. A recycled row carries its
		// ViewHolder in its tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(this.layoutResId, parent, false);

			vh = new ViewHolder();
			vh.subscribedIcon = (ImageView) convertView.findViewById(R.id.imageViewIsSubscribed);
			vh.nameView = (TextView) convertView.findViewById(R.id.textViewPhoneNumber);
			vh.typeView = (TextView) convertView.findViewById(R.id.textViewPhoneNumberType);

			convertView.setTag(vh);
		}
		else {
			vh = (ViewHolder) convertView.getTag();
		}

		vh.position = position;
		PhoneNumber phoneNumber = contacts.get(position);
		String numberFormatted = PhoneNumber.formatInternational(phoneNumber.getNumber(),"");

		if (vh.nameView != null) {
			vh.nameView.setText(numberFormatted);
		}
		if (vh.typeView != null) {
			// A type label of "Custom" is shown as nothing: the text is cleared and the view is
			// taken out of the layout.
			if (phoneNumber.getTypeLabel(context).equals("Custom")) {
				vh.typeView.setText("");
				vh.typeView.setVisibility(View.GONE);
			}
			else {
				vh.typeView.setText(phoneNumber.getTypeLabel(context));
				vh.typeView.setVisibility(View.VISIBLE);
			}
		}
		// INVISIBLE rather than GONE, so the row keeps the icon's space either way.
		if (phoneNumber.isPrimary()) {
			vh.subscribedIcon.setVisibility(View.VISIBLE);
		}
		else {
			vh.subscribedIcon.setVisibility(View.INVISIBLE);
		}

		// Both branches set the colours, because a recycled row keeps whatever colour it was last
		// given.
		if (!phoneNumber.isPrimary() && !phoneNumber.isSecondary()) {
			// grey out numbers that are neither primary nor secondary
			vh.nameView.setTextColor(getContext().getResources().getColor(R.color.text_color_unsubscribed_contact));
			vh.typeView.setTextColor(getContext().getResources().getColor(R.color.text_color_unsubscribed_contact));
		}
		else {
			vh.nameView.setTextColor(getContext().getResources().getColor(R.color.text_color_subscribed_contact));
			vh.typeView.setTextColor(getContext().getResources().getColor(R.color.text_color_subscribed_contact));
		}

		return convertView;
	}

	/** Give the secondary labels to the phone numbers */
	public void applyLabels(ArrayList<PhoneNumber> numbers) {

		// Secondary means the number matches a PSTN prefix. An empty list changes nothing.
		for (PhoneNumber pn : numbers) {
			pn.setSecondary(PstnPrefixes.matchesPstnPrefix(pn));
		}
	}

	public PhoneNumber getContact(int position) {

		return contacts.get(position);

	}

	/**
	 * Viewholder type caches each deeper levels of views in order to
	 * improve performance of reverse scrolling
	 */
	private static class ViewHolder {
		ImageView subscribedIcon	= null;
		TextView  nameView			= null;
		TextView  typeView			= null;
		/**
		 * Stays -1 until the row is first bound.
		 */
		int		  position			= -1;
	}
}
