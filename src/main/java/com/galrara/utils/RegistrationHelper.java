/*
 * Chooses which registration method to try, using a configured string of step letters and an
 * attempt counter kept in shared preferences. getRegistrationMethod indexes the steps string with
 * the counter and wraps around at its end. advanceRegistrationMethod adds one to the same counter.
 * A caller reads the method, makes an attempt, then advances so the next read gives the next
 * letter.
 */
package com.galrara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galrara.app.R;
import com.galrara.app.ParamsManager;

import java.util.Random;

public class RegistrationHelper
{
    /**
     * Each constant carries a lower-case name, which is used for example in the log line for the
     * random choice.
     */
    public enum RegistrationMethod
    {
        REVERSE_CLI("reverse_cli"),
        SMS("sms"),
        DIGITS("digits"),
        UNKNOWN("unknown");

        private String name;

        RegistrationMethod(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    private static final String TAG = RegistrationHelper.class.getName();

    public static RegistrationMethod getRegistrationMethod(Context context)
    {
        Log.v(TAG, "getRegistrationMethod()");
        // length() is called on the steps string directly, so it is expected to be non-null.
        String order = new ParamsManager(context).getParam(R.string
                .registration_process_steps);
        // An empty steps string falls back to SMS. This also keeps the modulo below from dividing
        // by zero.
        if (order.length() == 0)
        {
            Log.w(TAG, "getRegistrationMethod() order string length is 0");
            return RegistrationMethod.SMS;
        }
        SharedPreferences pref = context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if (pref == null)
        {
            Log.e(TAG, "getRegistrationMethod() pref is null");
            return RegistrationMethod.SMS;
        }
        int attemptCounter = pref.getInt(Shared.PrefKey.REGISTRATION_ATTEMPT_COUNTER
                .getValue(), 0);
        // With steps "SCD" and a counter of 4, idx is 4 % 3 = 1, which gives 'C'.
        int idx = attemptCounter % order.length();
        try
        {
            // The letters are case-sensitive. Any other character falls through to the log line
            // and returns UNKNOWN.
            switch (order.charAt(idx))
            {
                case 'S':
                    Log.d(TAG, "getRegistrationMethod() selected method: sms");
                    return RegistrationMethod.SMS;
                case 'C':
                    Log.d(TAG, "getRegistrationMethod() selected method: reverse cli");
                    return RegistrationMethod.REVERSE_CLI;
                case 'D':
                    Log.d(TAG, "getRegistrationMethod() selected method: digits");
                    return RegistrationMethod.DIGITS;
                case 'R':
                    // 'R' picks reverse CLI or SMS with equal chance on each call, never DIGITS.
                    boolean rval = (new Random()).nextBoolean();
                    RegistrationMethod ret = (rval)?
                            RegistrationMethod.REVERSE_CLI : RegistrationMethod.SMS;
                    Log.d(TAG, "getRegistrationMethod() selected method: random (" + ret.getName() + ")");
                    return ret;
            }
            Log.e(TAG, "getRegistrationMethod() unknown char in steps: " + order.charAt(idx)
            + " dec: " + (int)order.charAt(idx));
        }
        catch (IndexOutOfBoundsException e)
        {
            // A negative counter makes idx negative, so charAt throws
            // StringIndexOutOfBoundsException, a subclass of the caught type. The method then
            // returns UNKNOWN.
            Log.e(TAG, "getRegistrationMethod() IndexOutOfBoundsException exception: " +
                    e.getMessage());
        }
        return RegistrationMethod.UNKNOWN;
    }

    public static void advanceRegistrationMethod(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if (pref == null)
        {
            Log.e(TAG, "advanceRegistrationMethod() pref is null");
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
        {
            Log.e(TAG, "advanceRegistrationMethod() editor is null");
            return;
        }
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate getRegistrationMethod sees the new count. Past Integer.MAX_VALUE the count
        // wraps negative and selection yields UNKNOWN.
        int attemptCounter = pref.getInt(Shared.PrefKey.REGISTRATION_ATTEMPT_COUNTER
                .getValue(), 0);
        editor.putInt(Shared.PrefKey.REGISTRATION_ATTEMPT_COUNTER.getValue(),
                attemptCounter + 1);
        editor.apply();
    }
}
