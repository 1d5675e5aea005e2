/*
 * Takes one snapshot of the active network when constructed and answers connectivity questions
 * from it. Later network changes are not seen, so current state needs a fresh instance. Every
 * query first requires the network to exist, be available and be connected.
 */
package com.galrara.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * contains various functions to check internet availability.
 */
public class NetworkChecker {
	private NetworkInfo activeNetwork;

	public NetworkChecker (Context context) {
		ConnectivityManager conman =
				(ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		if (conman != null) {
			activeNetwork = conman.getActiveNetworkInfo ();
		} else {
			activeNetwork = null;
		}
	}

	public boolean isOnline () {
		return activeNetwork != null && activeNetwork.isAvailable () && activeNetwork.isConnected ();
	}

	/**
	 * whether the active connection is a mobile network
	 */
	public boolean isMobile () {
		return activeNetwork != null
				&& activeNetwork.isAvailable ()
				&& activeNetwork.isConnected ()
				&& activeNetwork.getType () == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Yields the subtype name only for a connected mobile network, and an empty string in every
	 * other case, including Wi-Fi.
	 */
	public String getMobileSubtypeName () {
		return activeNetwork != null
				&& activeNetwork.isAvailable ()
				&& activeNetwork.isConnected ()
				&& activeNetwork.getType () == ConnectivityManager.TYPE_MOBILE ?
				activeNetwork.getSubtypeName () : "";
	}

	public String getTypeName () {
		return activeNetwork != null
				&& activeNetwork.isAvailable ()
				&& activeNetwork.isConnected () ?
				activeNetwork.getTypeName () : "";
	}

}
