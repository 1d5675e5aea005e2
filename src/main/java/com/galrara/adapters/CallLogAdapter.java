/*
 * Fills list rows from a call-log cursor with an icon for the call direction, a relative date, the
 * call length and a phone-type label. The CursorAdapter base calls newView to inflate a row and
 * cache its child views in a ViewHolder tag. It then calls bindView to fill that cached row from
 * the cursor's current position. The Contact given to the constructor is used only when a row has
 * a phone type, to choose between showing the type's label and the call's own number.
 */
package com.galrara.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrara.app.R;
import com.galrara.utils.Contact;
import com.galrara.utils.PhoneNumber;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class  CallLogAdapter extends CursorAdapter {

	private Context context = null;
	/**
	 * bindView compares this contact's numbers with each call's number, so it must be non-null
	 * whenever a row has a nonzero number type with a label.
	 */
	private Contact contactSource = null;

	/**
	 * Child views are looked up once per inflated row, so rebinding a recycled row skips
	 * findViewById.
	 */
	private static class ViewHolder {
		private ImageView callTypeIcon;
		private TextView dateView = null;
		private TextView durationView = null;
		private TextView phoneTypeView = null;
	}

	public CallLogAdapter(Context context, Cursor c, Contact contact) {
		super(context, c);
		this.context = context;
		contactSource = contact;
	}

	/**
	 * makes a new blank view to hold contact information
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//get reference to this view
		LayoutInflater inflater = LayoutInflater.from(this.context);

		View view = inflater.inflate(R.layout.item_call_log_contact_activity, parent, false);

		//set up the ViewHolder
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.callTypeIcon = (ImageView) view.findViewById(R.id.ivCallTypeRecent);
		viewHolder.dateView = (TextView) view.findViewById(R.id.tvDateRecent);
		viewHolder.durationView =  (TextView) view.findViewById(R.id.tvDurationRecent);
		viewHolder.phoneTypeView = (TextView) view.findViewById(R.id.tvPhoneNumberTypeContactActivity);

		view.setTag(viewHolder);

		return view;
	}

	/**
	 * Fill in the blank view with information pulled from cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Relies on newView having stored the ViewHolder as the tag of every row it created.
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

		// Reads the direction from a "call_type" column; any value other than incoming or outgoing
		// falls to the missed-call icon below.
		int typeOfCall = cursor.getInt(cursor.getColumnIndex("call_type"));

		if (typeOfCall == CallLog.Calls.INCOMING_TYPE) { //incoming call

			viewHolder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone));
			viewHolder.callTypeIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_incoming));

		}
		else if (typeOfCall == CallLog.Calls.OUTGOING_TYPE) { //outgoing call

			viewHolder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone));
			viewHolder.callTypeIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_outgoing));

		}
		else { //missed call

			viewHolder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone_hangup));
			viewHolder.callTypeIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_missed));

		}

		long date = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
		// PrettyTime renders the timestamp relative to now in the system locale, for example "5
		// minutes ago".
		PrettyTime p = new PrettyTime(Resources.getSystem().getConfiguration().locale);

		 String dateString = p.format(new Date(date));

		viewHolder.dateView.setText(dateString);

		long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
		if (duration > 0) {

			long durationInSeconds = duration / 1000; // the stored duration is in milliseconds
			// Minutes and seconds, zero-padded: a stored 125000 gives 125 seconds and the text
			// 02:05.
			viewHolder.durationView.setText(String.format("%02d:%02d", durationInSeconds / 60, durationInSeconds % 60));
			viewHolder.durationView.setTextColor(Color.parseColor("#333333"));

		}
		else {

			// A zero length shows the missed-call text only for missed calls; any other call shows
			// 00:00.
			if (typeOfCall == CallLog.Calls.MISSED_TYPE) {
				viewHolder.durationView.setText(context.getString(R.string.missed_call));
				viewHolder.durationView.setTextColor(Color.parseColor("#B23A48"));

			}
			else {
				viewHolder.durationView.setText("00:00");
				viewHolder.durationView.setTextColor(Color.parseColor("#333333"));

			}
		}
		final int phoneNumberTypeColumnIndex = cursor.getColumnIndex("number_type");
		final int phoneNumberType = cursor.getInt(phoneNumberTypeColumnIndex);
		// A number type of 0 hides the label view entirely.
		if (phoneNumberType != 0) {

			String phoneNumberTitle = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.context.getResources(), phoneNumberType, "");

			String phoneNumber = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));

			if (phoneNumberTitle != null && !phoneNumberTitle.isEmpty() && viewHolder.phoneTypeView != null) {
				boolean set = false;
				viewHolder.phoneTypeView.setVisibility(View.VISIBLE);

				// If any of the contact's numbers has the same label but a different number, the
				// call's number is shown in international form so two numbers of one type can be
				// told apart; otherwise the label itself is shown. Either text ends with a comma.
				for (PhoneNumber pn : contactSource.getPhoneNumbers()) {

					if ((pn.getTypeLabel(this.context).equals(phoneNumberTitle)) && !(pn.getNumber().equals(phoneNumber))) {

						viewHolder.phoneTypeView.setText(PhoneNumber.formatInternational(phoneNumber,"") + ",");

						set = true;
					}

				}
				if (!set) {

					viewHolder.phoneTypeView.setText(phoneNumberTitle + ",");
				}

			}

		}
		else {
			viewHolder.phoneTypeView.setVisibility(View.GONE);
		}

	}
}
