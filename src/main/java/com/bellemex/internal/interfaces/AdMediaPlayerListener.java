package com.bellemex.internal.interfaces;

/**
 * Interface notifying about MediaPlayer 
 *
 */
public interface AdMediaPlayerListener {

	/**
	 * The mute flag reports the audio state the playback starts with.
	 */
	public void onStart(boolean mute);
	
	public void onPause();
	
	public void onStop();
	
	public void onComplete();
	
	/**
	 * Two integer error codes are passed on as they are; their meaning comes from the caller.
	 */
	public void onError(int what, int extra);
	
}
