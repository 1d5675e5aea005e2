/*
 * pjsua2 account whose callbacks forward registration changes and incoming calls to every listener
 * in SipEngine's shared static list. Registration data is wrapped in a RegState, and each incoming
 * call id in an ActiveCall. Instant messages are only printed to standard output.
 */
package com.galrara.app;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

class SipAccount extends Account {
	public ArrayList<Object> calls = new ArrayList<Object> ();

	public AccountConfig config;

	SipAccount (AccountConfig config) {
		this.config = config;
	}

	@Override
	public void onRegState (OnRegStateParam prm) {
		RegState state = null;
		try {
			// If reading the parameters throws, the exception is swallowed and listeners are
			// called with a null state, so they must handle null.
			state = new RegState (prm.getCode (), prm.getReason (), prm.getExpiration ());
		} catch (Exception e) {

		}

		// The list is copied on write, so a listener may add or remove listeners during the
		// callback; this round still reaches the listeners it started with.
		for (SipEventListener listener : SipEngine.listeners) {
			listener.onRegState (state);
		}
	}

	@Override
	public void onIncomingCall (OnIncomingCallParam prm) {
		System.out.println ("======== Incoming call ======== ");
		// One ActiveCall is built per incoming call, and the same instance goes to every listener.
		ActiveCall call = new ActiveCall (this, prm.getCallId ());

		for (SipEventListener listener : SipEngine.listeners) {
			listener.onIncomingCall (call);
		}
	}

	@Override
	public void onInstantMessage (OnInstantMessageParam prm) {
		// Log new message
		System.out.println ("======== Incoming pager ======== ");
		System.out.println ("From \t\t: " + prm.getFromUri ());
		System.out.println ("To\t\t\t: " + prm.getToUri ());
		System.out.println ("Contact\t\t: " + prm.getContactUri ());
		System.out.println ("Mimetype\t: " + prm.getContentType ());
		System.out.println ("Body\t\t: " + prm.getMsgBody ());
	}

	/**
	 * Snapshot of one registration outcome: the status code, reason text and expiration reported
	 * by the library.
	 */
	public class RegState {
		private pjsip_status_code code;

		private String reason;

		private int expiration;

		private RegState (pjsip_status_code code, String reason, int expiration) {
			this.code = code;
			this.reason = reason;
			this.expiration = expiration;
		}

		public pjsip_status_code getCode () {
			return code;
		}

		public String getReason () {
			return reason;
		}
	}
}
