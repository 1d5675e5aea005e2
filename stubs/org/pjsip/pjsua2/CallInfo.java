/*
 * Holds fixed values, and its media list always has exactly one audio entry; delete frees nothing
 * in this stub, while SWIG's delete releases the native object.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 CallInfo: a snapshot of a call's dialog. */
public class CallInfo {
	private final pjsip_role_e role;
	private final String localUri;
	private final String remoteUri;
	private final String callIdString;
	private final pjsip_inv_state state;
	private final int lastStatusCode;
	private final CallMediaInfoVector media = new CallMediaInfoVector ();

	CallInfo (pjsip_role_e role, String localUri, String remoteUri, String callIdString,
			pjsip_inv_state state, int lastStatusCode, boolean audioActive) {
		this.role = role;
		this.localUri = localUri;
		this.remoteUri = remoteUri;
		this.callIdString = callIdString;
		this.state = state;
		this.lastStatusCode = lastStatusCode;
		media.add (new CallMediaInfo (pjmedia_type.PJMEDIA_TYPE_AUDIO, audioActive
				? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE));
	}

	public pjsip_role_e getRole () {
		return role;
	}

	public String getLocalUri () {
		return localUri;
	}

	public String getRemoteUri () {
		return remoteUri;
	}

	public String getCallIdString () {
		return callIdString;
	}

	public pjsip_inv_state getState () {
		return state;
	}

	/** Throws IllegalArgumentException when the code is not one that pjsip_status_code knows. */
	public pjsip_status_code getLastStatusCode () {
		return pjsip_status_code.swigToEnum (lastStatusCode);
	}

	public CallMediaInfoVector getMedia () {
		return media;
	}

	public void delete () {
	}
}
