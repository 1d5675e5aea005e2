/*
 * Only the earpiece route is defined here, while pjmedia also has the default, loudspeaker and
 * bluetooth routes.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjmedia_aud_dev_route (SWIG style), with the pjsip values the code uses. */
public final class pjmedia_aud_dev_route extends SwigEnum {
	public static final pjmedia_aud_dev_route PJMEDIA_AUD_DEV_ROUTE_EARPIECE = new pjmedia_aud_dev_route ("PJMEDIA_AUD_DEV_ROUTE_EARPIECE", 1);

	private pjmedia_aud_dev_route (String name, int value) {
		super (name, value);
	}
}
