/*
 * Binds a list of recent numbers to RecyclerView cards. onCreateViewHolder and onBindViewHolder
 * forward to createRecentViewHolder and bindItem. bindItem looks each number up through the
 * DatabaseHelper singleton, fills in the name, type label, initial or formatted number and call
 * icon, and starts an asynchronous photo load for known contacts. The position stored in each
 * RecentViewHolder links these steps: onClick reads the list at that position, and LoadPhotoTask
 * shows a photo only if the holder still has the position the load was started for.
 */
package com.galrara.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrara.analytics.TrackerManager;
import com.galrara.app.ContactActivity;
import com.galrara.app.R;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;
import com.galrara.utils.ContactPhotoLoader;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.PhoneNumberInfo;

import java.util.ArrayList;

/**

 Provides the mechanism for adapting a contact into a view for display

 */
public class RecentsAdapter extends RecyclerView.Adapter {

	private Context context								= null;
	/**
	 * The caller's list itself, not a copy, so changes to it appear after the adapter is notified.
	 */
	private ArrayList<PhoneNumberInfo> recents			= null;
	/**
	 * Number of the row bound most recently; bindItem overwrites it for every row and uses it to
	 * format the fallback text.
	 */
	private String lastNumber							= null;

	public RecentsAdapter(Context context, ArrayList<PhoneNumberInfo> histories) {
		this.context   = context;
		this.recents = histories;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		return createRecentViewHolder(viewGroup, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindItem((RecentViewHolder)viewHolder, position);
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return (recents != null ? recents.size() : 0);
	}


	/**Provides a method to create views,  will be called by onCreateViewHolder */
	public RecentViewHolder createRecentViewHolder(ViewGroup parent, int position) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_fragment, parent, false);

