/*
 * Runs the SIP engine for the whole app and turns its events into main-thread messages. Engine
 * events go through a MessageDispatcher into this service's handler, which updates the static call
 * state before passing the message on. The static fields are shared with the screens, which read
 * them to decide whether a call may start. The engine is started lazily on the first register and
 * stays up until releaseEndpoint. A restart of the sticky service registers the stored number
 * again.
 */
package com.galrara.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galrara.utils.Shared;
import com.text.util.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Owns the SIP side: starts the engine, registers the stored number and hands SIP events on.
 * The engine raises its events on its own threads; a MessageDispatcher moves them onto the main
 * thread, where this service keeps currentCall, currentCallInfo and calls current and forwards
 * them: the registration state (what 3) and an incoming caller's number (what 1) to
 * MainActivity.mainHandler, call states (what 2) and media states (what 9) to
 * CallActivity.callHandler. With no main screen, an incoming call opens CallActivity itself.
 */
public class BackgroundService extends Service implements Handler.Callback {
    private static final String TAG = BackgroundService.class.getName();

    /**
     * Created with the class, so screens can add listeners before the service runs.
     */
    public static SipEngine endpointManager = new SipEngine();
    /**
     * A copy-on-write list, so it can be read from other threads and have entries removed while
     * handleMessage iterates it.
     */
    public static List<ActiveCall> calls = new CopyOnWriteArrayList<ActiveCall>();
    public static ActiveCall currentCall = null;
    public static CallInfo2 currentCallInfo = null;

    private static BackgroundService instance = null;
    /**
     * Static, so it survives a recreated service. Only releaseEndpoint sets it back to false,
     * which makes the next register start the engine again.
     */
    private static boolean engineStarted = false;

    /**
     * Bound to the main looper with this service as its callback, so handleMessage always runs on
     * the main thread whatever thread the engine reports on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final MessageDispatcher dispatcher = new MessageDispatcher(handler);

    /**
     * Null while the service is not created.
     */
    public static BackgroundService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Until this listener is added, engine events reach no one in this service, so the
        // instance is set first for code reacting to those events.
        endpointManager.addListener(dispatcher);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRegistration();
        // START_STICKY lets the system recreate the service after it is killed. That restart calls
        // onStartCommand again, which registers anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the instance is cleared, so no event arrives for a
        // service that is being destroyed.
        endpointManager.removeListener(dispatcher);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers the stored number again. Does nothing while no number is stored.
     */
    public void startRegistration() {
        String number = getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE)
                .getString(Shared.PrefKey.FULL_NUMBER.getValue(), null);
        // With no stored number, as after clearCredentials or before registration, nothing is
        // sent.
        if (number != null) {
            register(number);
        }
    }

    /**
     * Starts the engine if needed and registers number with the stored password at the proxy. The
     * outcome arrives later as a registration state. Returns false when the engine or the account
     * could not be set up.
     */
    public boolean register(String number) {
        // A failed start leaves engineStarted false, so the next call tries to start the engine
        // again.
        if (!engineStarted) {
            engineStarted = endpointManager.start(false);
            if (!engineStarted) {
                Log.e(TAG, "unable to start the SIP engine");
                return false;
            }
        }
        return endpointManager.register(number, PasswordGenerator.getPassword(),
                ServerConfig.getInstance().getProxyUrl());
    }

    public boolean isRegistered() {
        SipAccount account = endpointManager.getAccount();
        try {
            // Any exception from the native account info counts as not registered, the same as
            // having no account at all.
            return account != null && account.getInfo().getRegIsActive();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the account and the stored number, so the next start asks for registration.
     */
    public void clearCredentials() {
        // The account is dropped first, then the number is removed. startRegistration then finds
        // no number and does nothing until a new one is stored.
        endpointManager.deleteAccount();
        getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).edit()
                .remove(Shared.PrefKey.FULL_NUMBER.getValue()).commit();
    }

    /**
     * Drops the account and shuts the engine down; the next register starts it again.
     */
    public void releaseEndpoint() {
        endpointManager.deleteAccount();
        endpointManager.destroy();
        engineStarted = false;
    }

    /**
     * Runs on the main thread with the what codes of MessageDispatcher.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // currentCall is set before the answer attempt, so it is recorded even when
                // extracting the number or answering throws.
                ActiveCall call = (ActiveCall) msg.obj;
                currentCall = call;
                String number = null;
                try {
                    number = StringUtils.extractUser(call.getInfo().getRemoteUri());
                    CallOpParam prm = new CallOpParam();
                    // The answer carries 180 Ringing, a provisional reply that tells the caller
                    // the phone rings without taking the call.
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                    call.answer(prm);
                } catch (Exception e) {
                    Log.e(TAG, "incoming call: " + e);
                }
                // If the number could not be read it is still null here and is forwarded as null.
                if (MainActivity.mainHandler != null) {
                    forward(MainActivity.mainHandler, 1, number);
                } else {
                    // No main screen to take it: the call screen starts in a task of its own.
                    CallActivity.startIncomingCall(this, number, true);
                }
                break;
            }
            case 2: {
                CallInfo2 info = (CallInfo2) msg.obj;
                // CallInfo2 holds the state as an int, so it is compared with the enum's
                // swigValue.
                if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
                    // Removing inside the loop works because the copy-on-write iterator walks a
                    // snapshot. Every entry with the disconnected id is removed, and current call
                    // state is cleared only when the current call is among them.
                    for (ActiveCall call : calls) {
                        if (call.getId() == info.getId()) {
                            calls.remove(call);
                            if (call == currentCall) {
                                currentCall = null;
                                currentCallInfo = null;
                            }
                        }
                    }
                } else if (currentCall != null && currentCall.getId() == info.getId()) {
                    currentCallInfo = info;
                }
                // The state is forwarded in every case, the disconnect included, so the call
                // screen can close.
                forward(CallActivity.callHandler, 2, info);
                break;
            }
            case 3:
                forward(MainActivity.mainHandler, 3, msg.obj);
                break;
            case 9:
                forward(CallActivity.callHandler, 9, msg.obj);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A null target, such as a screen that is not showing, silently drops the message.
     */
    private static void forward(Handler target, int what, Object obj) {
        if (target != null) {
            Message.obtain(target, what, obj).sendToTarget();
        }
    }
}
