package org.pjsip.pjsua2;

import java.util.ArrayList;

/** Stand-in for the pjsua2 CodecInfoVector (a SWIG vector of CodecInfo). */
public class CodecInfoVector extends ArrayList<CodecInfo> {
}
