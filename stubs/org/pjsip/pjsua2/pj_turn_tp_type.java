/*
 * Only TCP is defined here, while pjnath also has PJ_TURN_TP_UDP and PJ_TURN_TP_TLS.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pj_turn_tp_type (SWIG style), with the pjsip values the code uses. */
public final class pj_turn_tp_type extends SwigEnum {
	public static final pj_turn_tp_type PJ_TURN_TP_TCP = new pj_turn_tp_type ("PJ_TURN_TP_TCP", 6);

	private pj_turn_tp_type (String name, int value) {
		super (name, value);
	}
}
