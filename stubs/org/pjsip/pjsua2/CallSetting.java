/*
 * SipStack's SDP always offers one audio stream and reads neither count, while pjsua2 honours
 * both.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 CallSetting: how many audio and video streams a call offers. */
public class CallSetting {
	int audioCount = 1;
	int videoCount;

	public void setAudioCount (int audioCount) {
		this.audioCount = audioCount;
	}

	public void setVideoCount (int videoCount) {
		this.videoCount = videoCount;
	}
}
