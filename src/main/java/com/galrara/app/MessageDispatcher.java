/*
 * Turns SIP listener callbacks into Messages for a Handler, so the handler's thread does the work
 * instead of the caller's. Each event type gets its own what code (1 incoming call, 2 message, 3
 * registration state, 9 call), and the event object travels as obj. With a null handler every
 * event is dropped.
 */
package com.galrara.app;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MessageDispatcher implements SipEventListener{
	private final static String TAG = MessageDispatcher.class.getName();
	private Handler handler = null;
	
	public MessageDispatcher (Handler h) {
		handler = h;
		Log.d(TAG, "constructor");
	}
	
	@Override
	public void onIncomingCall(ActiveCall c) {
		if (handler != null) {
			Message msg = Message.obtain(handler, 1, c);
			if (msg != null) {
				msg.sendToTarget();
			}
		}		
	}

	@Override
	public void onRegState(SipAccount.RegState state) {
		// Registration-state forwarding is the only one of the four wrapped in a catch, which logs
		// any exception and swallows it.
		try {
			if (handler != null) {
				Message msg = Message.obtain(handler, 3, state);
				if (msg != null) {
					msg.sendToTarget();
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG,"Exception .."+ex.toString());
		}
	}
	
	@Override
	public void onMessage(CallInfo2 data) {
	if (handler != null) {
			Message msg = Message.obtain(handler, 2, data);
			if (msg != null) {
				msg.sendToTarget();
			}
		}
	}

	@Override
	public void onCall(Call2 data) {
		if (handler != null) {
			Message msg = Message.obtain(handler, 9, data);

			if (msg != null) {
				msg.sendToTarget();
			}
		}
	}
}
