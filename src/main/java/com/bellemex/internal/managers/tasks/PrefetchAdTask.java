/*
 * Loads one ad ahead of time for the ad manager's queue. It gives up when the manager, its queue
 * handler or free queue space is missing. Otherwise it marks the request as a prefetch and
 * requests the ad with a fresh performance request. All the work runs inside doInBackground,
 * including processResultData with a PrefetchCallbackAdTask, so that callback path starts on the
 * background thread.
 */
package com.bellemex.internal.managers.tasks;

import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.exception.QueueOverflowException;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.AdUrlHelper;

public class PrefetchAdTask extends AsyncTask<Void, Void, Void>
{
    private final PrefetchCallbackAdTask prefetchTaskCallback;
    private final AdManager adManager;
    private AdTaskContext adTaskContext;

    public PrefetchAdTask(AdTaskContext adTaskContext)
    {
        this.adTaskContext = adTaskContext;
        adManager = adTaskContext.getAdManager();
        prefetchTaskCallback = new PrefetchCallbackAdTask(adTaskContext);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // If there is no queue or the queue is full, publish an error event and exit
        if (adManager == null || adManager.getAdQueueHandler() == null || adManager.getAdQueueHandler().isQueueFull())
        {
            // With no manager there is nowhere to publish the overflow error, so the task just
            // ends.
            if (adManager != null)
                adManager.publishErrorRaised(new QueueOverflowException());
            return null;
        }
        PerfReq perfReq = adTaskContext.getPerformanceMeasurer().getNewPerfRequest();
        adManager.setExtraURLParameter(AdUrlHelper.URL_PARAMETER_PREFETCH, String.valueOf(AdUrlHelper.URLPrefetchStatus.PREFETCH.getStatus()));
        AdInfo adInfo = adManager.requestAd(perfReq);
        if (!isCancelled())
            adManager.processResultData(prefetchTaskCallback, adInfo, perfReq);
        return null;
    }
}
