package com.bellemex.internal.managers.tasks;

import com.bellemex.AdInfo;

public class RunAdCallbackAdTask extends AdTask
{
    public RunAdCallbackAdTask(AdTaskContext manager)
    {
        super(manager);
    }

    @Override
    public void execute(AdInfo result)
    {
        if (adManager != null && adManager.getAdQueueHandler() != null)
        {
            adManager.getAdQueueHandler().addElement(result);
            adManager.onRunAd();
        }
    }
}
