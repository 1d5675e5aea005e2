package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 LogWriter: the application overrides write to receive the library's log. */
public class LogWriter {
	public void write (LogEntry entry) {
	}
}
