package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 LogConfig. Messages up to consoleLevel go to the writer, with a trailing
 * CR and newline as the decoration flags say; the stand-in writes no log file.
 */
public class LogConfig {
	/**
	 * Unread here: Endpoint.log filters by consoleLevel alone, while pjsua2 also drops messages
	 * above level.
	 */
	int level = 5;
	int consoleLevel = 4;
	String filename = "";
	LogWriter writer;
	/** Time, microseconds, sender, newline and space, as pjlib's default. */
	int decor = 16 | 32 | 64 | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue () | 512;

	public void setLevel (int level) {
		this.level = level;
	}

	public void setConsoleLevel (int consoleLevel) {
		this.consoleLevel = consoleLevel;
	}

	public void setFilename (String filename) {
		this.filename = filename;
	}

	public void setWriter (LogWriter writer) {
		this.writer = writer;
	}

	public int getDecor () {
		return decor;
	}

	public void setDecor (int decor) {
		this.decor = decor;
	}
}
