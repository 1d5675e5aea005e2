/*
 * Runs the reverse-CLI validation request and interprets the JSON reply when the task finishes.
 * handleResult reads response.status. On "success" it takes prefix_number and pin_hash from the
 * top level of the reply and passes them to onValidated. Otherwise it passes response.text and the
 * optional top-level extraData to onFailed. A parse error or a failed request reports the key
 * unable_to_communicate with a null message.
 */
package com.galrara.app;

import android.util.Log;

import com.galrara.utils.HttpRequestTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the reverse CLI validation
 */
public class ReverseCliTask extends HttpRequestTask {

	private static final String TAG = ReverseCliTask.class.getName ();
	private ReverseCliListener listener;
	/**
	 * Set only by a successful reply, so this and pinHash stay null until then.
	 */
	private String prefixNumber;
	private String pinHash;

	public ReverseCliTask (HashMap<String, String> params, ReverseCliListener listener) {
		super (params);

		this.listener = listener;
	}

	@Override
	protected void onPreExecute () {
		super.onPreExecute ();
	}

	protected void handleResult (Boolean result) {
		if (result) {
			try {
				String stringResult = outputStream.toString ();

				// get the whole object
				JSONObject jobject = new JSONObject (stringResult);

				JSONObject res = jobject.getJSONObject ("response");

				if (res.getString ("status").equals ("success")) {
					prefixNumber = jobject.getString ("prefix_number");
					pinHash = jobject.getString ("pin_hash");

					Log.i (TAG, "reverse cli validation sent");

					if (listener != null) {
						// user request is successful
						listener.onValidated (prefixNumber, pinHash);
					}
				} else {
					Log.e (TAG, "reverse cli validation problem " + stringResult);

					String text = res.getString ("text");

					// Defaults to an empty string when extraData is absent or JSON null, so
					// onFailed gets no null here, unlike the error paths below.
					String extraData = "";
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

		// Runs after the listener on every path, so the base class's completion handling follows
		// the callback.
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
	public interface ReverseCliListener {
		public void onValidated (String prefix, String pinHash);

		public void onFailed (String errorMessageKey, String errorMessage);
	}

}
