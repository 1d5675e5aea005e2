// Stand-in for the Digits sign-in SDK (AuthConfig and its Builder).
package com.digits.sdk.android;

public class AuthConfig {

    final AuthCallback authCallback;
    final String phoneNumber;

    private AuthConfig(AuthCallback authCallback, String phoneNumber) {
        this.authCallback = authCallback;
        this.phoneNumber = phoneNumber;
    }

    public static class Builder {
        private AuthCallback authCallback = null;
        private String phoneNumber = null;

        public Builder withAuthCallBack(AuthCallback authCallback) {
            this.authCallback = authCallback;
            return this;
        }

        public Builder withPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder withThemeResId(int themeResId) {
            // the stand-in shows no sign-in screen to style
            return this;
        }

        public AuthConfig build() {
            return new AuthConfig(authCallback, phoneNumber);
        }
    }
}
