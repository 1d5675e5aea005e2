/*
 * Produces a lowercase hex SHA-256 hash of the device's ANDROID_ID setting, returning null when
 * the digest or UTF-8 encoding is unavailable.
 */
package com.galrara.app;

import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidIdHasher {

    public static String getHashedAndroidId() {
        String androidId = Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String hashedId = null;

        // obtain digest
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(androidId.getBytes("UTF-8"));

            hashedId = toHex(digest);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedId;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two hex characters, high nibble first: byte 0xAB (-85) gives v = 0xA,
        // so 'a', then b & 0xF = 0xB, so 'b'; a 32-byte digest yields 64 characters.
        for(byte b : bytes) {
            int v = b;
            v = v >>> 4 & 0xF;
            for(int i = 0;;) {
                sb.append((char)(v >= 0 && v <= 9 ? '0' + v : 'a' + v - 0xA));
                v = b & 0xF;
                if(i++ >= 1)
                    break;
            }
        }
        return sb.toString();
    }
}
