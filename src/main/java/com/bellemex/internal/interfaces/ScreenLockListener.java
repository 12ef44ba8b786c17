/*
 * A single callback whose only input is the screen-on flag.
 */
package com.bellemex.internal.interfaces;

/**
 * Told on each window focus change of a video view, with whether the screen is on.
 */
public interface ScreenLockListener {
	void onLocked(boolean isScreenOn);
}
