package com.bellemex.internal.interfaces;

/**
 * Interface notifying about MediaPlayer 
 *
 */
public interface AdMediaPlayerListener {

	/**
	 * The flag tells whether the media plays from the cached file.
	 */
	public void onStart(boolean playingFromCache);
	
	public void onPause();
	
	public void onStop();
	
	public void onComplete();
	
	/**
	 * Two integer error codes are passed on as they are; their meaning comes from the caller.
	 */
	public void onError(int what, int extra);
	
}
