/*
 * Callbacks that report an ad space's progress: no ad, loading, loaded with its ad type, running
 * an ad, prefetch status, and errors with their source, type, message and exception.
 */
package com.bellemex.internal.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;

/**
 * Interface used to listen to actions from AdSpace 
 * 
 */
public interface AdSpaceActionHandler {

	void onNoAd();

	void onRunAd(AdInfo adInfo);

	void onAdLoading();

	void onAdLoaded(AdInfo.AdType adType);

	void onPrefetchAd(PrefetchStatus ps);

	public void onErrorRaised(Object source, ExceptionTypes exceptionType, String message, Exception e);

}
