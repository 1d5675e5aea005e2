/*
 * Plays a ring tone on the voice-call stream through one MediaPlayer kept for the object's
 * lifetime. The loop flag picks the device's default ringtone, and otherwise the bundled
 * Ringing.mp3 asset is used. start resets and prepares the player and returns false when the
 * source cannot be loaded. stop only pauses, so start can be called again on the same player.
 */
package com.galrara.app;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import java.io.IOException;

/**
 * Class that encapsulates the interaction with the device's MediaPlayer
 */

public class RingtonePlayer implements Flaggable{
	private MediaPlayer player  = new MediaPlayer();
	private boolean loopRingtone = false;
	
	public RingtonePlayer(boolean loop) {
		loopRingtone = loop;
	}

	@Override
	public boolean start() {
		try {
			player.reset();
			if (loopRingtone) {
				// Ringing tone for the called ( "in" comunication )
				player.setDataSource(App.getAppContext(),Settings.System.DEFAULT_RINGTONE_URI);
			}
			else {
				try {
					AssetFileDescriptor afd = App.getAppContext().getAssets().openFd("Ringing.mp3");
					player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				// Ringing tone for the callee ( "out" comunication ) 
			}
			// Looping is set for both sources; the constructor flag only chooses which sound is
			// loaded.
			player.setLooping(true);
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		player.start();
		return true;
	}

	@Override
	public boolean stop() {
		if(player.isPlaying()) {
			player.pause();
			return true;
		}
		else {
			return false;
		}
	}
}
