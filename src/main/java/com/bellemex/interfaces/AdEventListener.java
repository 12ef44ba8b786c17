/*
 * Callbacks across an ad's life: loading, loaded with its type, no ad, prefetch status, presenting
 * and presented, dismissing and dismissed with an interstitial-support flag, and closing and
 * closed with the type.
 */
package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;

public interface AdEventListener
{

    /**
     * These two omit public abstract, but interface methods are implicitly both, so they match the
     * rest.
     */
    void onAdClosing(AdSpace adSpace, AdInfo.AdType type);
    void onAdClosed(AdSpace adSpace, AdInfo.AdType type);

    public abstract void onAdLoading(AdSpace adspace);

    public abstract void onAdLoaded(AdSpace adspace, AdInfo.AdType adtype);

    public abstract void onNoAdRecieved(AdSpace adspace);

    public abstract void onPrefetchAd(AdSpace adspace, PrefetchStatus prefetchStatus);

    public abstract void onAdPresenting(AdSpace adspace, boolean adsupportinterstitial, AdInfo.AdType adtype);

    public abstract void onAdPresented(AdSpace adspace, boolean adsupportinterstitial, AdInfo.AdType adtype);

    public abstract void onAdDismissing(AdSpace adspace, boolean adsupportinterstitial, AdInfo.AdType adtype);

    public abstract void onAdDismissed(AdSpace adspace, boolean adsupportinterstitial, AdInfo.AdType adtype);

}
