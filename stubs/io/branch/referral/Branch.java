// Stand-in for the Branch SDK (Branch): the Branch service can't be had here, so a session's
// referral parameters are the query parameters of the Uri that the session starts with.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance = null;

    public static synchronized Branch getInstance() {
        if (instance == null)
            instance = new Branch();
        return instance;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                try {
                    params.put(name, data.getQueryParameter(name));
                } catch (JSONException e) {
                    // a query parameter name is never null
                }
            }
        }
        // This callback comes before initSession returns. The Branch SDK calls back later, once
        // its server has answered.
        callback.onInitFinished(params, null);
        return true;
    }
}
