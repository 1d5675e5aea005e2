/*
 * Watches phone-state broadcasts during registration to catch an incoming verification call. A
 * ringing call passes if its number contains the expected prefix and the SHA-1 of its last three
 * digits equals the expected hash. A passing call is shown in the number view, and its last four
 * digits are submitted to the registration activity as the PIN. Any other ringing call is hung up
 * through that activity. Non-ringing states and missing numbers are ignored.
 */
package com.galrara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.galrara.utils.Sha1Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class PinCallReceiver extends BroadcastReceiver {

	/**
	 * TAG for the class
	 */
	public final static String TAG = PinCallReceiver.class.getName ();

	private String prefix;
	private String expectedHash;
	private TextView numberView;
	private RegisterActivity2 registerActivity;

	/**
	 * constructor
	 */
	public PinCallReceiver (String prefix, String expectedHash, TextView numberView, RegisterActivity2 registerActivity) {
		this.prefix = prefix;
		this.expectedHash = expectedHash;
		this.numberView = numberView;
		this.registerActivity = registerActivity;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive (Context context, Intent intent) {
		Log.v (TAG, "onReceive()");

		String stateStr = intent.getExtras ().getString (TelephonyManager.EXTRA_STATE);
		String incoming_number = intent.getExtras ().getString (TelephonyManager.EXTRA_INCOMING_NUMBER);

		// make sure this is an incoming call
		if ((stateStr != null) && (incoming_number != null) &&
				(stateStr.equals (TelephonyManager.EXTRA_STATE_RINGING))) {
			Log.i (TAG, "Received call: " + incoming_number);

			// hang the call if not for us
			if (!incoming_number.contains (prefix)) {
				registerActivity.hangupCall ();
				return;
			} else {
				try {
					// the hash of the last three digits must match
					if (!Sha1Util.sha1 (incoming_number.substring ((incoming_number.length () - 3))).equals (expectedHash)) {
						registerActivity.hangupCall ();
						return;
					}
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
					Log.e (TAG, "Failed to verify the hash: " + e.getMessage ());
				}

				Log.i (TAG, "Received call matches the prefix: "
						+ incoming_number
						+ " prefix:"
						+ prefix);
				numberView.setText (incoming_number);
			}

			// we've got the four digit pin now
			String pin = incoming_number.substring (incoming_number.length () - 4);
			try {
				Log.i (TAG, "Pin code: " + pin);
				registerActivity.submitReverseCliCode (pin);
			} catch (Exception e) {
				// catch anything
				Log.e (TAG, "Registration attempt failed because " + e.getMessage ());
			}
		}
	}

}
