/*
 * Holds one process-wide flag, set after the contacts sync finishes, in a lazily created
 * singleton.
 */
package com.galrara.sync;

/**
 * Whether the device's contacts have been copied into the database at least once in this process.
 */
public class SyncState {

    private static SyncState instance = null;
    /**
     * Volatile because the sync sets it on the main thread while other threads may read it.
     */
    private volatile boolean synced = false;

    private SyncState() {
    }

    public static synchronized SyncState getInstance() {
        if (instance == null) {
            instance = new SyncState();
        }
        return instance;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
