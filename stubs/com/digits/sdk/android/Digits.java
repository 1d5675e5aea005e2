// Stand-in for the Digits sign-in SDK (Digits): no SMS sign-in service can be had here, so it
// signs in the phone number that it is given, with a session made for that number.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.security.SecureRandom;

public class Digits {

    private static final SessionManager<DigitsSession> sessionManager = new SessionManager<DigitsSession>();
    private static final SecureRandom random = new SecureRandom();

    public static SessionManager<DigitsSession> getSessionManager() {
        return sessionManager;
    }

    public static void authenticate(AuthConfig authConfig) {
        String digits = authConfig.phoneNumber == null ? "" : authConfig.phoneNumber.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            authConfig.authCallback.failure(new DigitsException("no phone number to sign in"));
            return;
        }
        // the user id is the number's digits; token and secret are new for each sign-in
        DigitsSession session = new DigitsSession(new TwitterAuthToken(newSecret(), newSecret()),
                Long.parseLong(digits));
        sessionManager.setActiveSession(session);
        // success runs on the calling thread before authenticate returns. Digits only reports the
        // result after its sign-in screen finishes.
        authConfig.authCallback.success(session, authConfig.phoneNumber);
    }

    private static String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
