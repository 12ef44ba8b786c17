/*
 * Picks an ad to show, first from the queue through AdQueueTTLHandler and only otherwise from a
 * direct network request. Unless the task was cancelled, the result goes to processResultData with
 * a RunAdCallbackAdTask on the UI thread.
 */
package com.bellemex.internal.managers.tasks;

import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.adspace.handlers.AdQueueTTLHandler;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.AdUrlHelper;
import com.bellemex.internal.managers.PerformanceMeasurementManager;

public class RunAdTask extends AsyncTask<Void, Void, AdInfo>
{
    private AdManager adManager;
    private PerformanceMeasurementManager performanceMeasurer;
    private AdQueueTTLHandler adQueueTTLHandler;
    private AdTask runTaskCallback;
    /**
     * Stays null when the ad came from the queue, so processResultData then gets no performance
     * request.
     */
    PerfReq perfReq;

    public RunAdTask(AdTaskContext adTaskContext)
    {
        this.adManager = adTaskContext.getAdManager();
        this.performanceMeasurer = adTaskContext.getPerformanceMeasurer();
        // Reads the queue handler once here, so getAdManager must not return null.
        this.adQueueTTLHandler = new AdQueueTTLHandler(this.adManager.getAdQueueHandler());
        this.runTaskCallback = new RunAdCallbackAdTask(adTaskContext);
    }

    @Override
    protected AdInfo doInBackground(Void... params)
    {
        AdInfo adInfo = adQueueTTLHandler.getAdInfo();
        // A queued ad skips the network request, so no prefetch parameter is set.
        if (adInfo != null)
            return adInfo;
        perfReq = performanceMeasurer.getNewPerfRequest();
        adManager.setExtraURLParameter(AdUrlHelper.URL_PARAMETER_PREFETCH, String.valueOf(AdUrlHelper.URLPrefetchStatus.DIRECT.getStatus()));
        return adManager.requestAd(perfReq);
    }

    protected void onPostExecute(AdInfo result)
    {
        if (!isCancelled())
            adManager.processResultData(runTaskCallback, result, perfReq);
    }
}
