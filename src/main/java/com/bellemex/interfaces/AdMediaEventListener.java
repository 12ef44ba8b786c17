/*
 * Deprecated callbacks reporting that an ad's media is starting, has stopped or has completed,
 * each with its MediaType.
 */
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.MediaType;

@Deprecated
public interface AdMediaEventListener
{
	@Deprecated
	public abstract void onMediaStarting(AdSpace adspace, MediaType mediatype);

	@Deprecated
	public abstract void onMediaStopped(AdSpace adspace, MediaType mediatype);

	@Deprecated
	public abstract void onMediaCompleted(AdSpace adspace, MediaType mediatype);

}
