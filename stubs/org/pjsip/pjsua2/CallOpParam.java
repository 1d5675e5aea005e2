package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 CallOpParam: the status code of an answer or hangup, and the call setting. */
public class CallOpParam {
	private final CallSetting opt = new CallSetting ();
	pjsip_status_code statusCode;

	public CallSetting getOpt () {
		return opt;
	}

	public void setStatusCode (pjsip_status_code statusCode) {
		this.statusCode = statusCode;
	}
}
