/*
 * Produces the lowercase hex SHA-1 digest of a string, reading each char as one ISO-8859-1 byte.
 */
package com.galrara.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility methods related to SHA1
 */

public class Sha1Util {

    private static String toHex(byte b[]) {
        StringBuilder sb = new StringBuilder();
        for (byte by : b) {
            // Each byte is written high nibble first, then low nibble; the loop body runs twice,
            // e.g. 0x3f gives "3f".
            int half = (by >>> 4) & 0x0f;
            int two_halfs = 0;

            do {
                sb.append((0 <= half) && (half <= 9) ? (char) ('0' + half) :
                        (char) ('a' + (half - 10)));
                half = by & 0x0f;
            } while (two_halfs++ < 1);
        }
        return sb.toString();
    }

    public static String sha1(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return hashWith(md, text);
    }

    private static String hashWith(MessageDigest md, String text) throws UnsupportedEncodingException {
        byte[] ba = text.getBytes("iso-8859-1");
        // ISO-8859-1 maps every char to exactly one byte, so the text length equals the byte
        // count.
        md.update(ba, 0, text.length());
        byte[] sha1 = md.digest();
        return toHex(sha1);
    }
}
