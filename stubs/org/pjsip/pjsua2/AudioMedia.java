package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 AudioMedia. The stand-in carries no audio, so connecting ports and
 * changing levels do nothing.
 */
public class AudioMedia extends Media {
	/**
	 * A plain Media throws ClassCastException here. pjsua2 casts without a type check.
	 */
	public static AudioMedia typecastFromMedia (Media media) {
		return (AudioMedia) media;
	}

	public void startTransmit (AudioMedia sink) throws Exception {
	}

	public void adjustRxLevel (float level) throws Exception {
	}
}
