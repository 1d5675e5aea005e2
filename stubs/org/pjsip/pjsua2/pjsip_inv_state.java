/*
 * pjsip also has PJSIP_INV_STATE_NULL (0), the state before a session starts, and no constant here
 * stands for it.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjsip_inv_state (SWIG style), with the pjsip values the code uses. */
public final class pjsip_inv_state extends SwigEnum {
	public static final pjsip_inv_state PJSIP_INV_STATE_CALLING = new pjsip_inv_state ("PJSIP_INV_STATE_CALLING", 1);
	public static final pjsip_inv_state PJSIP_INV_STATE_INCOMING = new pjsip_inv_state ("PJSIP_INV_STATE_INCOMING", 2);
	public static final pjsip_inv_state PJSIP_INV_STATE_EARLY = new pjsip_inv_state ("PJSIP_INV_STATE_EARLY", 3);
	public static final pjsip_inv_state PJSIP_INV_STATE_CONNECTING = new pjsip_inv_state ("PJSIP_INV_STATE_CONNECTING", 4);
	public static final pjsip_inv_state PJSIP_INV_STATE_CONFIRMED = new pjsip_inv_state ("PJSIP_INV_STATE_CONFIRMED", 5);
	public static final pjsip_inv_state PJSIP_INV_STATE_DISCONNECTED = new pjsip_inv_state ("PJSIP_INV_STATE_DISCONNECTED", 6);

	private pjsip_inv_state (String name, int value) {
		super (name, value);
	}
}
