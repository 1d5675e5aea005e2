package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 enum pjsua_call_media_status (SWIG style), with the pjsip values the code uses. */
public final class pjsua_call_media_status extends SwigEnum {
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_NONE = new pjsua_call_media_status ("PJSUA_CALL_MEDIA_NONE", 0);
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_ACTIVE = new pjsua_call_media_status ("PJSUA_CALL_MEDIA_ACTIVE", 1);
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_LOCAL_HOLD = new pjsua_call_media_status ("PJSUA_CALL_MEDIA_LOCAL_HOLD", 2);
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_REMOTE_HOLD = new pjsua_call_media_status ("PJSUA_CALL_MEDIA_REMOTE_HOLD", 3);
	public static final pjsua_call_media_status PJSUA_CALL_MEDIA_ERROR = new pjsua_call_media_status ("PJSUA_CALL_MEDIA_ERROR", 4);

	private pjsua_call_media_status (String name, int value) {
		super (name, value);
	}
}
