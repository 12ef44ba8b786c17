/*
 * Skips past expired ads at the head of the shared AdQueueHandler. It then hands back the first ad
 * that is still fresh without removing it, or null once the queue is empty.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.Constants;

/**
 * Gives the next queued ad that has not outlived its ttl (in seconds from its receipt), left at the
 * head of the queue for the run to take; the outlived ones before it are dropped.
 */
public class AdQueueTTLHandler {

    private final AdQueueHandler adQueueHandler;

    public AdQueueTTLHandler(AdQueueHandler adQueueHandler) {
        this.adQueueHandler = adQueueHandler;
    }

    public AdInfo getAdInfo() {
        AdInfo adInfo;
        while ((adInfo = adQueueHandler.getNextElement()) != null) {
            long age = System.currentTimeMillis() - adInfo.getAdReceiveTime();
            // The ttl is in seconds and the age in milliseconds, so the ttl is scaled before the
            // comparison. With a ttl of 30, an ad that is exactly 30 s old is still returned,
            // because the test is <=.
            if (age <= adInfo.getAdTTL() * Constants.SECOND_TO_MILISECOND_CONVERSION_UNIT) {
                return adInfo;
            }
            // getNextElement leaves the ad in the queue, so the expired ad must be removed here.
            // Without the poll the loop would see the same ad forever.
            adQueueHandler.poll();
        }
        return null;
    }
}
