package com.bellemex.internal.interfaces;

/**
 * The window is passed as Object, so implementers must cast it to the type they expect.
 */
public interface ModalWindowEventListener {

	/**
	 * Called when the modal window is about to be presented
	 */
	public void onModalPresenting(Object modalWindow);
	
	/**
	 * Called when the modal window has dismissed
	 */
	public void onModalDismissed(Object modalWindow);
}
