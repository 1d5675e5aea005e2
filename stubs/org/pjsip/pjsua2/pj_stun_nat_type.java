/*
 * Only the unknown type is defined here, while pjnath also names others, such as
 * PJ_STUN_NAT_TYPE_OPEN and PJ_STUN_NAT_TYPE_SYMMETRIC.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pj_stun_nat_type (SWIG style), with the pjsip values the code uses. */
public final class pj_stun_nat_type extends SwigEnum {
	public static final pj_stun_nat_type PJ_STUN_NAT_TYPE_UNKNOWN = new pj_stun_nat_type ("PJ_STUN_NAT_TYPE_UNKNOWN", 0);

	private pj_stun_nat_type (String name, int value) {
		super (name, value);
	}
}
