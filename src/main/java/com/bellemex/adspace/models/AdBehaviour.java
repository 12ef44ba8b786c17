/*
 * Bundles the mutable per-ad-space flags and settings that decide how an ad is shown: start and
 * update behaviour, location use, animation and its directions, splash and regulated modes, the
 * lifecycle state and the ad type being dismissed. Only three values come from the caller at
 * construction; the rest start from fixed defaults and change solely through setters, which store
 * their argument with no checks, null included.
 */
package com.bellemex.adspace.models;

import com.bellemex.AdInfo;

public class AdBehaviour {
	private boolean splashAd;
	private boolean regulatedModeEnabled;
	private boolean autoStart;
	private boolean autoUpdate;
	private boolean gpsEnabled;
	private boolean adAnimationEnabled;
	private boolean firstLoad;

	private AdState adState;

	/**
	 * Expand and collapse directions are kept separately; the defaults DOWN and UP are opposites,
	 * but the setters do not keep them paired.
	 */
	private AnimationDirection expandDirection;
	private AnimationDirection collapsedDirection;
	/**
	 * Left unset by the constructor, so it stays null until setCurrentDismissingAdType is called.
	 */
	private AdInfo.AdType currentDismissingAdType;

	public AdBehaviour(boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
		super();
		this.autoStart = autoStart;
		this.autoUpdate = autoUpdate;
		this.gpsEnabled = gpsEnabled;

		// Defaults are: not a splash ad, animation on, first load pending, state UNDEFINED,
		// expanding down and collapsing up, regulated mode off.
		splashAd = false;
		adAnimationEnabled = true;
		// firstLoad starts true and changes only when setFirstLoad is called; nothing in this
		// class clears it.
		firstLoad = true;
		adState = AdState.UNDEFINED;
		expandDirection = AnimationDirection.DOWN;
		collapsedDirection = AnimationDirection.UP;
		regulatedModeEnabled = false;
	}

	public boolean isRegulatedModeEnabled() {
		return regulatedModeEnabled;
	}

	public void setRegulatedModeEnabled(boolean regulatedModeEnabled) {
		this.regulatedModeEnabled = regulatedModeEnabled;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public AnimationDirection getExpandDirection() {
		return expandDirection;
	}

	public void setExpandDirection(AnimationDirection expandDirection) {
		this.expandDirection = expandDirection;
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	public AnimationDirection getCollapsedDirection() {
		return collapsedDirection;
	}

	public void setCollapsedDirection(AnimationDirection collapsedDirection) {
		this.collapsedDirection = collapsedDirection;
	}

	public AdInfo.AdType getCurrentDismissingAdType() {
		return currentDismissingAdType;
	}

	public void setCurrentDismissingAdType(
			AdInfo.AdType currentDismissingAdType) {
		this.currentDismissingAdType = currentDismissingAdType;
	}

	public AdState getAdState() {
		return adState;
	}

	public void setAdState(AdState adState) {
		this.adState = adState;
	}

	public boolean isAdAnimationEnabled() {
		return adAnimationEnabled;
	}

	public void setAdAnimationEnabled(boolean adAnimationEnabled) {
		this.adAnimationEnabled = adAnimationEnabled;
	}

	public boolean isSplashAd() {
		return splashAd;
	}

	public void setSplashAd(boolean splashAd) {
		this.splashAd = splashAd;
	}
}
