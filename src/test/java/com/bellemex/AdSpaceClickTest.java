/*
 * Robolectric tests of what happens when an ad's links are clicked. Each test shows a banner,
 * hands URLs to the web view client's shouldOverrideUrlLoading, and checks the intents started,
 * the internal browser dialog, custom tabs and the ad service's sdk requests. The main looper's
 * clock is moved ahead while those requests are counted. A count that stays the same shows the ad
 * space holds its refresh while a browser covers the ad. One test also creates a wisp.ui.Browser
 * through the RPC bridge.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.adRequestsBeyond;
import static com.bellemex.AdSpaceTestSupport.addAdSpace;
import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.rpc;
import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.ICustomTabsCallback;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.WSWebView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.adservice.AdService;

/**
 * Clicks in an ad, as its page's links reach the web view client, and the wisp.ui.Browser that an
 * ad's script creates over the RPC bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSpaceClickTest {

	/**
	 * A click URL on the ad service, expected to open inside the app rather than in another app.
	 */
	private static final String CLICK = "https://engine.adnetwork.example/map/engine/click?adId=banner-1";

	private Activity activity;
	private final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener();
	private AdSpace adSpace;
	private WSWebView webView;

	@Before
	public void setUp() throws Exception {
		activity = startHost();
	}

	private void showBanner() throws Exception {
		// Each test builds its own ad space here, after setUp has started the host activity.
		adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, true), listener);
		webView = finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));
		listener.waitToHear("prefetch:NO_MEDIA"); // the next banner's request, sent after the first came back
	}

	/**
	 * Returns true when the client handles the URL itself and false when the web view is left to
	 * load it.
	 */
	private boolean click(String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void clickOpensTheInternalBrowserAndTheAdWaitsUntilItCloses() throws Exception {
		showBanner();
		assertTrue(click(CLICK));
		shadowOf(Looper.getMainLooper()).idle();
		ModalWebView browser = (ModalWebView) ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		// The internal browser's own web view loads the clicked URL unchanged.
		assertEquals(CLICK, shadowOf(browser.getModalAdWebView()).getLastLoadedUrl());
		final int requests = AdService.requests("/map/engine/sdk").size();
		// Two minutes on the looper clock bring no new sdk request while the browser is open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(requests, AdService.requests("/map/engine/sdk").size());

		// Back closes the browser. After the wall-clock gap and a minute of looper time, the ad
		// space asks for a new ad again.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(browser.isShowing());
		Thread.sleep(300); // past the AdManager's 250 ms (wall clock) between two requests
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor(adRequestsBeyond(requests));
		assertFalse(webView.isModalChildViewShowing());
	}

	@Test
	public void clickOpensACustomTabWhereABrowserServesThem() throws Exception {
		// Installs a browser that serves custom tabs, so the click opens a tab instead of the
		// internal browser.
		AdSpaceTestSupport.installTabsBrowser(activity);
		showBanner();
		assertTrue(click(CLICK));
		shadowOf(Looper.getMainLooper()).idle();

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(CLICK, opened.getDataString());
		// The browser tells the tab's session, whose callback the intent carries, what the tab does.
		ICustomTabsCallback tab = ICustomTabsCallback.Stub.asInterface(opened.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
		// TAB_SHOWN holds the refresh, as the internal browser does. TAB_HIDDEN releases it, and
		// no modal child view is left showing.
		tab.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null);
		shadowOf(Looper.getMainLooper()).idle();
		final int requests = AdService.requests("/map/engine/sdk").size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(requests, AdService.requests("/map/engine/sdk").size());
		tab.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(webView.isModalChildViewShowing());
	}

	/** Which URL goes where: an app by its scheme, the system browser on request, or the ad itself. */
	@Test
	public void linksGoToAppsTheBrowserOrStayInTheAd() throws Exception {
		showBanner();
		// openInBrowser=true sends the link to the system browser as ACTION_VIEW with the same
		// URL.
		assertTrue(click("https://www.example.com/offer?openInBrowser=true"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.com/offer?openInBrowser=true", browser.getDataString());

		// The tel, sms, mailto and market schemes map to ACTION_DIAL, ACTION_SENDTO, ACTION_SEND
		// and a view of the same URI.
		assertTrue(click("tel:+4912345"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(click("sms:+4912345"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(click("mailto:offers@example.com"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "offers@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A mailto query adds subject and body extras, decoded from %20 into spaces.
		assertTrue(click("mailto:offers@example.com?subject=Your%20offer&body=See%20you"));
		mail = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(new String[] { "offers@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Your offer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(click("market://details?id=com.example.game"));
		assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(activity).getNextStartedActivity().getData());

		// internalNavigation=true is the one link the client leaves to the web view, so the click
		// returns false.
		assertFalse(click("https://www.example.com/next?internalNavigation=true"));
		// openInBrowser=no starts no intent and opens the internal browser dialog instead.
		assertTrue(click("https://www.example.com/offer?openInBrowser=no"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A link that no installed app takes leaves the ad and its browser running. */
	@Test
	public void linksNoAppTakesCrashNeitherTheAdNorItsBrowser() throws Exception {
		showBanner();
		// checkActivities(true) makes startActivity fail when no activity matches the intent, as
		// on a device without an app for it.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(click(CLICK));
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = ((ModalWebView) ShadowDialog.getLatestDialog()).getModalAdWebView();
		// Inside the internal browser's page, the sms link is still taken by the page's client
		// without a crash.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sms:+4912345"));
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();

		// In the ad itself the link is taken too, and no intent is recorded because none could
		// start.
		assertTrue(click("sms:+4912345"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void browserMadeOverTheRpcBridgePausesTheAdAndTellsWhenDismissed() throws Exception {
		showBanner();
		// The "~" request creates a browser for the URL and answers with the new instance's id.
		// ":present" on that id then shows it.
		String id = rpc(webView, "{\"id\":\"1\",\"method\":\"wisp.ui.Browser~\",\"params\":[\"https://www.example.com/offer\"]}")
				.getJSONObject("result").getString("id");
		assertEquals(null, rpc(webView, "{\"id\":\"2\",\"method\":\"wisp.ui.Browser:present\",\"params\":[\"" + id + "\"]}").opt("error"));
		ModalWebView browser = (ModalWebView) ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		assertEquals("https://www.example.com/offer", shadowOf(browser.getModalAdWebView()).getLastLoadedUrl());
		// While the browser shows, the ad space is paused.
		assertTrue(adSpace.isPaused());

		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the browser unpauses the ad and sends a wisp.ui.Browser:! instance event
		// whose params are the id, "dismissed" and 0.
		assertFalse(adSpace.isPaused());
		assertEquals("wisp.ui.Browser:!", rpcMessage(shadowOf(webView).getLastLoadedUrl()).getString("method"));
		assertEquals(new JSONArray("[\"" + id + "\",\"dismissed\",0]").toString(),
				rpcMessage(shadowOf(webView).getLastLoadedUrl()).getJSONArray("params").toString());
	}
}
