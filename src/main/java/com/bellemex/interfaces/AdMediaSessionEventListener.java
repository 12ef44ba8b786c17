/*
 * Callbacks marking the start and finish of an ad's media session.
 */
package com.bellemex.interfaces;

import com.bellemex.AdSpace;

public interface AdMediaSessionEventListener
{

	public abstract void onMediaSessionStarting(AdSpace adspace);

	public abstract void onMediaSessionFinished(AdSpace adspace);

}
