/*
 * Shows a two-button prompt asking the user to rate the app. Rating opens the store page named by
 * a string resource and records in the supplied preferences that the prompt was shown. Closing
 * just dismisses, and touches outside the dialog do not close it.
 */
package com.galrara.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class RateDialog extends Dialog implements View.OnClickListener {

	private SharedPreferences.Editor editor = null;
	private Context context = null;
	private Button rateButton;
	private Button closeButton;

	public RateDialog (Context context, SharedPreferences.Editor editor) {
		super (context);

		this.editor = editor;

		this.context = context;

		setContentView (R.layout.view_rate);

		rateButton = (Button) findViewById (R.id.buttonRate);
		rateButton.setOnClickListener (this);

		closeButton = (Button) findViewById (R.id.buttonCloseRater);
		closeButton.setOnClickListener (this);

		setCanceledOnTouchOutside (false);
	}

	@Override
	public void onClick (View view) {
		if (view == rateButton) {
			getContext ().startActivity (
					new Intent ("android.intent.action.VIEW", Uri.parse (context.getResources ().getString (R.string.google_play))));

			// set preference that says that we've rated already
			if (editor != null) {
				// commit writes synchronously, so the flag is stored before the dialog goes away.
				// A null editor skips this record entirely.
				editor.putBoolean ("flagRaterWasShown", true);
				editor.commit ();
			}

			dismiss ();
		} else {
			// close it
			dismiss ();
		}
	}

}
