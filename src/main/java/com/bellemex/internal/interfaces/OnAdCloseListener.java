/*
 * Carries no arguments, so each listener must know its own ad.
 */
package com.bellemex.internal.interfaces;

/**
 * Told when the user taps an ad's close button.
 */
public interface OnAdCloseListener {
	void onAdClose();
}
