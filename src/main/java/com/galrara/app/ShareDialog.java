/*
 * Share prompt dialog with no window title, a transparent background, no dimming and blur behind
 * it. The share button opens a system chooser for the intent built by BranchShareHelper, stores
 * the share time and sends a tracking event. Any other click sends a close event instead. Both
 * paths dismiss the dialog, and outside touches do not close it.
 */
package com.galrara.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galrara.analytics.TrackerManager;

public class ShareDialog extends Dialog implements View.OnClickListener {

	TextView titleView = null;
	TextView messageView = null;
	View decorView = null;
	Button shareButton;
	Button closeButton;
	Context context;

	public ShareDialog (Context context) {
		super (context);

		this.context = context;

		// Must come before setContentView, since Android accepts window feature requests only
		// before content is set.
		requestWindowFeature (Window.FEATURE_NO_TITLE);

		setContentView (R.layout.view_share);

		decorView = getWindow ().getDecorView ();
		decorView.setBackgroundResource (android.R.color.transparent);

		titleView = ((TextView) this.findViewById (R.id.textViewDialogTitle));
		messageView = ((TextView) this.findViewById (R.id.textViewDialogMessage));

		shareButton = (Button) this.findViewById (R.id.buttonShare);
		shareButton.setOnClickListener (this);

		closeButton = (Button) this.findViewById (R.id.buttonCloseShare);
		closeButton.setOnClickListener (this);

		setCanceledOnTouchOutside (false);

		// Get the params attached to the window.
		WindowManager.LayoutParams wlmp = getWindow ().getAttributes ();

		// Turn off the background dimming.
		wlmp.dimAmount = 0.0f;

		// Set new params for the window.
		getWindow ().setAttributes (wlmp);

		// Now add the new flag.
		getWindow ().addFlags (WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	@Override
	public void onClick (View view) {
		if (view == shareButton) {
			Intent shareIntent = BranchShareHelper.createShareIntent ();

			getContext ().startActivity (Intent.createChooser (shareIntent, "Share via"));

			// Stores the time in epoch milliseconds as soon as the chooser starts, even though the
			// user may still cancel it.
			BranchShareHelper.setLastShared (System.currentTimeMillis ());
			// track the share event

			TrackerManager.sendEvent (context, context.getResources ().getString (R.string.sharing),
					context.getResources ().getString (R.string.share_popup),
					context.getResources ().getString (R.string.shares),
					1);

			dismiss ();
		} else {
			// close it
			TrackerManager.sendEvent (context, context.getResources ().getString (R.string.sharing),
					context.getResources ().getString (R.string.share_popup_close),
					context.getResources ().getString (R.string.shares),
					1);
			dismiss ();
		}
	}

	/**
	 * Because the window title is turned off, titles go to the layout's own title view as well as
	 * to the base dialog.
	 */
	@Override
	public void setTitle (CharSequence title) {
		super.setTitle (title);
		this.titleView.setText (title);
	}

	@Override
	public void setTitle (int titleId) {
		super.setTitle (titleId);
		this.titleView.setText (this.context.getResources ().getString (titleId));
	}

}
