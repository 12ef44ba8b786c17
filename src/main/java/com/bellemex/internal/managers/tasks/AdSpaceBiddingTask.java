/*
 * Runs a header-bidding ad request off the UI thread and routes its outcome to the ad manager.
 * doInBackground sets three things on the shared AdManager before requestAd reads them: it marks
 * the request as direct, turns on the hb flag and adds a currency when one is given. onPostExecute
 * sends OK results through processResultData with a BidCallbackTask. Any other status goes
 * straight to that callback, which reports to onBiddingDone.
 */
package com.bellemex.internal.managers.tasks;

import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.AdUrlHelper;
import com.bellemex.internal.managers.PerformanceMeasurementManager;
import com.bellemex.internal.util.StringUtils;

public class AdSpaceBiddingTask extends AsyncTask<Void, Void, AdInfo>
{
    private AdManager adManager;
    private PerformanceMeasurementManager performanceMeasurer;
    private AdTask bidTaskCallback;
    private String bidCurrency;
    /**
     * Created in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so it
     * is set by then.
     */
    private PerfReq perfReq;

    public AdSpaceBiddingTask(String bidCurrency, AdTaskContext adTaskContext)
    {
        this.adManager = adTaskContext.getAdManager();
        this.performanceMeasurer = adTaskContext.getPerformanceMeasurer();
        this.bidTaskCallback = new BidCallbackTask(adTaskContext);
        this.bidCurrency = bidCurrency;
    }

    @Override
    protected AdInfo doInBackground(Void... data)
    {
        perfReq = performanceMeasurer.getNewPerfRequest();
        this.adManager.setExtraURLParameter(AdUrlHelper.URL_PARAMETER_PREFETCH, String.valueOf(AdUrlHelper.URLPrefetchStatus.DIRECT.getStatus()));
        this.adManager.setExtraURLParameter("hb", "1");
        if (!StringUtils.isBlank(bidCurrency))
            this.adManager.setExtraURLParameter("hb.currency", bidCurrency);
        return adManager.requestAd(perfReq);
    }

    protected void onPostExecute(AdInfo result)
    {
        if (!isCancelled())
            if (result.getStatus() == AdInfo.AdStatus.OK)
                adManager.processResultData(bidTaskCallback, result, perfReq);
            else
                bidTaskCallback.execute(result);
    }
}
