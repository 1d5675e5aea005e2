package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 AccountNatConfig. The stand-in does no ICE, TURN or contact rewriting:
 * the values are only kept and saved with the account.
 */
public class AccountNatConfig {
	int contactRewriteMethod = 2;
	boolean iceEnabled;
	boolean turnEnabled;
	String turnServer = "";
	pj_turn_tp_type turnConnType;

	public void setContactRewriteMethod (int contactRewriteMethod) {
		this.contactRewriteMethod = contactRewriteMethod;
	}

	public void setIceEnabled (boolean iceEnabled) {
		this.iceEnabled = iceEnabled;
	}

	public void setTurnEnabled (boolean turnEnabled) {
		this.turnEnabled = turnEnabled;
	}

	public void setTurnServer (String turnServer) {
		this.turnServer = turnServer;
	}

	public void setTurnConnType (pj_turn_tp_type turnConnType) {
		this.turnConnType = turnConnType;
	}
}
