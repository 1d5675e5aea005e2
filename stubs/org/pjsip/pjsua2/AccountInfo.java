package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 AccountInfo: whether the account's registration is active. */
public class AccountInfo {
	private final boolean regIsActive;

	AccountInfo (boolean regIsActive) {
		this.regIsActive = regIsActive;
	}

	public boolean getRegIsActive () {
		return regIsActive;
	}
}
