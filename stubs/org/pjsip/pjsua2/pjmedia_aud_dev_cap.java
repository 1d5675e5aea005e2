/*
 * Only the two route flags are defined here, while pjmedia has many more capability flags, such as
 * PJMEDIA_AUD_DEV_CAP_EC.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjmedia_aud_dev_cap (SWIG style), with the pjsip values the code uses. */
public final class pjmedia_aud_dev_cap extends SwigEnum {
	public static final pjmedia_aud_dev_cap PJMEDIA_AUD_DEV_CAP_INPUT_ROUTE = new pjmedia_aud_dev_cap ("PJMEDIA_AUD_DEV_CAP_INPUT_ROUTE", 128);
	public static final pjmedia_aud_dev_cap PJMEDIA_AUD_DEV_CAP_OUTPUT_ROUTE = new pjmedia_aud_dev_cap ("PJMEDIA_AUD_DEV_CAP_OUTPUT_ROUTE", 256);

	private pjmedia_aud_dev_cap (String name, int value) {
		super (name, value);
	}
}
