package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 LogEntry: one log message. */
public class LogEntry {
	/**
	 * Carries no level or thread, unlike pjsua2's LogEntry.
	 */
	private final String msg;

	LogEntry (String msg) {
		this.msg = msg;
	}

	public String getMsg () {
		return msg;
	}
}
