package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 TlsConfig. The stand-in's transport is plain UDP, so the method is only kept. */
public class TlsConfig {
	pjsip_ssl_method method;

	public void setMethod (pjsip_ssl_method method) {
		this.method = method;
	}
}
