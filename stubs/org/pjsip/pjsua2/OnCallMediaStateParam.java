package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 OnCallMediaStateParam; the media are read with Call.getInfo. */
public class OnCallMediaStateParam {
}
