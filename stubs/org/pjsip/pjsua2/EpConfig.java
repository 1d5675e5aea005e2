package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 EpConfig: the endpoint's log and user agent parts. */
public class EpConfig {
	private final LogConfig logConfig = new LogConfig ();
	private final UaConfig uaConfig = new UaConfig ();

	public LogConfig getLogConfig () {
		return logConfig;
	}

	public UaConfig getUaConfig () {
		return uaConfig;
	}
}
