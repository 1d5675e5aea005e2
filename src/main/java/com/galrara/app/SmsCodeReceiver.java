/*
 * Reads incoming SMS messages from the broadcast's pdus array and accepts a message only when its
 * sender or body contains "galrara", ignoring case. It pulls the code from the body, shows it in
 * the given TextView and passes it to RegisterActivity2.submitSmsCode. A non-matching message ends
 * processing of the whole broadcast, and any exception is logged and dropped.
 */
package com.galrara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.TextView;

public class SmsCodeReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = SmsCodeReceiver.class.getName();
    private TextView statusView;
    private RegisterActivity2 activity;

    public SmsCodeReceiver(TextView textStatusView, RegisterActivity2 parentActivity) {
        super();
        statusView = textStatusView;
        activity = parentActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.v(LOG_TAG, "onReceive()");

        try {
            if (bundle != null) {
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                for (Object aPdusObj : pdusObj) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                    String senderNum = currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();

                    Log.i(LOG_TAG, "Received SMS: " + message + ", Sender: " + senderNum);

                    // Both sides are lowercased, so "GALRARA" or "Galrara" in the sender name or
                    // body also match.
                    if (senderNum.toLowerCase().contains("Galrara".toLowerCase()) || // sender name matches
                            message.toLowerCase().contains("galrara")) { // or the sms contains the keyword
                        String code = extractCode(message);
                        Log.i(LOG_TAG, "Code received: " + code);

                        statusView.setText(code);

                        activity.submitSmsCode(code);
                    } else {
                        Log.d(LOG_TAG, "Sender is not Galrara (" + senderNum + ") nor the sms contains galrara");
                        // return rather than continue, so any remaining PDUs in the same broadcast
                        // are skipped.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Takes six characters starting two after the first colon, which assumes a single space after
     * it. For example, "code: 123456 ok" has its colon at 4 and yields substring(6, 12) =
     * "123456". Text without a colon gives null. Text too short after the colon throws, and
     * onReceive catches and logs that.
     */
    private String extractCode(String text) {
        String result = null;
        int pos1 = text.indexOf(":");
        if (pos1 != -1) {
            result = text.substring(pos1 + 2, pos1 + 8);
        }
        return result;
    }
}
