/*
 * Methods that ad script calls by MRAID name: logging, expand, close, open, resize, orientation
 * and resize properties, video playback, storing a picture and adding calendar entries. Only two
 * return values to the script: the orientation as an int and the current position as a string.
 */
package com.bellemex.internal.interfaces;

/**
 * Interface notifying about MraidScriptHandler Properties
 *
 */
public interface MraidScriptHandler {
	public void mraid_log(String logString);
	public void mraid_expand(String urlString);
	public void mraid_setExpandProperties(String propertiesJson);
	public void mraid_close();
	public void mraid_open(String urlString);
	public void mraid_resize();
	public void mraid_setOrientationProperties(String optionsJson);
	public void mraid_setResizeProperties(String widthString, String heightString);
	public void mraid_playVideo(String videoUrl);
	public void mraid_storePicture(String pictureUrl);
	public void mraid_createCalendarEntry(String eventAsJSON);
	public int mraid_getOrientation();
	public String mraid_getCurrentPosition();
}
