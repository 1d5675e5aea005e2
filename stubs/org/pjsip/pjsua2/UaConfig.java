package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 UaConfig. The user agent goes into every message; the stand-in runs its
 * own receive thread whatever the thread settings say, and uses no STUN or name servers.
 */
public class UaConfig {
	String userAgent = "pjsua2 stand-in";
	StringVector stunServer = new StringVector ();
	StringVector nameserver = new StringVector ();
	int threadCnt = 1;
	boolean mainThreadOnly;

	public void setUserAgent (String userAgent) {
		this.userAgent = userAgent;
	}

	public void setStunServer (StringVector stunServer) {
		this.stunServer = stunServer;
	}

	public void setThreadCnt (int threadCnt) {
		this.threadCnt = threadCnt;
	}

	public void setMainThreadOnly (boolean mainThreadOnly) {
		this.mainThreadOnly = mainThreadOnly;
	}

	public void setNameserver (StringVector nameserver) {
		this.nameserver = nameserver;
	}
}
