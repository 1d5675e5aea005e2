package com.galrara.profile;

import android.util.Log;

import com.galrara.utils.HttpRequestTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates an async http request to sync with server
 * This task can be used to: 1- get user's data (e.g. name, gender, etc) from the server
 * and save it to a profile preference file and, 2- Send a local data instance to the server.
 *
 * The returns of the request is handled in handleResult().
 *
 * @see HttpRequestTask
 *
 */
public class UserDataSyncTask extends HttpRequestTask {
    private final String tag = UserDataSyncTask.class.getName();
    UserProfile profile;
    SyncCallback callback;

    /**
     * handles results when task completes
     * this overrides super implementation to handle the result (parsed from outputStream)
     * @param result http request result that indicates success or failure of connection
     */
    @Override
    protected void onPostExecute(Object result) {
        // The background result must be a Boolean, or this cast throws.
        this.handleResult((Boolean) result);
    }

    /**
     * Constructor for a profile to only set data on the server
     * @param requestValues  HashMap of key value pairs to pass on to server
     * @param profile UserProfile instance that's calling (and stores user info)
     */
    public UserDataSyncTask(HashMap<String, String> requestValues, UserProfile profile){
        // Even without a callback, a successful response is still written into the profile.
        super(requestValues);
        this.profile = profile;
    }


    /** Constructor for a profile to set data on the profile and server
     * @param requestValues values  HashMap of key value pairs to pass on to server
     * @param profile UserProfile instance that's calling (and stores user info)
     * @param callback  Method to call when sync is done
     */
    public UserDataSyncTask(HashMap<String, String> requestValues, UserProfile profile, SyncCallback callback){
        super(requestValues);
        this.profile = profile;
        this.callback = callback;
    }

    /**
     * handles results from server after connection
     * The "text" key of the returned JSON object is expected to contain the set of datapairs
     * obtained from the server
     * @param success flag for overall success of connection/downloading
     */
    protected void handleResult(Boolean success) {
        // Expects a body of the form {"response":{"status":"success","text":{...}}}. Only a
        // success status writes the fields under text and calls the callback.
        if(success){
            try {
                String resultJSON  = this.outputStream.toString();
                // A missing response or text object throws JSONException. It is caught below, and
                // then neither the profile nor the callback is touched.
                JSONObject response = new JSONObject(resultJSON).getJSONObject("response");

                // get status before parsing rest
                if(response.getString("status").equals("success")){
                    Log.i(this.tag, "UserDataSync success");
                    JSONObject results = response.getJSONObject("text");
                    // store the returned data in the profile
                    if(results!= null){
                        this.applyServerData(results);
                        // call the callable provided by caller (if any)
                        if(this.callback != null)
                            this.callback.onSynced();
                    }

                }else {
                    Log.e(this.tag, "UserDataSync problem "+ resultJSON);
                }
            } catch (JSONException e) {
                Log.e(this.tag, "Error parsing JSON data " + e.toString());
            }
        }else {
            Log.e(this.tag, "UserDataSync problem");
        }
        // Called last for every outcome, after any profile update.
        super.onPostExecute(success);
    }

    // process the json from server and store it
    // references the preferences of a profile
    private void applyServerData(JSONObject results){
        // Only keys that are present and non-null are written, so absent fields keep their stored
        // values. A JSONException on one field stops the rest, and fields already written stay
        // written.
        try {
            if (!results.isNull("name")) {
                profile.setName(results.getString("name"), false);
            }
            if (!results.isNull("birth_date")) {
                profile.setBirthDate(results.getString("birth_date"), false);
            }
            if (!results.isNull("gender")) {
                profile.setGender(results.getString("gender"), false);
            }
            if (!results.isNull("id")) {
                profile.setId(results.getString("id"));
            }
            if (!results.isNull("referral_count")) {
                profile.setReferralCount(results.getInt("referral_count"));
            }
            if (!results.isNull("call_soft_limit_secs")) {
                profile.setCallSoftLimitSecs(results.getInt("call_soft_limit_secs"));
            }
        } catch (JSONException e) {
            Log.e(this.tag, "Error parsing JSON");
            e.printStackTrace();
        }
    }

    /**
     * Invoked from onPostExecute, only after a success response has been applied.
     */
    public interface SyncCallback {
        public void onSynced();
    }
}
