package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 OnCallStateParam; the new state is read with Call.getInfo. */
public class OnCallStateParam {
}
