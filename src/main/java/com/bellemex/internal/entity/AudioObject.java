/*
 * Sets all three shared fields in the constructor, since the parent's setters are protected, not
 * public.
 */
package com.bellemex.internal.entity;

/**
 * Represents an Ad's audio object, containing the audio's data.
 */
public class AudioObject extends AVMediaObject {

	public AudioObject(String src, String name, boolean autoPlay) {
		this.setSrc(src);
		this.setName(name);
		this.setAutoPlay(autoPlay);
	}
}
