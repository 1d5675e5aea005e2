package com.galrara.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrara.app.R;
import com.galrara.app.ServerConfig;
import com.galrara.utils.Shared;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * UserProfile object to store infos about current user
 * This is a statefull datastructure that can sync with server when modified
 */

public class UserProfile {
    /**
     * Kept to reach resources and the GALRARA preference file that addIdentifier falls back on.
     */
    private Context context;
    private SharedPreferences preferences;

    public  UserProfile(Context context){
        this.context = context;
        // Profile fields live in their own private file named by PrefKey.USER, apart from the
        // GALRARA file.
        this.preferences = context.getSharedPreferences(Shared.PrefKey.USER.getValue(), Context.MODE_PRIVATE);
    }

    // adds identifier to the request depending on what the client has
    private void addIdentifier(HashMap<String, String> requestValues){
        // the order of this conditon is based upon which key is most likely to be accessible:
        //      1. id
        //      2. number and fullnumber
        String id = this.getId();
        if(id!=null){
            requestValues.put("id", id);
        }else { // there may be an id, but it is not known right now
            String number = this.getPhoneNumber();
            if(number!=null){
                requestValues.put("phone_number", number);
            }else {// the number may actually be stored in the main pref, but the profilePref
                   // has not been updated yet. So this case may happen often when the app is fresh
                   // after a recent registration
                SharedPreferences p = this.context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
                if(p!=null){
                    String full_number = p.getString(Shared.PrefKey.FULL_NUMBER.getValue(), null);
                    // When neither an id nor any number is stored, the request goes out with no
                    // identifier at all.
                    if(full_number!=null)
                        requestValues.put("phone_number", full_number);
                }
            }
        }
    }

    /**
     * Fetch profile from server
     * @param callback callable to inform caller that sync is done
     */

    public void fetchProfile(UserDataSyncTask.SyncCallback callback){
        HashMap<String, String> params = new HashMap<>();
        // add action
        params.put("data-action", "get");
        this.addIdentifier(params);
        String serverUrl = ServerConfig.getInstance().getServerUrl()
                +"?action=subscriber-info";
        // The callback runs only after a success response has been written into this profile.
        new UserDataSyncTask(params, this, callback).execute(serverUrl);
    }

    // getters
    public String getName() {return preferences.getString("name", null);}
    public String getPhoneNumber() {return preferences.getString("phone_number", null);}
    public String getGender() {return preferences.getString("gender", null);}
    public String getBirthDate() {return preferences.getString("birth_date", null);}
    public String getId() {return preferences.getString("id", null);}
    /**
     * Returns -1 until a referral count has been stored.
     */
    public int getReferralCount(){ return preferences.getInt("referral_count", -1);}

    /**
     * Returns the stored date only if it parses as yyyy-MM-dd and the age lies strictly between
     * dob_min_limit and dob_max_limit; otherwise it returns null. Age is the year difference only,
     * with month and day ignored. For example, with limits 13 and 100, a 2010 birth year checked
     * in 2024 gives 14 and passes, while 13 or 100 would fail.
     */
    public String getValidBirthDate(){
        String dateString =  this.getBirthDate();
        Date now = new Date();
        Date birth_date = null;
        if (dateString != null && ! dateString.isEmpty()) {
            try {
                // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls
                // over instead of failing.
                birth_date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
            if(birth_date == null
                    || context.getResources().getInteger(R.integer.dob_min_limit) >= now.getYear() - birth_date.getYear()
                    || now.getYear() - birth_date.getYear() >= context.getResources()
                    .getInteger(R.integer.dob_max_limit)) {
                dateString = null;
            }
        } else
            dateString = null;
        return dateString;
    }

    /**
     * Returns -1 until the server has supplied a limit.
     */
    public int getCallSoftLimitSecs(){ return preferences.getInt("call_soft_limit_secs", -1);}

    // setters
    public void setName(String name, boolean uploadImmediately){
        // commit() writes synchronously before the optional upload. Passing false changes only the
        // local copy, which is how applyServerData stores server values without sending them back.
        SharedPreferences.Editor editor = this.preferences.edit();
        if(editor!=null)
            editor.putString("name", name).commit();
        if(uploadImmediately){
            HashMap<String, String> params = new HashMap<>();
            params.put("name", name);
            sendUpdate(params);
        }
    }
    public void setGender(String gender, boolean uploadImmediately) {
        SharedPreferences.Editor editor = this.preferences.edit();
        if (editor != null)
            editor.putString("gender", gender).commit();
        if (uploadImmediately) {
            HashMap<String, String> params = new HashMap<>();
            params.put("gender", gender);
            sendUpdate(params);
        }
    }
    public void setBirthDate(String birthDate, boolean uploadImmediately) {
        SharedPreferences.Editor editor = this.preferences.edit();
        if (editor != null)
            editor.putString("birth_date", birthDate).commit();
        if (uploadImmediately) {
            HashMap<String, String> params = new HashMap<>();
            params.put("birth_date", birthDate);
            sendUpdate(params);
        }
    }
    /**
     * Stored locally only. Once set, addIdentifier sends this id instead of a phone number.
     */
    public void setId( String id) {
        SharedPreferences.Editor editor = this.preferences.edit();
        if (editor != null)
            editor.putString("id", id).commit();
    }
    public void setReferralCount(int referralCount) {
        SharedPreferences.Editor editor = this.preferences.edit();
        if (editor != null)
            editor.putInt("referral_count", referralCount).commit();
    }
    public void setCallSoftLimitSecs(int limitSecs){
        SharedPreferences.Editor editor = this.preferences.edit();
        if (editor != null)
            editor.putInt("call_soft_limit_secs", limitSecs).commit();
    }

    /**
     * Upload profile to server
     */
    public void uploadProfile(){
        // Sends all three editable fields together. Any field never stored goes into the map as a
        // null value, which the request leaves out.
        HashMap<String, String> params = new HashMap<>();
        params.put("name", getName());
        params.put("birth_date", getBirthDate());
        params.put("gender", getGender());
        sendUpdate(params);
    }

    /**
     * Modifies the caller's map by adding data-action=set and the identifier. No callback is
     * passed, so the response still updates the profile but nobody is notified.
     */
    private void sendUpdate(HashMap<String, String> params){
        // set is the default action
        params.put("data-action", "set");
        this.addIdentifier(params);
        String serverUrl = ServerConfig.getInstance().getServerUrl()+"?action=subscriber-info";
        new UserDataSyncTask(params, this).execute(serverUrl);
    }

}
