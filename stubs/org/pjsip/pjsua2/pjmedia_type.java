/*
 * Only audio is defined here, while pjmedia also has PJMEDIA_TYPE_NONE, PJMEDIA_TYPE_VIDEO and
 * others.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjmedia_type (SWIG style), with the pjsip values the code uses. */
public final class pjmedia_type extends SwigEnum {
	public static final pjmedia_type PJMEDIA_TYPE_AUDIO = new pjmedia_type ("PJMEDIA_TYPE_AUDIO", 1);

	private pjmedia_type (String name, int value) {
		super (name, value);
	}
}
