/*
 * A single-method hook whose only data is the isRequested flag.
 */
package com.bellemex.internal.capability;

/**
 * Told just before a capability asks the system for its permission.
 */
public interface PermissionRequestCallback {
	void onRequestPermission(boolean isRequested);
}
