package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 AudioDevInfo: a copy of a sound device's description. As in pjsua2,
 * changing the copy changes nothing on the device.
 */
public class AudioDevInfo {
	private final String name;
	private int caps;
	private int routes;

	AudioDevInfo (String name) {
		this.name = name;
	}

	public String getName () {
		return name;
	}

	public int getCaps () {
		return caps;
	}

	public void setCaps (int caps) {
		this.caps = caps;
	}

	public void setRoutes (int routes) {
		this.routes = routes;
	}
}
