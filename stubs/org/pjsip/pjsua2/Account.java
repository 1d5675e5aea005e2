package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 Account. create registers with the config's registrar through its first
 * proxy, answering a digest challenge once with the config's credentials; onRegState follows
 * with the final code. delete unregisters. Calls that reach the account raise onIncomingCall and
 * SIP MESSAGEs onInstantMessage; the callbacks come from the endpoint's receive thread.
 */
public class Account {
	AccountConfig config;
	SipStack stack;
	boolean deleted;
	String regCallId, tag, local;
	int cseq, expires;
	boolean authTried, regActive;
	long deadline, refreshAt;

	public void create (AccountConfig cfg) throws Exception {
		Endpoint endpoint = Endpoint.instance;
		if (stack != null || endpoint == null || endpoint.stack == null) {
			throw new Exception ("No SIP transport for the account");
		}
		endpoint.stack.addAccount (this, cfg);
	}

	public AccountInfo getInfo () throws Exception {
		if (stack == null) {
			throw new Exception ("The account is not created");
		}
		return stack.accountInfo (this);
	}

	public void delete () {
		if (stack != null) {
			stack.deleteAccount (this);
		}
	}

	public void onRegState (OnRegStateParam prm) {
	}

	public void onIncomingCall (OnIncomingCallParam prm) {
	}

	public void onInstantMessage (OnInstantMessageParam prm) {
	}
}
