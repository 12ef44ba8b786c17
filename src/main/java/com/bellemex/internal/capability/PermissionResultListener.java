/*
 * Mirrors the Activity callback's signature, so an Activity can forward its three arguments
 * unchanged.
 */
package com.bellemex.internal.capability;

/**
 * Receives the result of a runtime permission request, as the Activity received it.
 */
public interface PermissionResultListener {
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
