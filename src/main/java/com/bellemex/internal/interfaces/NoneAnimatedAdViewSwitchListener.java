package com.bellemex.internal.interfaces;

/**
 * Interface used to listen to notifications regarding a banner's state
 * while it is being swapped with another one (when using ViewSwitcher).
 * 
 */
public interface NoneAnimatedAdViewSwitchListener {
	/**
	 * Called before the new item is shown at the center of the screen.
	 */
	public void onAdPresenting();
		
	/**
	 * Called when the new item has been shown at the center of the screen.
	 */
	public void onAdPresented();
	
	/** 
	 * Called before the old item is removed from the center of the screen.
	 */
	public void onAdDismissing();
	
	/** 
	 * Called when the old item has been removed from the center of the screen.
	 */
	public void onAdDismissed();
}
