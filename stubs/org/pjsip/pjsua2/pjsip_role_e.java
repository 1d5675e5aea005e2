package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjsip_role_e (SWIG style), with the pjsip values the code uses. */
public final class pjsip_role_e extends SwigEnum {
	public static final pjsip_role_e PJSIP_ROLE_UAC = new pjsip_role_e ("PJSIP_ROLE_UAC", 0);
	public static final pjsip_role_e PJSIP_ROLE_UAS = new pjsip_role_e ("PJSIP_ROLE_UAS", 1);

	private pjsip_role_e (String name, int value) {
		super (name, value);
	}
}
