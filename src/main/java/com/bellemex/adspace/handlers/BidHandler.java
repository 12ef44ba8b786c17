package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.interfaces.BidRequestListener;
import com.bellemex.internal.managers.ProvisionManager;

/**
 * The BidHandler is a class that is used to handle all of the steps in the requesting a bid process.
 */

public class BidHandler {

    private AdSpaceController adSpaceController;

    public BidHandler(AdSpaceController controller) {
        this.adSpaceController = controller;
    }

    /**
     * This is the entry point to the requesting bids process.
     * It makes all of the checks and handles provisioning before actually firing
     * the request for bids.
     */
    public void requestBids(final String currency, final BidRequestListener bidRequestListener) {
        final ProvisionManager provisionManager = ProvisionManager.sharedInstance(adSpaceController.model().getDeviceInfo());
        // Until provisioning has succeeded and the SDK is enabled, the request is rescheduled by
        // re-entering requestBids. The permission and sid checks run only once provisioned.
        if (!provisionManager.isProvisioned() || !provisionManager.isSdkEnabled()) {
            handleProvision(provisionManager, new Runnable() {
                @Override
                public void run() {
                    requestBids(currency, bidRequestListener);
                }
            });

        } else if (adSpaceController.hasRequiredPermissions() && adSpaceController.checkValidSid()) {
            adSpaceController.model().getAdManager().requestBids(currency, bidRequestListener);
        }

        // This runs on every call, including calls that only schedule a retry.
        adSpaceController.publishExistingExceptionLog();
    }


    public void handleProvision(ProvisionManager provisionManager, Runnable bidTask) {
        // After a failed provision, provisioning restarts and the retry comes 5000 ms later, or is
        // dropped once the maximum tries are reached. In any other state it is polled every 500
        // ms.
        if (provisionManager != null && provisionManager.getProvisionState() == ProvisionManager.ProvisionState.FAILED) {
            provisionManager.provision();
            if (!provisionManager.isMaxProvisionerTryReached()) {
                adSpaceController.getAdUiHandler().postDelayed(bidTask, 5000L);
            }
        } else {
            adSpaceController.getAdUiHandler().postDelayed(bidTask, 500L);
        }
    }

}
