package com.bellemex.internal.interfaces;

/**
 * Interface used to notify about the splash being closed.
 *
 */
public interface WSSplashListener {
    /**
     * Closing comes before closed, so work that needs the splash still present belongs in the
     * first call.
     */
    void onSplashClosing();
    void onSplashClosed();
}
