package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 AccountRegConfig: where and for how long the account registers. */
public class AccountRegConfig {
	String registrarUri = "";
	int timeoutSec = 300;
	int delayBeforeRefreshSec = 5;

	public void setRegistrarUri (String registrarUri) {
		this.registrarUri = registrarUri;
	}

	public void setTimeoutSec (int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}

	public void setDelayBeforeRefreshSec (int delayBeforeRefreshSec) {
		this.delayBeforeRefreshSec = delayBeforeRefreshSec;
	}
}
