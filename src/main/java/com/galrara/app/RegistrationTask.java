/*
 * Finishes a registration HTTP request and reports the outcome to a RegistrationListener. When the
 * request succeeded, it parses the response body as JSON. A response.status of success marks the
 * SIM card valid through MainActivity and then calls onRegistrationSucceeded. Any other status
 * turns response.text into a message for onFailed. A failed request, JSON that cannot be parsed,
 * or a failed SIM marking all end in onFailed, and the superclass's onPostExecute runs last in
 * every case.
 */
package com.galrara.app;

import android.content.Context;
import android.util.Log;

import com.galrara.utils.HttpRequestTask;
import com.galrara.utils.Shared;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationTask extends HttpRequestTask {

    public interface RegistrationListener {
        public void onRegistrationSucceeded();

        public void onFailed(String message, String detail);
    }

    private final String tag = RegistrationTask.class.getName();

    private RegistrationListener listener = null;
    private Context context = null;

    public RegistrationTask(
            HashMap<String, String> arguments,
            RegistrationListener listener,
            Context context) {
        super(arguments);

        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleRegistrationResult((Boolean) result);
    }

    protected void handleRegistrationResult(Boolean resultOk) {
        // This generic message is used on every failure path except a server-reported error, where
        // Shared.getErrorMessage replaces it.
        String errorMsg = context.getResources().getString(R.string.error_server_communication);
        if(resultOk == true) {
            try {
                // Reads the response text from the inherited outputStream.
                String response = outputStream.toString();

                Log.i(tag, "onPostExecute()");
                // parse json response

                JSONObject jObj = new JSONObject(response);
                // A missing response object, or a missing status or text key, throws JSONException
                // and ends in the generic error.
                JSONObject jsonResp = jObj.getJSONObject("response");

                if (jsonResp.getString("status").equals("success")) {
                    if(!MainActivity.markSimCardAsValid()) {
                        Log.e(tag, "MainActivity.markSimCardAsValid() failed, this should never happen");

                        listener.onFailed(context.getString(R.string.error_sim_card_validation), null);
                    }
                    else {
                        Log.i(tag, "registration was successful");

                        listener.onRegistrationSucceeded();
                    }
                } else {
                    Log.e(tag, "registration was unsuccessful : " + response);

                    errorMsg = Shared.getErrorMessage(context.getApplicationContext(), jsonResp.getString("text"), null);
                    listener.onFailed(errorMsg, null);
                }
            } catch (JSONException e) {
                Log.e(tag, "Error parsing JSON data " + e.toString());

                // return general error
                listener.onFailed(errorMsg, null);
            }
        }
        else {
            // return error message
            listener.onFailed(errorMsg, null);
        }

        // Runs after the listener in every branch, passing the same result on to the superclass.
        super.onPostExecute(resultOk);
    }
}
