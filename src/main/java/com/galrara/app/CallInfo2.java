/*
 * Carries one call's values as plain Java fields, so a state change can travel in a Message to the
 * main thread and the call screen after the native info is gone. BackgroundService matches it
 * against ActiveCall by id and tests the state for a disconnect.
 */
package com.galrara.app;

/**
 * A copy of a pjsua2 CallInfo, made before the native object is freed. state is the
 * pjsip_inv_state value, lastStatusCode the pjsip_status_code value or -1.
 */
public class CallInfo2 {
    /**
     * The same number that ActiveCall.getId() gives for this call; BackgroundService relies on
     * this to match them.
     */
    private int id;
    private int state;
    private String localUri;
    private String remoteUri;
    private String callId;
    private boolean incoming;
    /**
     * Compared against pjsip_status_code values by whoever reads it; -1 is outside them.
     */
    private int lastStatusCode;

    public CallInfo2(int id, int state, String localUri, String remoteUri, String callId,
                     boolean incoming, int lastStatusCode) {
        this.id = id;
        this.state = state;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.callId = callId;
        this.incoming = incoming;
        this.lastStatusCode = lastStatusCode;
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getCallId() {
        return callId;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }
}
