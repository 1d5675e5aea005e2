/*
 * Receives events from SipAccount through SipEngine's shared listener list.
 */
package com.galrara.app;

interface SipEventListener {

	void onRegState (SipAccount.RegState regState);

	void onIncomingCall (ActiveCall call);

	void onCall (Call2 call);

	void onMessage (CallInfo2 info);

}
