package org.pjsip.pjsua2;

import java.util.ArrayList;

/** Stand-in for the pjsua2 AudioDevInfoVector (a SWIG vector of AudioDevInfo). */
public class AudioDevInfoVector extends ArrayList<AudioDevInfo> {
}
