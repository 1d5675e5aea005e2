package com.galrara.app;

import android.content.Context;
import android.os.Vibrator;

/**
 * Class that encapsulates the interaction with phone's Vibrator service
 */

public class VibrationAlarm implements Flaggable {
	Vibrator vibrator;

	public VibrationAlarm() {
		vibrator = (Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	@Override
	public boolean start() {
		// No delay, vibrate 100 ms, pause 1000 ms. Repeat index 0 loops the pattern until stop
		// cancels it.
		long[] pattern = {0,100,1000};
		vibrator.vibrate(pattern, 0);
		return true;
	}
	
	@Override
	public boolean stop() {
		vibrator.cancel();
		return true;
	}


}
