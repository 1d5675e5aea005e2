package com.galrara.app;

import android.util.Log;

import com.galrara.utils.HttpRequestTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the digits validation request
 */
public class DigitsValidationTask extends HttpRequestTask {

	private static final String TAG = DigitsValidationTask.class.getName ();
	private DigitsValidationListener listener;

	public DigitsValidationTask (HashMap<String, String> params, DigitsValidationListener listener) {
		super (params);

		this.listener = listener;
	}

	@Override
	protected void onPreExecute () {
		super.onPreExecute ();
	}

	/**
	 * Unlike the other validation tasks, "text" is required even on success. Without it, the
	 * JSONException branch reports "unable_to_communicate".
	 */
	protected void handleResult (Boolean result) {
		if (result) {
			try {
				String stringResult = outputStream.toString ();

				// get the whole object
				JSONObject jobject = new JSONObject (stringResult);
				
				JSONObject res = jobject.getJSONObject ("response");
				
				String status = res.getString ("status"); 
				String text = res.getString ("text");
				String extraData = "";
				
				// A missing or null extraData becomes "". Transport and parse failures pass null.
				if (!jobject.isNull ("extraData")) {
					extraData = jobject.getString ("extraData");
				}
				
				if (status.equals ("success")) {
					Log.i (TAG, "digits validation sent");

					if (listener != null) {
						// user request is successful
						listener.onSuccess ();
					}
				} else {
					Log.e (TAG, "digits validation problem " + stringResult);
					if (listener != null) {
						// user request has failed
						listener.onFailed (text, extraData);
					}
				}
			} catch (JSONException e) {
				Log.e (TAG, "Error parsing JSON data " + e.toString ());

				if (listener != null) {
					// user request has failed
					listener.onFailed ("unable_to_communicate", null);
				}
			}
		} else {
			if (listener != null) {
				// user request has failed
				listener.onFailed ("unable_to_communicate", null);
			}
		}

		// The superclass post-processing runs only after the listener has been called.
		super.onPostExecute (result);
	}

	@Override
	protected void onPostExecute (Object result) {
		handleResult ((Boolean) result);
	}

	/**
	 * the registration validation listener; fills in a couple of methods to handle the success and
	 * failure
	 */
	public interface DigitsValidationListener {
		public void onSuccess ();

		public void onFailed (String errorMessageKey, String errorMessage);
	}

}
