package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 AuthCredInfo: digest credentials. realm "*" matches any realm; data type
 * 0 is a plain-text password, 1 the MD5 of "username:realm:password".
 */
public class AuthCredInfo {
	final String scheme;
	final String realm;
	final String username;
	final int dataType;
	final String data;

	public AuthCredInfo (String scheme, String realm, String username, int dataType, String data) {
		this.scheme = scheme;
		this.realm = realm;
		this.username = username;
		this.dataType = dataType;
		this.data = data;
	}
}
