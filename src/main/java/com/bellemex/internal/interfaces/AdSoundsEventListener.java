package com.bellemex.internal.interfaces;

/**
 * Listener that AdSounds sets on an ad space.
 */
public interface AdSoundsEventListener {
}
