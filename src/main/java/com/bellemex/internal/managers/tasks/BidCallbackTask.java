/*
 * Forwards a bidding result, whatever its status, to the ad manager's onBiddingDone.
 */
package com.bellemex.internal.managers.tasks;

import com.bellemex.AdInfo;

public class BidCallbackTask extends AdTask
{
    public BidCallbackTask(AdTaskContext adTaskContext)
    {
        super(adTaskContext);
    }

    @Override
    public void execute(AdInfo result)
    {
        this.adManager.onBiddingDone(result);
    }
}
