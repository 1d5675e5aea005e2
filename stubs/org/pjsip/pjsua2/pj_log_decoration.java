/*
 * Only the newline and carriage-return flags are defined here, while pjlib's enum also has others,
 * such as PJ_LOG_HAS_TIME and PJ_LOG_HAS_SENDER.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pj_log_decoration (SWIG style), with the pjsip values the code uses. */
public final class pj_log_decoration extends SwigEnum {
	public static final pj_log_decoration PJ_LOG_HAS_NEWLINE = new pj_log_decoration ("PJ_LOG_HAS_NEWLINE", 128);
	public static final pj_log_decoration PJ_LOG_HAS_CR = new pj_log_decoration ("PJ_LOG_HAS_CR", 256);

	private pj_log_decoration (String name, int value) {
		super (name, value);
	}
}
