/*
 * Device ids are fixed at 0 here; pjsua2 reports the phone's devices and those in use.
 */
package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 AudDevManager: one sound device (id 0) for capture and playback, which
 * carries no audio.
 */
public class AudDevManager {
	private static final String DEVICE = "Stand-in sound device";
	private final AudioMedia captureMedia = new AudioMedia ();
	private final AudioMedia playbackMedia = new AudioMedia ();

	public AudioDevInfoVector enumDev () throws Exception {
		AudioDevInfoVector devices = new AudioDevInfoVector ();
		devices.add (new AudioDevInfo (DEVICE));
		return devices;
	}

	public AudioDevInfo getDevInfo (int id) throws Exception {
		if (id != 0) {
			throw new Exception ("No sound device " + id);
		}
		return new AudioDevInfo (DEVICE);
	}

	public int getPlaybackDev () throws Exception {
		return 0;
	}

	public int getCaptureDev () throws Exception {
		return 0;
	}

	public AudioMedia getCaptureDevMedia () throws Exception {
		return captureMedia;
	}

	public AudioMedia getPlaybackDevMedia () throws Exception {
		return playbackMedia;
	}
}
