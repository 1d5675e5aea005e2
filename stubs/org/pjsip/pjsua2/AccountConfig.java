/*
 * writeObject saves only the identity, registration, SIP and NAT values kept here, whereas
 * pjsua2's AccountConfig also saves its call, presence and media settings.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the pjsua2 AccountConfig: the account's identity, registration, SIP and NAT parts. */
public class AccountConfig {
	String idUri = "";
	private final AccountRegConfig regConfig = new AccountRegConfig ();
	private final AccountSipConfig sipConfig = new AccountSipConfig ();
	private final AccountNatConfig natConfig = new AccountNatConfig ();

	public void setIdUri (String idUri) {
		this.idUri = idUri;
	}

	public AccountRegConfig getRegConfig () {
		return regConfig;
	}

	public AccountSipConfig getSipConfig () {
		return sipConfig;
	}

	public AccountNatConfig getNatConfig () {
		return natConfig;
	}

	/** Writes the config as an "AccountConfig" container under node. */
	public void writeObject (ContainerNode node) throws Exception {
		ContainerNode acc = node.writeNewContainer ("AccountConfig");
		acc.write ("idUri", idUri);
		ContainerNode reg = acc.writeNewContainer ("regConfig");
		reg.write ("registrarUri", regConfig.registrarUri);
		reg.write ("timeoutSec", regConfig.timeoutSec);
		reg.write ("delayBeforeRefreshSec", regConfig.delayBeforeRefreshSec);
		ContainerNode sip = acc.writeNewContainer ("sipConfig");
		List<Object> creds = new ArrayList<Object> ();
		for (AuthCredInfo cred : sipConfig.getAuthCreds ()) {
			Map<String, Object> c = new LinkedHashMap<String, Object> ();
			c.put ("scheme", cred.scheme);
			c.put ("realm", cred.realm);
			c.put ("username", cred.username);
			c.put ("dataType", cred.dataType);
			c.put ("data", cred.data);
			creds.add (c);
		}
		sip.write ("authCreds", creds);
		sip.write ("proxies", new ArrayList<Object> (sipConfig.getProxies ()));
		ContainerNode nat = acc.writeNewContainer ("natConfig");
		nat.write ("contactRewriteMethod", natConfig.contactRewriteMethod);
		nat.write ("iceEnabled", natConfig.iceEnabled);
		nat.write ("turnEnabled", natConfig.turnEnabled);
		nat.write ("turnServer", natConfig.turnServer);
		nat.write ("turnConnType", natConfig.turnConnType == null ? 0 : natConfig.turnConnType.swigValue ());
	}
}
