/*
 * Mutable record of one ad response, covering status, type, identifiers, timing, animations,
 * layout, content, bid and display flags. Every field is set one by one through its setter after
 * the no-argument constructor. Until then, objects and enums are null, numbers are 0 and flags are
 * false. No method here checks the values or relates one to another.
 */
package com.bellemex.internal.entity;

import com.bellemex.AdInfo;

public class AdRootObject {

	/**
	 * Null until set, so readers must handle a record whose status was never filled in.
	 */
	private AdInfo.AdStatus status;
	private AdInfo.AdType type;
	/**
	 * Exposed as getRequestId and setRequestId, not under the field's name.
	 */
	private String reqId;
	private String adId;
	private String code;
	private String errorText;
	private int updateFrequency;
	/**
	 * Kept as a String, unlike the int updateFrequency, so any numeric use needs parsing by the
	 * caller.
	 */
	private String locationCacheUpdateFrequency;
	private int showTime;
	/**
	 * The Ms suffix marks milliseconds; showTime carries no unit in its name.
	 */
	private long passiveTimeMs;
	/**
	 * Stored separately from ttl, and no expiry is computed here, so any check that combines
	 * receive time and ttl belongs to callers.
	 */
	private long adReceiveTime;
	private long ttl;
	private boolean vibration;
	/**
	 * Both animation types stay null unless set, separately from the fade flags below.
	 */
	private AdInfo.AdAnimationType inAnimation;
	private AdInfo.AdAnimationType outAnimation;
	/**
	 * Fade flags default to false and are read through shouldFadeIn and shouldFadeOut, not through
	 * get-style names.
	 */
	private boolean shouldFadeInAnimation = false;
	private boolean shouldFadeOutAnimation = false;
	/**
	 * Null when the response carried no layout.
	 */
	private AdLayoutObject adLayoutObject;
	/**
	 * Null unless the ad was bid on; its own handler must be attached before it can run the ad.
	 */
	private WSBidObject bidObject;
	private String contentType;
	/**
	 * May be null; the guarantee of non-null audio and video lists starts only once an
	 * AdContentObject exists.
	 */
	private AdContentObject contentObject;
	private boolean transparent;
	private boolean clickToContinue;
	/**
	 * Read through isMraidAd and written through setMraidAd.
	 */
	private boolean isMraid = false;

	/**
	 * Explicitly null; stays so unless setSpeechKitInfo is called.
	 */
	private SpeechKitInfo speechKitInfo = null;

	public AdRootObject() {
	}

	public AdInfo.AdStatus getStatus() {
		return status;
	}

	public void setStatus(AdInfo.AdStatus status) {
		this.status = status;
	}

	public AdInfo.AdType getType() {
		return type;
	}

	public void setType(AdInfo.AdType type) {
		this.type = type;
	}

	public String getRequestId() {
		return reqId;
	}

	public void setRequestId(String reqId) {
		this.reqId = reqId;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public int getUpdateFrequency() {
		return updateFrequency;
	}

	public void setUpdateFrequency(int updateFrequency) {
		this.updateFrequency = updateFrequency;
	}

	public String getLocationCacheUpdateFrequency() {
		return locationCacheUpdateFrequency;
	}

	public void setLocationCacheUpdateFrequency(
			String locationCacheUpdateFrequency) {
		this.locationCacheUpdateFrequency = locationCacheUpdateFrequency;
	}

	public int getShowTime() {
		return showTime;
	}

	public void setShowTime(int showTime) {
		this.showTime = showTime;
	}

	public long getPassiveTimeMs() {
		return passiveTimeMs;
	}

	public void setPassiveTimeMs(long passiveTimeMs) {
		this.passiveTimeMs = passiveTimeMs;
	}

	/**
	 * The TTL accessors use an uppercase suffix, unlike the field name.
	 */
	public long getTTL() {
		return ttl;
	}

	public void setTTL(long value) {
		this.ttl = value;
	}

	public long getAdReceiveTime() {
		return adReceiveTime;
	}

	public void setAdReceiveTime(long receiveTime) {
		this.adReceiveTime = receiveTime;
	}

	/**
	 * Boolean getters here use the get prefix instead of is.
	 */
	public boolean getVibration() {
		return vibration;
	}

	public void setVibration(boolean vibration) {
		this.vibration = vibration;
	}

	public AdInfo.AdAnimationType getInAnimation() {
		return inAnimation;
	}

	public void setInAnimation(AdInfo.AdAnimationType inAnimation) {
		this.inAnimation = inAnimation;
	}

	public AdInfo.AdAnimationType getOutAnimation() {
		return outAnimation;
	}

	public void setOutAnimation(AdInfo.AdAnimationType outAnimation) {
		this.outAnimation = outAnimation;
	}

	public AdLayoutObject getAdLayoutObject() {
		return this.adLayoutObject;
	}

	public void setAdLayoutObject(AdLayoutObject adLayoutObject) {
		this.adLayoutObject = adLayoutObject;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public AdContentObject getContentObject() {
		return this.contentObject;
	}

	public void setContentObject(AdContentObject contentObject) {
		this.contentObject = contentObject;
	}

	public boolean getTransparent() {
		return this.transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public boolean getClickToContinue() {
		return this.clickToContinue;
	}

	public void setClickToContinue(boolean clickToContinue) {
		this.clickToContinue = clickToContinue;
	}

	public boolean shouldFadeIn() {
		return this.shouldFadeInAnimation;
	}

	public void setShouldFadeInAnimation(boolean shouldFadeInAnimation) {
		this.shouldFadeInAnimation = shouldFadeInAnimation;
	}

	public boolean shouldFadeOut() {
		return this.shouldFadeOutAnimation;
	}

	public void setShouldFadeOutAnimation(boolean shouldFadeOutAnimation) {
		this.shouldFadeOutAnimation = shouldFadeOutAnimation;
	}

	public boolean isMraidAd() {
		return this.isMraid;
	}

	public void setMraidAd(boolean isMraid) {
		this.isMraid = isMraid;
	}

	public SpeechKitInfo getSpeechKitInfo() {
		return this.speechKitInfo;
	}

	public void setSpeechKitInfo(SpeechKitInfo info) {
		this.speechKitInfo = info;
	}

	public WSBidObject getBidObject() {
		return bidObject;
	}

	public void setBidObject(WSBidObject bidObject) {
		this.bidObject = bidObject;
	}
}
