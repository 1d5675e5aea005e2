package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 Call. new Call (account, id) binds to the incoming call with that id;
 * with id -1, makeCall starts an outgoing call. State and media changes come as onCallState and
 * onCallMediaState, from the endpoint's receive thread or, for the caller's own action, from the
 * caller's thread. The stand-in carries no audio.
 */
public class Call {
	final Account account;
	int id;
	private final AudioMedia audio = new AudioMedia ();

	public Call (Account acc, int call_id) {
		account = acc;
		id = call_id;
		if (acc != null && acc.stack != null && call_id >= 0) {
			acc.stack.bind (this);
		}
	}

	public int getId () {
		return id;
	}

	public CallInfo getInfo () throws Exception {
		return stack ().callInfo (this);
	}

	public void makeCall (String dst_uri, CallOpParam prm) throws Exception {
		if (id >= 0) {
			throw new Exception ("Call " + id + " is already made");
		}
		stack ().makeCall (this, dst_uri);
	}

	public void answer (CallOpParam prm) throws Exception {
		stack ().answer (this, prm.statusCode == null ? 200 : prm.statusCode.swigValue ());
	}

	public void hangup (CallOpParam prm) throws Exception {
		stack ().hangup (this, prm.statusCode == null ? 0 : prm.statusCode.swigValue ());
	}

	/** The call's audio stream at index 0 while it is active, else null. */
	public Media getMedia (int med_idx) {
		return med_idx == 0 && account != null && account.stack != null && account.stack.audioActive (this) ? audio : null;
	}

	public void onCallState (OnCallStateParam prm) {
	}

	public void onCallMediaState (OnCallMediaStateParam prm) {
	}

	private SipStack stack () throws Exception {
		if (account == null || account.stack == null) {
			throw new Exception ("The call has no account");
		}
		return account.stack;
	}
}
