package com.bellemex.internal.interfaces;

/**
 * 
 * Interface which pass events regarding the internal browser modal view life cycle,
 * in  order to re-enable the WS AdView which has been paused on browser's launch 
 *
 */
public interface ModalViewEventListener {
	
	/**
	 * The shown and dismissed calls bracket the time the ad view stays paused.
	 */
	public void onModalViewShown();
	
	public void onModalViewDismissed();

}
