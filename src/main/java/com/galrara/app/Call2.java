/*
 * Holds a call's media kind and its state, both fixed at construction. Only the state can be read
 * back, and the nested enums list the allowed values.
 */
package com.galrara.app;

public class Call2 {
    private MediaType mediaType;
    private CallState state;

    enum MediaType {
        AUDIO,
        VIDEO
    }

    enum CallState {
        NONE,
        ACTIVE,
        ERROR,
        LOCAL_HOLD,
        REMOTE_HOLD
    }

    public Call2(MediaType mediaType, CallState state) {
        this.mediaType = mediaType;
        this.state = state;
    }

    public CallState getState() {
        return state;
    }

}
