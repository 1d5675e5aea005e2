package com.galrara.app;

/**
 * This interface flags everything can be either enabled or disabled or ready or not (without referring to physical layer one)
 */

public interface Flaggable {
    /**
     * Enabled and ready are reported by separate methods, so each one must be checked on its own.
     */
    public boolean isEnabled();
    public boolean isReady();
}
