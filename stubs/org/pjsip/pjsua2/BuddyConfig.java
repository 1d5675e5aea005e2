package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 BuddyConfig: a buddy's URI and whether its presence is subscribed. */
public class BuddyConfig {
	String uri = "";
	boolean subscribe;

	/** Writes the config as a "BuddyConfig" container under node. */
	public void writeObject (ContainerNode node) throws Exception {
		ContainerNode buddy = node.writeNewContainer ("BuddyConfig");
		buddy.write ("uri", uri);
		buddy.write ("subscribe", subscribe);
	}
}
