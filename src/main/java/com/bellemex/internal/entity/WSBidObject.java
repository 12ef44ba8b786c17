/*
 * A bid with a CPM and currency, stored in the inherited mCPM and mCurrency, tied to the ad it
 * would run. The action handler is held only weakly, so the bid alone doesn't keep it alive.
 * Accepting the bid passes the stored ad info to that handler if it still exists.
 */
package com.bellemex.internal.entity;

import com.bellemex.AdInfo;
import com.bellemex.WSBid;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;

import java.lang.ref.WeakReference;

public class WSBidObject extends WSBid {

	private WeakReference<AdSpaceActionHandler> weakAdSpaceActionHandler;
	private AdInfo adInfo;

	public WSBidObject(double CPM, String currency, AdInfo adInfo) {
		mCPM = CPM;
		mCurrency = currency;
		this.adInfo = adInfo;
	}

	/**
	 * Accept this bid and hand the ad to the action handler, if it is still alive.
	 */
	@Override
	public void acceptAndRunAd() {
        // setAdSpaceActionHandler must be called first: before that the reference is null, and
        // this line throws NullPointerException.
        AdSpaceActionHandler adSpaceActionHandler = weakAdSpaceActionHandler.get();
        // A handler that has been garbage-collected makes acceptance a silent no-op.
        if (adSpaceActionHandler != null) {
            adSpaceActionHandler.onRunAd(adInfo);
        }
    }
	
	public void setAdSpaceActionHandler(AdSpaceActionHandler adSpaceActionHandler) {
        // Each call replaces the previous reference, so only the last handler set receives
        // onRunAd.
        weakAdSpaceActionHandler = new WeakReference<AdSpaceActionHandler>(adSpaceActionHandler);
    }
}
