package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 TransportConfig: the transport binds any free local port. */
public class TransportConfig {
	private final TlsConfig tlsConfig = new TlsConfig ();

	public TlsConfig getTlsConfig () {
		return tlsConfig;
	}
}
