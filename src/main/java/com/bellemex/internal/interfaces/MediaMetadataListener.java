/*
 * One callback delivering a map of untyped Objects, so each value must be cast by key.
 */
package com.bellemex.internal.interfaces;

import java.util.HashMap;

/**
 * Receives the metadata read from a media url, by key ("title", "artist", ... and "allData").
 */
public interface MediaMetadataListener {
	void onMetadataAvailable(HashMap<String, Object> metadata);
}
