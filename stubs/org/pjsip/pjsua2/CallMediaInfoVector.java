package org.pjsip.pjsua2;

import java.util.ArrayList;

/** Stand-in for the pjsua2 CallMediaInfoVector (a SWIG vector of CallMediaInfo). */
public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
