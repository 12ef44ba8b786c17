/*
 * Makes sure the ad to be run is in the queue, then asks the manager to run it.
 */
package com.bellemex.internal.managers.tasks;

import com.bellemex.AdInfo;

public class RunAdCallbackAdTask extends AdTask
{
    public RunAdCallbackAdTask(AdTaskContext adTaskContext)
    {
        super(adTaskContext);
    }

    @Override
    public void execute(AdInfo result)
    {
        // Without a manager or queue handler nothing happens, not even onRunAd.
        if (adManager != null && adManager.getAdQueueHandler() != null)
        {
            // A queued ad that is run is already at the head.
            if (result != adManager.getAdQueueHandler().getNextElement())
                adManager.getAdQueueHandler().addElement(result);
            adManager.onRunAd();
        }
    }
}
