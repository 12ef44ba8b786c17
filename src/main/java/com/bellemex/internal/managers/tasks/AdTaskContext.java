/*
 * Every field is final and set on construction, so tasks handed the same context share one file
 * cache and one performance measurer. The getters return those same objects each time.
 */
package com.bellemex.internal.managers.tasks;

import android.content.Context;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.FileCacheManager;
import com.bellemex.internal.managers.PerformanceMeasurementManager;

/**
 * The resources an ad manager's tasks share: the manager, its context, the device, the media file
 * cache and the request performance measurer.
 */
public class AdTaskContext
{
    private final AdManager adManager;
    private final Context context;
    private final DeviceInfo deviceInfo;
    private final FileCacheManager fileCacheManager;
    /**
     * Built together with the context and needs no arguments, so each AdTaskContext starts with a
     * fresh measurer.
     */
    private final PerformanceMeasurementManager performanceMeasurer = new PerformanceMeasurementManager();

    public AdTaskContext(AdManager adManager, Context context, DeviceInfo deviceInfo)
    {
        this.adManager = adManager;
        this.context = context;
        this.deviceInfo = deviceInfo;
        // Built from the same context and DeviceInfo that the getters return, so the cache and the
        // tasks work from one device view.
        this.fileCacheManager = new FileCacheManager(context, deviceInfo);
    }

    public AdManager getAdManager()
    {
        return adManager;
    }

    public Context getAdManagerContext()
    {
        return context;
    }

    public DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public FileCacheManager getFileCacheManager()
    {
        return fileCacheManager;
    }

    public PerformanceMeasurementManager getPerformanceMeasurer()
    {
        return performanceMeasurer;
    }
}
