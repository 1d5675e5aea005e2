// Stand-in for the Digits sign-in SDK (DigitsException).
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
