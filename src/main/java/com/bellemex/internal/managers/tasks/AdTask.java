/*
 * Subclasses take the shared AdManager from the context when they are built, then receive each
 * finished ad through execute.
 */
package com.bellemex.internal.managers.tasks;

import com.bellemex.AdInfo;
import com.bellemex.internal.managers.AdManager;

/**
 * What an ad task does with the ad that its request brought back.
 */
public abstract class AdTask
{
    protected AdManager adManager;

    public AdTask(AdTaskContext adTaskContext)
    {
        this.adManager = adTaskContext.getAdManager();
    }

    public abstract void execute(AdInfo result);
}
