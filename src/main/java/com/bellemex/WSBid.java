/*
 * Holds the CPM and currency of a bid, which subclasses fill in through the protected fields, and
 * leaves to them what acceptAndRunAd does to show the winning ad.
 */
package com.bellemex;

/**
 * Represents a request that the ad should be shown
 * and also provides information about how much
 * the ad is worth.
 */
public abstract class WSBid
{
    protected double mCPM;
    protected String mCurrency;

    /**
     * CPM of the bid.
     *
     * @return The CPM of the bid.
     */
    public double getCPM()
    {
        return mCPM;
    }

    /**
     * Currency of the CPM.
     *
     * @return The currency of the bid.
     */
    public String getCurrency()
    {
        return mCurrency;
    }

    /**
     * Notifies the SDK that the winning ad should
     * be accepted and shown.
     */
    public abstract void acceptAndRunAd();
}
