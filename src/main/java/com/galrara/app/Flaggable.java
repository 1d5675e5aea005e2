package com.galrara.app;

/**
 * Something that can be started and stopped, such as the ringer of a call.
 */

public interface Flaggable {
    /**
     * Each returns whether it succeeded, so each one must be checked on its own.
     */
    public boolean start();
    public boolean stop();
}
