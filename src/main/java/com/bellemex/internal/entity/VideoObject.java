/*
 * A video item of an ad. The source, auto-play flag and name go through setters inherited from
 * AVMediaObject. Full-screen, width, height and closable are held here. All are set once in the
 * constructor and can't change later, because the local setters are private. Width and height stay
 * unparsed strings.
 */
package com.bellemex.internal.entity;

/**
 * Represents an Ad's videoObject objects, containing the video's data.
 * 
 */
public class VideoObject extends AVMediaObject {

	private boolean fullScreen;
	private String width;
	private String height;
	private boolean closable;

	public VideoObject(String src, boolean fullScreen, String width,
			String height, boolean closable, boolean autoPlay, String name) {
		this.setSrc(src);
		this.setFullScreen(fullScreen);
		this.setWidth(width);
		this.setHeight(height);
		this.setClosable(closable);
		this.setAutoPlay(autoPlay);
		this.setName(name);
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	private void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public String getWidth() {
		return width;
	}

	private void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	private void setHeight(String height) {
		this.height = height;
	}

	public boolean isClosable() {
		return closable;
	}

	private void setClosable(boolean closable) {
		this.closable = closable;
	}

}
