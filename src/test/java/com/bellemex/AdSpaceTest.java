/*
 * Drives AdSpace through the calls an app makes: construction with a sid and two flags,
 * prefetchAd, runAd, pause and resume, closeAd and requestBids. Each test then checks three
 * things: what reached the AdService's "/map/engine/sdk" endpoint, what the shared Listener wrote
 * down, and what the ad's web view was handed. setUp gives every test a fresh host Activity, and
 * startHost also starts and resets AdService. Simulated time moves only when a test idles or steps
 * the main looper, while network work runs on real threads, which is why tests mix Thread.sleep
 * with looper idling.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.adRequestsBeyond;
import static com.bellemex.AdSpaceTestSupport.addAdSpace;
import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.loadedHtml;
import static com.bellemex.AdSpaceTestSupport.rpc;
import static com.bellemex.AdSpaceTestSupport.shownWebView;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.exception.WSBidException;
import com.bellemex.interfaces.BidRequestListener;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.views.WSWebView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.adservice.AdService;

/**
 * The ad space's jobs, started as an app starts them, against the stand-in ad service.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSpaceTest {

	private Activity activity;
	/**
	 * JUnit makes a new test instance for every test method, so heard and errors start empty in
	 * each test.
	 */
	private final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener();

	@Before
	public void setUp() throws Exception {
		// The host is granted INTERNET and ACCESS_NETWORK_STATE; a test that needs more calls
		// startHost again and replaces this Activity.
		activity = startHost();
	}

	@Test
	public void adSpaceFromCodeShowsABanner() throws Exception {
		// As the tests use them, a true second flag has the space request an ad as soon as it is
		// added, and a true third flag goes with a repeating update cycle; with both false,
		// nothing is requested until prefetchAd or runAd.
		AdSpace adSpace = new AdSpace(activity, "banner", true, false);
		// Extra parameters travel with the ad request: the assertion below reads "campaign" back
		// from the recorded request's params.
		adSpace.setExtraParameter("campaign", "winter");
		addAdSpace(activity, adSpace, listener);

		// finishLoading waits for the HTML containing "Banner ad" and then fires the page-started
		// and page-finished callbacks; "presented" is only waited for after that.
		finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));

		List<AdService.Received> requests = AdService.requests("/map/engine/sdk");
		assertEquals("banner", requests.get(0).params.get("sid"));
		assertEquals("winter", requests.get(0).params.get("campaign"));
		assertTrue(loadedHtml(shownWebView(adSpace)).contains("Banner ad"));
		// The exact list pins the order of the four ad callbacks and shows that no error or
		// prefetch callback came in between.
		assertEquals(Arrays.asList("loading", "loaded", "presenting", "presented"), listener.heard);
	}

	/**
	 * The ad's page has the ad engine's http origin, not a file one: no file page's script gets at other
	 * origins, and a secure page in the ad view loads no plain-http script.
	 */
	@Test
	public void adWebViewGivesFilePagesNoUniversalAccessAndSecurePagesNoPlainScripts() throws Exception {
		WSWebView webView = finishLoading(addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener), "Banner ad");
		waitFor(listener.hears("presented"));
		assertEquals("http://adengine.example", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
	}

	@Test
	public void prefetchQueuesAnAdAndCachesItsMedia() throws Exception {
		// Adds WRITE_EXTERNAL_STORAGE and a mounted external storage; with these in place the
		// video prefetch is expected to report MEDIA_CACHED, where the banner tests report
		// NO_MEDIA.
		activity = startHost(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "video", false, false), listener);
		adSpace.prefetchAd();

		// Waiting for the prefetch status rather than "loaded" shows the ad was queued, and the
		// last assertion checks that it was not shown.
		listener.waitToHear("prefetch:MEDIA_CACHED");
		assertEquals("video-1", adSpace.getNextAdInfo().getAdId());
		assertFalse(listener.heard("presenting"));
	}

	@Test
	public void runAdShowsTheQueuedAdNamedNextAndKeepsTheRest() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", false, false), listener);
		adSpace.prefetchAd();
		listener.waitToHear("prefetch:NO_MEDIA");
		// Clearing heard lets the next waitToHear match only the second prefetch, not the entry
		// the first one left.
		listener.heard.clear();
		Thread.sleep(300); // past the AdManager's 250 ms (wall clock) between two requests
		adSpace.prefetchAd();
		listener.waitToHear("prefetch:NO_MEDIA");
		// first is the head of the queue after two prefetches.
		AdInfo first = adSpace.getNextAdInfo();

		adSpace.runAd();
		finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));
		// runAd takes the head of the queue: the current ad carries first's request id, no third
		// request is sent, and the next ad is now the second prefetched one.
		assertEquals(first.getRequestId(), adSpace.getCurrentAdInfo().getRequestId());
		assertEquals(2, AdService.requests("/map/engine/sdk").size()); // run from the queue
		assertFalse(first.getRequestId().equals(adSpace.getNextAdInfo().getRequestId()));
	}

	@Test
	public void unknownSidEndsInNoAd() throws Exception {
		addAdSpace(activity, new AdSpace(activity, "no-such-sid", true, false), listener);
		waitFor(listener.hears("noAd"));
	}

	@Test
	public void badGatewayFromTheServiceReachesTheErrorListener() throws Exception {
		// The status is set before the space is added, because a space with a true second flag
		// requests at once.
		AdService.setAdEngineStatus(502);
		addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		waitFor(listener.hears("error:NETWORK_ERROR"));
		// The exception handed to onFailedWithError is kept in errors, and its status code must be
		// the 502 the engine answered with.
		assertEquals(502, ((com.bellemex.exception.NetworkException) listener.errors.get(0)).getStatusCode());
	}

	@Test
	public void closeAdCollapses() throws Exception {
		closeWith(AdEndAction.COLLAPSE, "collapse");
	}

	@Test
	public void closeAdDestroys() throws Exception {
		closeWith(AdEndAction.DESTROY, "destroy");
	}

	/**
	 * Used by both close tests. The end action set on the AdSpace is what the page reads back over
	 * RPC, and closeAd hides the space (GONE) in both cases, after "closing" and "closed".
	 */
	private void closeWith(AdEndAction action, String answered) throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));
		adSpace.setAdEndAction(action);
		// rpc posts a JSON-RPC call through the web view's "sdk" interface and parses the answer
		// handed back; "result" holds the end action in string form.
		assertEquals(answered, rpc(webView, "{\"id\":\"9\",\"method\":\"wisp.ctrl.getEndAction\",\"params\":[]}").getString("result"));

		adSpace.closeAd();
		waitFor(listener.hears("closed"));
		assertTrue(listener.heard("closing"));
		assertEquals(View.GONE, adSpace.getVisibility());
	}

	@Test
	public void firstRunInAFreshProcessWaitsForTheSessionKeyIndex() throws Exception {
		// Clearing the static field makes the run start while ProvisionManager does not yet report
		// provisioned; the loop below polls isProvisioned every 20 ms of real time without running
		// the main looper.
		ReflectionHelpers.setStaticField(ProvisionManager.class, "self", null); // not provisioned yet
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", false, false), listener);
		adSpace.runAd();
		// The main thread is busy (as in an Activity's start) past the run's first retry while
		// provisioning ends, then takes its tasks one at a time.
		while (!ProvisionManager.sharedInstance(null).isProvisioned()) {
			Thread.sleep(20);
		}
		// Moving the simulated clock 600 ms without running the looper makes the run's pending
		// retry due. Each outer pass then runs one main-looper task and waits up to 50 × 20 ms = 1
		// s of real time for a request to arrive.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		while (AdService.requests("/map/engine/sdk").isEmpty()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			for (int i = 0; i < 50 && AdService.requests("/map/engine/sdk").isEmpty(); i++) {
				Thread.sleep(20);
			}
		}
		// The first request sent after provisioning must carry sessionKeyIndex.
		assertNotNull(AdService.requests("/map/engine/sdk").get(0).params.get("sessionKeyIndex"));
	}

	@Test
	public void pauseStopsTheUpdateCycleUntilResumed() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, true), listener);
		finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));
		listener.waitToHear("prefetch:NO_MEDIA"); // the next banner's request, sent after the first came back
		// The count is taken after the follow-up request, so any later request is one that the
		// pause should have stopped.
		final int requestsBefore = AdService.requests("/map/engine/sdk").size();

		adSpace.pause();
		assertTrue(adSpace.isPaused());
		// 120 s of simulated time is well past the banner's 30 s update interval, so an update
		// still scheduled would have sent a request.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
		assertEquals(requestsBefore, AdService.requests("/map/engine/sdk").size());

		Thread.sleep(300); // past the AdManager's 250 ms (wall clock) between two requests
		adSpace.resume();
		assertFalse(adSpace.isPaused());
		// 61 s of simulated time covers both the banner's 30 s and the 60 s wait after an error.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		// On timeout, the message shows the callbacks heard and every request received.
		waitFor(adRequestsBeyond(requestsBefore), listener.heard + " " + AdService.requests());
	}

	@Test
	public void autoUpdateRunsTheNextAdAfterItsUpdateFrequency() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, true), listener);
		finishLoading(adSpace, "Banner ad");
		listener.waitToHear("prefetch:NO_MEDIA");
		// uptimeMillis is Robolectric's simulated clock, moved only by idling the looper here and
		// inside waitFor.
		long prefetched = android.os.SystemClock.uptimeMillis();

		// Idling 30 s of simulated time makes the update due; waitFor then waits for the second
		// prefetch, which is the next banner's request.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return java.util.Collections.frequency(listener.heard, "prefetch:NO_MEDIA") == 2;
			}
		}, listener.heard);
		assertTrue(android.os.SystemClock.uptimeMillis() - prefetched < 60000); // the banner's 30 s, not the 60 s after an error
		assertFalse(listener.heard.toString(), listener.heard("error:CONNECTION_LIMIT_ERROR") || listener.heard("noAd"));
	}

	@Test
	public void aListenerThatThrowsOnALoadedAdHearsAnErrorAndTheUpdatesGoOn() throws Exception {
		// This listener still writes down "loaded" before it throws, so the event order stays
		// visible.
		AdSpaceTestSupport.Listener throwing = new AdSpaceTestSupport.Listener() {
			@Override
			public void onAdLoaded(AdSpace adspace, AdInfo.AdType adtype) {
				super.onAdLoaded(adspace, adtype);
				throw new IllegalStateException("the app's screen is not ready");
			}
		};
		AdSpace adSpace = new AdSpace(activity, "banner", true, true);
		// The "space" parameter marks this space's requests, so the count below ignores requests
		// from any other space.
		adSpace.setExtraParameter("space", "throwing");
		addAdSpace(activity, adSpace, throwing);

		// The exception thrown in the app's callback comes back to the listener as SDK_ERROR
		// instead of stopping the space.
		throwing.waitToHear("error:SDK_ERROR");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int sent = 0;
				for (AdService.Received request : AdService.requests("/map/engine/sdk")) {
					sent += "throwing".equals(request.params.get("space")) ? 1 : 0;
				}
				// Two marked requests are the first ad and the update after it, which shows the
				// update cycle went on after the throw.
				return sent == 2;
			}
		}, throwing.heard);
	}

	@Test
	public void aSecondRunWithin250msIsRefused() throws Exception {
		// setProperty returns the former value, which the finally block restores so later tests
		// see the engine delay they started with.
		String delay = System.setProperty("adservice.engineDelay", "0"); // an engine that answers at once
		try {
			AdSpace adSpace = new AdSpace(activity, "banner", false, false);
			adSpace.setExtraParameter("space", "throttled"); // tells its requests from any an earlier test left going
			addAdSpace(activity, adSpace, listener);
			adSpace.runAd(); // opens the connection that the next requests reuse
			listener.waitToHear("loaded");
			// The sleep puts 300 ms of real time between runs, so the second runAd is outside the
			// 250 ms window and is sent. The third comes at once, is refused with
			// CONNECTION_LIMIT_ERROR, and leaves 2 marked requests in all.
			Thread.sleep(300);
			adSpace.runAd();
			adSpace.runAd();
			listener.waitToHear("error:CONNECTION_LIMIT_ERROR");
			int sent = 0;
			for (AdService.Received request : AdService.requests("/map/engine/sdk")) {
				sent += "throttled".equals(request.params.get("space")) ? 1 : 0;
			}
			assertEquals(2, sent);
		} finally {
			if (delay == null) {
				System.clearProperty("adservice.engineDelay");
			} else {
				System.setProperty("adservice.engineDelay", delay);
			}
		}
	}

	@Test
	public void requestedBidIsDeliveredAndAcceptingItShowsTheAd() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "bid", false, false), listener);
		// A one-element array lets the anonymous listener hand the bid out, since a captured local
		// must be final.
		final WSBid[] received = new WSBid[1];
		adSpace.requestBids("EUR", new BidRequestListener() {
			@Override
			public void onBidReceived(WSBid bid, WSBidException exception) {
				received[0] = bid;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return received[0] != null;
			}
		});
		// A delta of 0.0 means the CPM must equal 1.25 exactly.
		assertEquals(1.25, received[0].getCPM(), 0.0);
		assertEquals("EUR", received[0].getCurrency());

		// Accepting the bid runs the ad whose HTML contains "Bid ad" in this space.
		received[0].acceptAndRunAd();
		finishLoading(adSpace, "Bid ad");
		waitFor(listener.hears("presented"));
	}
}
