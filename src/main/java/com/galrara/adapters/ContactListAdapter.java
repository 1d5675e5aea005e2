package com.galrara.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrara.app.R;
import com.galrara.utils.Contact;
import com.galrara.utils.ContactPhotoLoader;
import com.galrara.utils.ContactPhotos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides the mechanism for adapting a contact into a view for display
 * Primarily this class prepares a specific implementation of the built in Android ArrayAdapter class
 */

public class ContactListAdapter extends ArrayAdapter {
private static final String TAG = ContactListAdapter.class.getName();

	int   layoutResId;

	/**
	 * contacts is what is shown and may be a filtered subset. allContacts is the full list the
	 * filter searches. Both are copies of the caller's list.
	 */
	List<Contact>	contacts	 = null;
	List<Contact>	allContacts  = null;

	private Filter filter = null;

	// separator mode per position
	private int[] separatorModes;

	/**
	 * Creates a new instance of a ContactListAdapter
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
	public ContactListAdapter(Context context, int layoutResId, List contacts) {
		// The list handed to super is not the one displayed. getCount, getItem and getView read
		// contacts instead.
		super(context, layoutResId, contacts);
		this.layoutResId = layoutResId;
		this.contacts   = new ArrayList<Contact>(contacts);
		this.allContacts = new ArrayList<Contact>(contacts);

		// This must follow the copies above, because getCount reads contacts and would give 0
		// while it is null. Every mode starts at 0.
		separatorModes = new int[getCount()];
	}

	/**
	 * Override ArrayAdapter's add to add the contact to the displayed list
	 *
	 */
	@Override
	public void add(Object arg) {
		// Goes to the displayed list only, not to allContacts, which the filter searches.
		addContact((Contact) arg);
	}

	/**
	 * Override ArrayAdapter's getItem to return a Contact instead of an
	 * Object
	 *
	 * @param position
	 *			the position in the Linked List
	 */
	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	/** Adds a new entry to the displayed contacts */
	public void addContact(Contact contact) {
		this.contacts.add(contact);
		separatorModes = Arrays.copyOf(separatorModes, getCount());
	}

	/**
	 * Returns the number of items that are in the adapter
	 */
	@Override
	public int getCount() {

		// Gives 0 rows while contacts is null.
		return (this.contacts == null ? 0 : this.contacts.size());
	}

	/** Gets the contact at the given position */
	public Contact getContact(int position) {
		return this.contacts.get(position);
	}

