/*
 * Two arguments: the id string and an Exception for any failure, either of which may be null.
 */
package com.bellemex.internal.linking;

/**
 * Receives the advertising id (or the ANDROID_ID fallback), or null when neither was found.
 */
public interface AdvertisingIdStatusListener {
	void onIdRetrieved(String adId, Exception e);
}
