package com.bellemex;

/**
 * Interface for activity lifecycle management
 */
public interface ActivityLifecycle {
    /**
     * Implementations receive the owning activity's pause, resume and destroy steps.
     */
    public void pause();
    public void resume();
    public void destroy();
}
