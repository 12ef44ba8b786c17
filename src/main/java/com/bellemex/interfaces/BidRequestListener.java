/*
 * Single callback delivering a bid result together with a WSBidException.
 */
package com.bellemex.interfaces;

import com.bellemex.WSBid;
import com.bellemex.exception.WSBidException;

public interface BidRequestListener
{

	public abstract void onBidReceived(WSBid bid, WSBidException exception);
}
