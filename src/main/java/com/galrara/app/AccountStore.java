/*
 * Holds one account configuration with its buddy list and serializes both into a pjsua2 container.
 * The output is an "Account" container holding the config plus a "buddies" array with one entry
 * per buddy, in list order.
 */
package com.galrara.app;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

class AccountStore {
	public AccountConfig accountConfig = new AccountConfig ();
	public ArrayList<BuddyConfig> buddies = new ArrayList<BuddyConfig> ();

	public void writeAccount (ContainerNode node) {
		try {
			ContainerNode accContainer = node.writeNewContainer ("Account");
			accountConfig.writeObject (accContainer);

			ContainerNode buddies_node = accContainer.writeNewArray ("buddies");
			for (int i = 0; i < buddies.size (); i++) {
				buddies.get (i).writeObject (buddies_node);
			}
		} catch (Exception e) {
		}

	}
}
