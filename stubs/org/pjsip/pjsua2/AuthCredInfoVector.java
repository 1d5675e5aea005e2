package org.pjsip.pjsua2;

import java.util.ArrayList;

/** Stand-in for the pjsua2 AuthCredInfoVector (a SWIG vector of AuthCredInfo). */
public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
