package com.galrara.app;

/**
 * SipAccount calls these on every listener registered with SipEngine. onRegState may receive null.
 */
interface SipEventListener {

	void onRegState (SipAccount.RegState regState);

	void onIncomingCall (ActiveCall parm);

	void onCall (Call2 parm);

	void onMessage (CallInfo2 parm);

}
