/*
 * Callbacks AdPlayer invokes when playback starts, completes, or fails.
 */
package com.galrara.ad;

public interface PlaybackListener {
    void onPlaybackStart();
    void onComplete();
    void onError();
}
