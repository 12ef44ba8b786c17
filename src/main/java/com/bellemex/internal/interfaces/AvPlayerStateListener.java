/*
 * Callbacks for a media player starting, completing or stopping, each tagged with the kind of
 * media.
 */
package com.bellemex.internal.interfaces;

import com.bellemex.adspace.models.MediaType;

/**
 * Interface notifying about AvPlayerState 
 *
 */
public interface AvPlayerStateListener {

	public void onMediaStarting(MediaType mediaType);

	public void onMediaCompleted(MediaType mediaType);

	public void onMediaStopped(MediaType mediaType);
	
}
