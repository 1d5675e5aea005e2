// Stand-in for Twitter core (SessionManager): keeps the active session in memory.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T activeSession = null;

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
