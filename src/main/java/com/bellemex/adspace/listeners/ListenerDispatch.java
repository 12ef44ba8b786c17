/*
 * Holds the single current listener for each kind of ad event so that other code can look one up
 * before publishing to it. Each slot keeps one reference: a setter replaces whatever was there,
 * and a getter returns null until its setter has run or after resetListeners. Callers therefore
 * must check for null before dispatching, and resetListeners is the one step that clears every
 * slot at once.
 */
package com.bellemex.adspace.listeners;

import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;

public class ListenerDispatch {

	/**
	 * Each field is one slot, not a list, so registering a second listener of the same kind drops
	 * the first.
	 */
	private AdEventListener adEventListener;

	private AdAnimationEventListener animationEventListener;

	private AdErrorEventListener errorEventListener;

	private AdMediaEventListener mediaEventListener;

	private AdSoundsEventListener adSoundsEventListener;
	
	private AdMediaSessionEventListener adMediaSessionEventListener;

	public AdEventListener getAdEventListener() {
		return adEventListener;
	}

	public void setAdEventListener(AdEventListener adEventListener) {
		this.adEventListener = adEventListener;
	}

	public AdAnimationEventListener getAnimationEventListener() {
		return animationEventListener;
	}

	public void setAnimationEventListener(
			AdAnimationEventListener animationEventListener) {
		this.animationEventListener = animationEventListener;
	}

	public AdErrorEventListener getErrorEventListener() {
		return errorEventListener;
	}

	public void setErrorEventListener(AdErrorEventListener errorEventListener) {
		this.errorEventListener = errorEventListener;
	}

	public AdMediaEventListener getMediaEventListener() {
		return mediaEventListener;
	}

	public void setMediaEventListener(AdMediaEventListener mediaEventListener) {
		this.mediaEventListener = mediaEventListener;
	}

	public AdSoundsEventListener getAdSoundsEventListener() {
		return adSoundsEventListener;
	}

	public void setAdSoundsEventListener(
			AdSoundsEventListener adSoundsEventListener) {
		this.adSoundsEventListener = adSoundsEventListener;
	}
	
	public AdMediaSessionEventListener getMediaSessionEventListener() {
		return adMediaSessionEventListener;
	}

	public void setMediaSessionEventListener(
			AdMediaSessionEventListener adMediaSessionEventListener) {
		this.adMediaSessionEventListener = adMediaSessionEventListener;
	}

	/**
	 * Resets all listeners to null.
	 */
	public void resetListeners() {
		// Every listener field is nulled, the media-session one included; a later getter call
		// returns null until the matching setter runs again.
		adSoundsEventListener = null;
		mediaEventListener = null;
		errorEventListener = null;
		animationEventListener = null;
		adEventListener = null;
		adMediaSessionEventListener = null;
		
	}
}