	/**
	 * Override ArrayAdapter's getView to display a contact row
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

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(this.layoutResId, parent, false);
			vh = new ViewHolder();
			vh.starView =  (ImageView) convertView.findViewById(R.id.star);
			vh.nameView = (TextView) convertView.findViewById(R.id.tv_data);
			vh.photoView = (ImageView) convertView.findViewById(R.id.iv_profilepic);
			vh.separatorView = convertView.findViewById(R.id.separationLine);
			convertView.setTag(vh);
		}
		else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.position = position;
		Contact contact = contacts.get(position);
		String lookupKey = contact.getLookupKey();

		// load the contact photo, reusing the cached one if present
		if(contact.getId() == 1){
			if (contact.getPhoto() == null) {
				ContactPhotoLoader.LoadRequest request = new ContactPhotoLoader.LoadRequest(getContext(), false, lookupKey, vh.photoView);
				// The task keeps the holder and position, so a finished load is not drawn if this
				// row has since been bound to another position.
				new PhotoLoadTask(vh, position, contact).execute(request);
			}
			else {
				// The stored photo is the circular bitmap saved by an earlier load.
				vh.photoView.setImageBitmap(contact.getPhoto());
			}
		}
		else{
			vh.photoView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_default_contact_image_thumb));
		}

		String name = contact.getDisplayName();
		vh.nameView.setText(name);
		if (contact.hasPrimaryNumber()) {
			vh.starView.setVisibility(View.VISIBLE);
		}
		else {
			vh.starView.setVisibility(View.INVISIBLE);
		}
		// Unsubscribed colour only when the contact has neither a primary nor a secondary number.
		if (!contact.hasPrimaryNumber() && !contact.hasSecondaryNumber()) {
			vh.nameView.setTextColor(getContext().getResources().getColor(R.color.text_color_unsubscribed_contact));
		}
		else {
			vh.nameView.setTextColor(getContext().getResources().getColor(R.color.text_color_subscribed_contact));
		}

		// work out whether we need a separator between this entry and
		// the one before
		boolean useSeparator = false;
		// mode 1 forces a separator, mode 2 hides it, otherwise it depends on the contacts
		switch (separatorModes[position]) {
			case 1:
				useSeparator = true;
				break;
			case 2:
				useSeparator = false;
				break;
			// For mode 0, a separator goes above a row without a primary number that follows one
			// with it. Rows 0 and 1 with primary numbers and row 2 without get a separator only at
			// 2.
			default:
				if (position == 0) {
					// do nothing
				}
				else if (!contact.hasPrimaryNumber() && contacts.get(position - 1).hasPrimaryNumber()) {
					useSeparator = true;
				}
				break;
		}

		// INVISIBLE keeps the separator's layout space, whether it is shown or not.
		if (useSeparator) {
			vh.separatorView.setVisibility(View.VISIBLE);
		}
		else {
			vh.separatorView.setVisibility(View.INVISIBLE);
		}

		return convertView;

	}

	//filtering the search results
	@Override
	public Filter getFilter() {
		if (filter != null) {
			return filter;
		}
		else {
			Filter newFilter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// publishResults runs on the UI thread, so contacts is only swapped there. The
					// new list is always a fresh ArrayList, never allContacts itself.
					contacts = (ArrayList<Contact>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on a worker thread. It reads allContacts but never changes it.
					FilterResults filterResults = new FilterResults();
					ArrayList<Contact> filteredContacts = new ArrayList<Contact>();
					CharSequence charSequenceString = constraint.toString();
					// An empty query restores a copy of the full list.
					if (charSequenceString == null || charSequenceString.length() == 0) {

						ArrayList<Contact> list = new ArrayList<Contact>(allContacts);
						filterResults.values = list;
						filterResults.count = list.size();
					}
					else {

						// search the display names of all contacts
						for (int i = 0; i < allContacts.size(); i++) {
							Contact contact = allContacts.get(i);
							String data = contact.getDisplayName();
							// Case-insensitive substring match on display names, kept in
							// allContacts order. Display names must not be null.
							if (data.toLowerCase().contains(charSequenceString.toString().toLowerCase())) {
								filteredContacts.add(contact);
							}
						}
						filterResults.count = filteredContacts.size();
						filterResults.values = filteredContacts;
						Log.d(TAG, filterResults.values.toString());
					}
					return filterResults;
				}
			};
			filter = newFilter;
			return newFilter;
		}
	}

	/**
	 * Viewholder type caches each deeper levels of views in order to
	 * improve performance of reverse scrolling
	 */
	private static class ViewHolder {
		ImageView starView;
		TextView nameView;
		ImageView photoView;
        View separatorView;
		int position = -1;

	}

	private static class PhotoLoadTask extends ContactPhotoLoader {

		private int position;
		private ViewHolder holder;
		private Contact contact;

		@Override
		protected void onPostExecute(Object photo) {
			showPhoto((Bitmap) photo);
		}

		public PhotoLoadTask(ViewHolder holder, int position, Contact contact) {
			this.position = position;
			this.holder = holder;
			this.contact = contact;
		}

		@Override
		protected void showPhoto(Bitmap result) {
			// A null result leaves both the view and the cached photo as they were.
			if (result != null) {
				Bitmap circularBitmap = ContactPhotos.makeCircular(result);
				// The photo is drawn only if the holder still shows the position this task started
				// for. It is cached on the contact either way, so the next bind reuses it.
				if (position == holder.position) {
					super.showPhoto(circularBitmap);
				}
				contact.setPhoto(circularBitmap);
			}
		}
	}
}
