/*
 * Lazily created singleton that chooses test or production server addresses from ParamsManager,
 * based on the is_test_environment string resource, and builds the ad-mediator URL. Construction
 * starts a thread that fills the static advertisingId, and getAdMediatorUrl throws
 * AdIdUnavailableException until that value exists. The URL carries the advertising id, or a
 * random app-made id kept in preferences when the advertising id is empty. It also adds the
 * country code, the WebView user agent, the date of birth and the gender initial when these are
 * known.
 */
package com.galrara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.galrara.profile.UserProfile;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.Shared;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.UUID;

/**
 * Encapsulates functionality related to the servers.
 */

public class ServerConfig {
    private String TAG = ServerConfig.class.getName();
    private  static ServerConfig instance = null;
    private boolean testEnvironment = false;
    private Context context = null;
    private ParamsManager settings = null;
    private UserProfile userProfile = null;
    private static String advertisingId = null;

    /**
     * Private constructor. Reads the values for the current environment
     * @param context
     */
    private ServerConfig(Context context) {
        super();
        this.context = context;
        this.settings = new ParamsManager(this.context);
        // Read if in test environment
        if (context.getResources().getString(R.string.is_test_environment).equals("true")) {
            testEnvironment = true;
        } else {
            testEnvironment = false;
        }

        // Looks up the advertising id on a separate thread. On every handled path advertisingId
        // ends non-null: the id itself, or empty when tracking is limited or the lookup fails.
        // The thread locks on instance, so it is set before the thread starts.
        instance = this;
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.getAppContext());
                    String googleId = adInfo.getId();
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        synchronized (instance) {
                            advertisingId = googleId;
                            return;
                        }
                    }
                    else {
                        synchronized (instance) {
                            advertisingId = "";
                            return;
                        }
                    }
                } catch (com.google.android.gms.common.GooglePlayServicesRepairableException ex) {
                } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException ex) {
                } catch (IOException ex) {
                }
                // Reached only after one of the three caught exceptions. Any other exception ends
                // the thread with advertisingId still null.
                synchronized (instance) {
                    advertisingId = "";
                }
            }
		});
        thread.start();
    }

    /**
     * Static method to access the singleton of this class
     */

    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig(App.getAppContext());
        }
        return instance;
    }

    /**
     * Returns the url of the WebAPI
     */
    public final String getServerUrl() {
        // Each address getter returns the test variant of its parameter when testEnvironment is
        // set, and the production one otherwise.
        if (testEnvironment) {
            return settings.getParam(R.string.webapi_server_test_url);
        }
        return settings.getParam(R.string.webapi_server_url);
    }

    public final String getProxyUrl() {
        if (testEnvironment) {
            return settings.getParam(R.string.proxy_server_test);
        }
        return settings.getParam(R.string.proxy_server);
    }

    public final String getStunUrl() {
        if (testEnvironment) {
            return settings.getParam(R.string.stun_server_test);
        }
        return settings.getParam(R.string.stun_server);
    }

    public final String getAdMediatorUrl () throws AdIdUnavailableException {
        // Null means the lookup thread has not finished, so callers get the exception and can ask
        // again later.
        if (advertisingId == null) {
            throw new AdIdUnavailableException();
        }

        String url;
        if (testEnvironment) {
            url =  settings.getParam(R.string.ad_tag_test_url);
        }
        else {
            url =  settings.getParam(R.string.ad_tag_url);
        }

        SharedPreferences prefs = context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if(prefs != null){
            // Adds a trailing slash so the query string follows a path; a base ending in "ad"
            // becomes "ad/" before "?uuid=" is appended.
            if (!url.endsWith("/")) {
                url = url + "/";
            }

            String advertisingKey;
            synchronized (instance) {
                // The advertising id, marked with a gaid: prefix, is preferred. An empty value,
                // left by limited tracking or a failed lookup, switches to the app-made key.
                if (!advertisingId.isEmpty()) {
                    advertisingKey = "gaid:" + Uri.encode(advertisingId);
                }
                else {
                    advertisingKey = prefs.getString(Shared.PrefKey.ADVERTISING_ID_PREF.getValue(), "");
                    // A stored key is reused only when it has the app: prefix, which keeps the
                    // random id stable across calls and launches. Anything else is replaced by a
                    // new random UUID key, which is saved.
                    if (!advertisingKey.isEmpty() && advertisingKey.startsWith("app:")) {
                        // we will use this advertisingKey
                    }
                    else {
                        advertisingKey = "app:" + Uri.encode(UUID.randomUUID().toString());
                        // Save in prefs
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(Shared.PrefKey.ADVERTISING_ID_PREF.getValue(), advertisingKey);
                        // apply writes the new key asynchronously, but the in-memory preferences
                        // already return it to the next call.
                        editor.apply();
                    }
                }
            }

            url += "?uuid="+advertisingKey;

            String phoneNumber = prefs.getString(Shared.PrefKey.FULL_NUMBER.getValue(), "");

            if(!phoneNumber.isEmpty()){
                // Only the country code derived from the saved full number goes into the URL, not
                // the number itself.
                String countryCode = PhoneNumber.getCountryCode(phoneNumber);
                if (countryCode != null) {
                    url += "&local_code=" + Uri.encode(countryCode);
                }
            }

            // A new WebView is built on each call just to read its default user agent string.
            String userAgentString = new WebView(context).getSettings().getUserAgentString();
            if(!userAgentString.isEmpty()){
                url += "&user_agent="+ Uri.encode(userAgentString);
            }

            userProfile = new UserProfile(App.getAppContext());
            if(userProfile != null) {
                String dob = userProfile.getValidBirthDate();
                String gender = userProfile.getGender();
                if(dob != null && !dob.isEmpty()) {
                    url += "&dob="+Uri.encode(dob);
                }

                if (gender != null && !gender.isEmpty()) {
                    // Only the first character of the gender is sent, with its case kept; for
                    // example, "female" becomes "f".
                    url += "&gender=" + gender.substring(0, 1);
                }
            }

            Log.i(TAG, "getAdMediatorUrl(): "+url);
        }

        return url;

    }

    /**
     * An inner, non-static class, so each instance belongs to a ServerConfig, which is how
     * getAdMediatorUrl creates it.
     */
    public class AdIdUnavailableException extends Exception {}
}
