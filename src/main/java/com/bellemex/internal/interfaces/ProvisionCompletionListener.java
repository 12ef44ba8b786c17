/*
 * A no-argument callback, so no success or failure details are passed.
 */
package com.bellemex.internal.interfaces;

/**
 * Told once when provisioning has finished; the listener is then removed.
 */
public interface ProvisionCompletionListener {
	void onProvisionComplete();
}
