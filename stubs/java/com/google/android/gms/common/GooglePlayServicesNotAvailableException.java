// Stand-in for the ad service's client (Google Play services), not the real library: the
// exception that its advertising id call declares. Compiled with the SDK, kept out of its jar.
package com.google.android.gms.common;

/**
 * Carries no error code, unlike the library's class, which holds the errorCode it was built with.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