		return new RecentViewHolder(view, context);
	}


	/**
	 * Provides a method to direct the views, will be called by onBindViewHolder
	 *
	 */
	public void bindItem(RecentViewHolder viewHolder, int position) {
		String lookupKey = null;
		// Stored first so that clicks and pending photo loads can check which row this holder now
		// shows.
		viewHolder.position = position;
		PhoneNumberInfo recent = recents.get(position);

		// look up the contact for this number
		String name = null;

		// One database lookup per bind; the result is null when no saved contact has this number,
		// which leaves name null.
		Contact contact = DatabaseHelper.getInstance().getContactByNumber(recent.getNumber());
		if (contact != null) {
			name = contact.getDisplayName();
		}
		lastNumber = recent.getNumber();

		if (!recent.getTypeLabel(context).equals("Custom")) {
			viewHolder.phoneTypeView.setText(recent.getTypeLabel(context));
			viewHolder.phoneTypeView.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.phoneTypeView.setVisibility(View.GONE);
		}

		if (name != null) {

			viewHolder.nameView.setText(name);
		}
		else {

			// Runs after the type-label branch, so a row without a contact name never shows a type
			// label, whatever that branch chose.
			viewHolder.nameView.setText(null);
			viewHolder.phoneTypeView.setVisibility(View.GONE);
		}

		// A name of two or more characters shows its first letter at size 50 when the contact id
		// is 0 or less, and nothing when the id is positive, because those rows get a photo below.
		// A missing or one-character name shows the number in international form at size 13.
		if (name != null && name.length() > 1) {
			if (contact.getId() <= 0) {
				viewHolder.letterView.setText(String.valueOf(name.charAt(0)));
				viewHolder.letterView.setTextSize(50);
			}
			else {
				viewHolder.letterView.setText(null);
			}
		}
		else {

			String numberFormated = PhoneNumber.formatInternational(lastNumber,"");

			viewHolder.letterView.setText(numberFormated);
			viewHolder.letterView.setTextSize(13);

		}

		// The value from getContactId is compared with the call-log type constants; anything other
		// than incoming or outgoing gets the missed-call icon.
		int callerType = recent.getContactId();
		if (callerType == android.provider.CallLog.Calls.INCOMING_TYPE) {
			viewHolder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone));
			viewHolder.callTypeIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_incoming));
		}
		else if (callerType == android.provider.CallLog.Calls.OUTGOING_TYPE) {
			viewHolder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone));
			viewHolder.callTypeIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_outgoing));
		}
		else {
			viewHolder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone_hangup));
			viewHolder.callTypeIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_missed));
		}

		// clear any photo left over from a recycled view
		viewHolder.photoView.setImageBitmap(null);

		int thumbnailId;
		if (contact != null) {
			lookupKey = contact.getLookupKey();
			thumbnailId = contact.getId();

		}
		else {
			// An unknown number gets 0, which skips the photo load and keeps the cleared image.
			thumbnailId = 0;
		}

		// An id of 0 or less never starts a load; such rows show the letter set above instead.
		if (thumbnailId > 0) {
			ContactPhotoLoader.LoadRequest request = new ContactPhotoLoader.LoadRequest(context, true, lookupKey, viewHolder.photoView);
			new LoadPhotoTask(viewHolder, position).execute(request);
		}
	}

	/**
	 * Provides the view to access the parent layout of the object
	 */
	public class RecentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private ImageView callTypeIcon	     = null;
		private TextView nameView		     = null;
		private CardView cardView			 = null;
		private int		 position	         = -1;
		private Context context	             = null;
		private TextView letterView		     = null;
		private TextView phoneTypeView	= null;
		private ImageView photoView;

		/**
		 * Finds the child views once and makes the whole card clickable, with this holder as the
		 * listener.
		 */
		public RecentViewHolder(View view, Context context) {
			super(view);
			this.context = context;

			cardView = (CardView) view.findViewById(R.id.cardViewContactHistory);
			cardView.setPreventCornerOverlap(false); //to remove the padding
			photoView = (ImageView) view.findViewById(R.id.imageViewRecentsProfilePic);

			callTypeIcon = (ImageView) view.findViewById(R.id.imageViewCallType);

			nameView = (TextView) view.findViewById(R.id.textViewRecentName);

			letterView = (TextView) view.findViewById(R.id.textViewLetter);

			phoneTypeView = (TextView) view.findViewById(R.id.textViewPhoneNumberTypeRecentTab);

			view.setOnClickListener(this);
		}

		/** When the user selects a contact, take them to the contact activity view */
		@Override
		public void onClick(View v) {
			// position is the one set by the most recent bindItem for this holder.
			PhoneNumberInfo phoneNumberInfo = recents.get(position);
			String recentNumber = phoneNumberInfo.getNumber();
            if (recentNumber != null) {
                //check whether contact exists for number

                Contact contact = DatabaseHelper.getInstance().getContactByNumber(recentNumber);
                // An unknown number opens the contact screen by number and a known one by its
                // lookup key; a null number does nothing, not even the screen report.
                if (contact == null) {
                    ContactActivity.start(context, null, recentNumber, false);
                }
                else{
                    ContactActivity.start(context, contact.getLookupKey(), null, false);
                }

                TrackerManager.sendScreen(context, context.getResources().getString(R.string.history_fragment));

            }

		}
	}

    /**
     * Keeps the holder and the position the load was started for, because the holder may be
     * rebound to another row before the load finishes.
     */
    private static class LoadPhotoTask extends ContactPhotoLoader {

        private int position;
        private RecentViewHolder holder;

        @Override
        protected void onPostExecute(Object photo) {
            showPhoto((Bitmap) photo);
        }

        public LoadPhotoTask(RecentViewHolder holder, int position) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        protected void showPhoto(Bitmap result) {
            // Drops the result if the holder has since been bound to another position, so a late
            // photo never lands on the wrong row.
            if (position == holder.position) {
                super.showPhoto(result);
            }
        }
    }

}
