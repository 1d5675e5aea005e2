package com.galrara.app;

import android.util.Log;

import com.galrara.utils.HttpRequestTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send the SMS confirmation
 */
public class SmsValidationTask extends HttpRequestTask {

	private static final String TAG = SmsValidationTask.class.getName ();
	private SmsValidationListener listener;

	public SmsValidationTask (HashMap<String, String> params, SmsValidationListener listener) {
		super (params);

		this.listener = listener;
	}

	@Override
	protected void onPreExecute () {
		super.onPreExecute ();
	}

	/**
	 * Expects {"response":{"status":...,"text":...}} with an optional top-level "extraData".
	 * "text" is read only when status is not "success".
	 */
	protected void handleResult (Boolean result) {
		if (result) {
			try {
				String stringResult = outputStream.toString ();

				// get the whole object
				JSONObject jobject = new JSONObject (stringResult);

				JSONObject res = jobject.getJSONObject ("response");

				if (res.getString ("status").equals ("success")) {
					Log.i (TAG, "sms validation sent");

					if (listener != null) {
						// user request is successful
						listener.onSmsRequested ();
					}
				} else {
					Log.e (TAG, "sms validation problem " + stringResult);

					String text = res.getString ("text");

					String extraData = "";
					// A missing or null extraData is passed as "". Transport and parse failures
					// pass null instead.
					if (!jobject.isNull ("extraData")) {
						extraData = jobject.getString ("extraData");
					}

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
	public interface SmsValidationListener {
		public void onSmsRequested ();

		public void onFailed (String errorMessageKey, String errorMessage);
	}

}
