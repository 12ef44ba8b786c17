/*
 * Callbacks that ad script uses to expand, collapse or close the ad and to play video or play and
 * pause audio, with every argument passed as a string.
 */
package com.bellemex.internal.interfaces;

/**
 * Interface notifying about AdJavaScriptHandler 
 *
 */
public interface AdJavaScriptHandler{
	public void expandJS();
	public void collapseJS();
	public void closeJS();
	public void playVideoJS(String videoUrlString, String widthString, String heightString, String topMarginString, String leftMarginString, String navbarValue);
	public void playAudioJS(String audioUrlString, String playType);
	public void pauseAudioJS(String index);
}
