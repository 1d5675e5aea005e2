package org.pjsip.pjsua2;

import java.util.ArrayList;

/** Stand-in for the pjsua2 StringVector (a SWIG vector of strings). */
public class StringVector extends ArrayList<String> {
}
