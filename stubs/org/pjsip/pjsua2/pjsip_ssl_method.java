/*
 * Only TLS 1.2 is defined here, while pjsip also has other methods, such as PJSIP_TLSV1_METHOD and
 * PJSIP_SSLV23_METHOD.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjsip_ssl_method (SWIG style), with the pjsip values the code uses. */
public final class pjsip_ssl_method extends SwigEnum {
	public static final pjsip_ssl_method PJSIP_TLSV1_2_METHOD = new pjsip_ssl_method ("PJSIP_TLSV1_2_METHOD", 33);

	private pjsip_ssl_method (String name, int value) {
		super (name, value);
	}
}
