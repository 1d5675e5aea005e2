/*
 * Pulls the user part out of a SIP address by cutting away, in order, the part outside angle
 * brackets, the scheme, the host and any parameters.
 */
package com.text.util;

/**
 * String helpers for SIP addresses.
 */
public class StringUtils {

    /**
     * Returns the user part of a SIP URI: "\"Bob\" <sip:+3912345@host;transport=udp>" and
     * "sip:+3912345@host" both give "+3912345". A URI without a user part gives its host.
     */
    public static String extractUser(String uri) {
        if (uri == null) {
            return null;
        }
        String address = uri;
        int open = address.indexOf('<');
        if (open >= 0) {
            int close = address.indexOf('>', open);
            // A '<' without a closing '>' keeps everything after it.
            address = close > open ? address.substring(open + 1, close) : address.substring(open + 1);
        }
        address = address.trim();
        // Only the first colon is cut, so "sip:+3912345@host" becomes "+3912345@host", and a port
        // after the host is removed later with the host.
        int colon = address.indexOf(':');
        if (colon >= 0) {
            address = address.substring(colon + 1);
        }
        int at = address.indexOf('@');
        if (at >= 0) {
            address = address.substring(0, at);
        }
        // Cutting at ';' runs after the host is gone, so it only removes parameters left in front
        // of the '@', or the URI parameters of an address without a user. For example,
        // "sip:host;transport=udp" becomes "host;transport=udp" and then "host".
        int semicolon = address.indexOf(';');
        if (semicolon >= 0) {
            address = address.substring(0, semicolon);
        }
        return address;
    }
}
