/*
 * Checks that AdQueueTTLHandler skips queued ads whose ttl has passed and returns the first one
 * still valid, leaving it in the queue for poll.
 */
package com.bellemex.adspace.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bellemex.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdQueueTTLHandlerTest {

	private static AdInfo ad(String adId, int ttlSeconds) throws Exception {
		// ttl is given in seconds; 0 makes an ad outlived as soon as any time passes after it is
		// created.
		return new AdInfo("{\"status\":\"ok\",\"type\":\"normal\",\"adId\":\"" + adId + "\",\"code\":\"<p/>\",\"ttl\":" + ttlSeconds + "}");
	}

	@Test
	public void outlivedAdsAreDroppedForTheFirstOneStillAlive() throws Exception {
		AdQueueHandler queue = new AdQueueHandler();
		queue.addElement(ad("outlived", 0));
		queue.addElement(ad("alive", 60));
		// The sleep makes sure the zero-ttl ad is past its ttl before the handler looks.
		Thread.sleep(5);

		AdQueueTTLHandler handler = new AdQueueTTLHandler(queue);
		assertEquals("alive", handler.getAdInfo().getAdId());
		assertEquals("alive", queue.poll().getAdId());
		assertNull(handler.getAdInfo());
	}
}
