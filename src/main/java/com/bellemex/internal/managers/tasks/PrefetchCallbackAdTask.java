/*
 * Stores a prefetched ad in the queue, caches its media when it can and publishes a PrefetchStatus
 * for the outcome. An ad without media reports NO_MEDIA, and media that is already cached reports
 * MEDIA_CACHED. Otherwise accessible storage and a successful insert lead to a download and
 * MEDIA_CACHED; anything else reports MEDIA_NOT_CACHED. A WSException is republished as is and any
 * other exception as SDK_ERROR.
 */
package com.bellemex.internal.managers.tasks;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.WSException;
import com.bellemex.internal.managers.FileCacheManager;
import com.bellemex.internal.util.IOUtils;

public class PrefetchCallbackAdTask extends AdTask
{
    private FileCacheManager fileCacheManager;
    private Context context;

    public PrefetchCallbackAdTask(AdTaskContext adTaskContext)
    {
        super(adTaskContext);
        this.fileCacheManager = adTaskContext.getFileCacheManager();
        this.context = adTaskContext.getAdManagerContext();
    }

    @Override
    public void execute(AdInfo result)
    {
        if (adManager == null)
            return;

        try
        {
            // The ad is queued before any caching, so it stays queued even when caching fails or
            // throws.
            if (adManager.getAdQueueHandler() != null)
                adManager.getAdQueueHandler().addElement(result);
            if (result.hasMediaContent())
            {
                if (!fileCacheManager.isCached(result))
                {
                    // insert is only tried when storage is accessible, since && stops at the first
                    // false operand.
                    if (IOUtils.isLocalStorageAccessible(context) && fileCacheManager.insert(result))
                    {
                        fileCacheManager.downloadMediaFiles(result);
                        adManager.publishPrefetchAd(PrefetchStatus.MEDIA_CACHED);
                    } else
                    {
                        adManager.publishPrefetchAd(PrefetchStatus.MEDIA_NOT_CACHED);
                    }
                } else
                {
                    adManager.publishPrefetchAd(PrefetchStatus.MEDIA_CACHED);
                }
            } else
            {
                adManager.publishPrefetchAd(PrefetchStatus.NO_MEDIA);
            }
        } catch (WSException exp)
        {
            adManager.publishErrorRaised(exp);
        } catch (Exception exp)
        {
            adManager.publishErrorRaised(ExceptionTypes.SDK_ERROR, exp.getMessage(), exp);
        }
    }
}
