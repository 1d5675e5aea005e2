package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 OnRegStateParam: the final response to a registration. */
public class OnRegStateParam {
	private final int code;
	private final String reason;
	private final int expiration;

	OnRegStateParam (int code, String reason, int expiration) {
		this.code = code;
		this.reason = reason;
		this.expiration = expiration;
	}

	/** Throws IllegalArgumentException when the code is not one that pjsip_status_code knows. */
	public pjsip_status_code getCode () {
		return pjsip_status_code.swigToEnum (code);
	}

	public String getReason () {
		return reason;
	}

	public int getExpiration () {
		return expiration;
	}
}
