/*
 * Only TLS is defined here, while pjsip also has UDP, TCP and other transport types.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjsip_transport_type_e (SWIG style), with the pjsip values the code uses. */
public final class pjsip_transport_type_e extends SwigEnum {
	public static final pjsip_transport_type_e PJSIP_TRANSPORT_TLS = new pjsip_transport_type_e ("PJSIP_TRANSPORT_TLS", 3);

	private pjsip_transport_type_e (String name, int value) {
		super (name, value);
	}
}
