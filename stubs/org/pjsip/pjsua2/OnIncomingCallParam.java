package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 OnIncomingCallParam: the id of the new incoming call. */
public class OnIncomingCallParam {
	private final int callId;

	OnIncomingCallParam (int callId) {
		this.callId = callId;
	}

	public int getCallId () {
		return callId;
	}
}
