/*
 * Read-only to general callers. The setters are protected, so values are written by subclasses
 * (AudioObject fills all three in its constructor) or by classes in this package.
 */
package com.bellemex.internal.entity;

/**
 * What an ad's audio and video items share: the source url, the name the ad's markers use, and
 * whether it plays by itself.
 */
public abstract class AVMediaObject {

	private String src;
	private String name;
	private boolean autoPlay;

	public String getSrc() {
		return src;
	}

	protected void setSrc(String src) {
		this.src = src;
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	protected void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
}
