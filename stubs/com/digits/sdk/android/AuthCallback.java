// Stand-in for the Digits sign-in SDK (AuthCallback).
package com.digits.sdk.android;

public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
