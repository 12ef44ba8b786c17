/*
 * Gives the AdSpace tests a host Activity with granted permissions and a started AdService, and
 * wires an AdSpace to a Listener that records every callback as a string. A web view's page load
 * is completed by calling its WebViewClient directly. waitFor is the common wait: it advances the
 * main looper's simulated clock in 100 ms steps and sleeps 20 ms of real time between checks, so
 * both main-thread tasks and worker threads make progress. rpc and rpcMessage carry messages over
 * the "sdk" JavaScript interface and read back the script handed to the page, and
 * installTabsBrowser registers a Custom Tabs browser whose binder records what it is given.
 */
package com.bellemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.bellemex.adspace.models.MediaType;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.WSWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adservice.AdService;

/**
 * What the AdSpace tests share: an Activity to host the ad space, the stand-in ad service, a
 * listener that writes down every callback, and the steps that stand for a web view's page load.
 */
public final class AdSpaceTestSupport {

	private AdSpaceTestSupport() {
	}

	/** An Activity of an app that requests and holds the given permissions, and the stand-in ad service up. */
	public static Activity startHost(String... extraPermissions) throws Exception {
		// AdService is reached through static calls, so each host starts it and resets it before
		// the test uses it.
		AdService.start();
		AdService.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// INTERNET and ACCESS_NETWORK_STATE always go in, and extra permissions are appended as
		// given, duplicates included.
		List<String> permissions = new ArrayList<String>(Arrays.asList(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE));
		permissions.addAll(Arrays.asList(extraPermissions));
		String[] requested = permissions.toArray(new String[0]);
		// The list is written into the package info as declared permissions and then granted at
		// runtime, so a check of either finds them.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = requested;
		shadowOf(activity.getApplication()).grantPermissions(requested);
		return activity;
	}

	public static AdSpace addAdSpace(Activity activity, AdSpace adSpace, Listener listener) {
		// The same Listener is set for all four kinds of listener, so one heard list holds every
		// callback in the order it came.
		adSpace.setAdEventListener(listener);
		adSpace.setAdErrorEventListener(listener);
		adSpace.setAdAnimationEventListener(listener);
		adSpace.setAdMediaEventListener(listener);
		// setContentView replaces whatever the Activity showed before, so only the last ad space
		// added stays attached.
		activity.setContentView(adSpace, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return adSpace;
	}

	/**
	 * Runs the main looper, a little simulated time at a step, while worker threads go on, until
	 * the condition holds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// An empty state adds nothing to the timeout message.
		waitFor(condition, "");
	}

	public static void waitFor(Callable<Boolean> condition, Object state) throws Exception {
		// 1000 rounds of 100 ms simulated time and at least 20 ms real time each: a wait fails
		// after 100 s of simulated time and about 20 s of real time plus the time the tasks take.
		for (int i = 0; i < 1000; i++) {
			// Idling first runs every main-looper task due within those 100 ms, and only then is
			// the condition checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// state is printed with the failure, for example the heard list, to show how far the ad
		// got.
		fail("timed out " + state);
	}

	/** Holds once the stand-in's ad engine has received more than the given number of ad requests. */
	public static Callable<Boolean> adRequestsBeyond(final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The count must be strictly greater: adRequestsBeyond(3) holds at the fourth
				// request.
				return AdService.requests("/map/engine/sdk").size() > count;
			}
		};
	}

	/**
	 * Gathers the web views of every ViewSwitcher child of the ad space; the cast requires each
	 * switcher child to be an AdWebView.
	 */
	public static List<WSWebView> adWebViews(AdSpace adSpace) {
		List<WSWebView> webViews = new ArrayList<WSWebView>();
		for (int i = 0; i < adSpace.getChildCount(); i++) {
			if (adSpace.getChildAt(i) instanceof ViewSwitcher) {
				ViewSwitcher switcher = (ViewSwitcher) adSpace.getChildAt(i);
				for (int j = 0; j < switcher.getChildCount(); j++) {
					webViews.add(((AdWebView) switcher.getChildAt(j)).getWSWebView());
				}
			}
		}
		return webViews;
	}

	/** The web view that the ad space shows now. */
	public static WSWebView shownWebView(AdSpace adSpace) {
		for (WSWebView webView : adWebViews(adSpace)) {
			// A web view counts as shown when its parent is VISIBLE and is the switcher's current
			// view; if none qualifies, the result is null.
			if (((View) webView.getParent()).getVisibility() == View.VISIBLE
					&& ((ViewSwitcher) webView.getParent().getParent()).getCurrentView() == webView.getParent()) {
				return webView;
			}
		}
		return null;
	}

	/** The HTML last loaded into a web view, or null. */
	public static String loadedHtml(WebView webView) {
		// The shadow keeps only the last loadDataWithBaseURL call, so data is null until one is
		// made.
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
		return data == null ? null : data.data;
	}

	/** Waits for an ad's HTML to be loaded into a web view, then finishes that page load. */
	public static WSWebView finishLoading(final AdSpace adSpace, final String htmlPart) throws Exception {
		// A one-element array carries the found web view out of the anonymous Callable.
		final WSWebView[] loading = new WSWebView[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Every switcher web view is searched because the ad may load into either of them.
				for (WSWebView webView : adWebViews(adSpace)) {
					String html = loadedHtml(webView);
					if (html != null && html.contains(htmlPart)) {
						loading[0] = webView;
						return true;
					}
				}
				return false;
			}
		});
		// Both callbacks get the base URL the HTML was loaded with, as a real page load would
		// report it.
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(loading[0]).getLastLoadDataWithBaseURL();
		shadowOf(loading[0]).getWebViewClient().onPageStarted(loading[0], data.baseUrl, null);
		shadowOf(loading[0]).getWebViewClient().onPageFinished(loading[0], data.baseUrl);
		// Runs the main-thread work that the page-finished callback posted before the web view is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return loading[0];
	}

	/**
	 * Sends an RPC message over a web view's "sdk" interface, as the ad's script does, and gives
	 * the answer that the web view was handed.
	 */
	public static JSONObject rpc(WebView webView, String message) throws Exception {
		// The interface is looked up by the name "sdk" and its message(String) method is called by
		// reflection, so any bridge class with that method works.
		Object bridge = shadowOf(webView).getJavascriptInterface("sdk");
		bridge.getClass().getMethod("message", String.class).invoke(bridge, message);
		// The answer is posted to the main looper, and idling delivers it to the web view.
		shadowOf(Looper.getMainLooper()).idle();
		// The answer is read from the last URL loaded into the web view, which is the script
		// string handed to the page.
		return rpcMessage(shadowOf(webView).getLastLoadedUrl());
	}

	/** The RPC message in a "wisp.rpc.message('...')" script that native code hands a page. */
	public static JSONObject rpcMessage(String script) throws Exception {
		// Takes the text between the first "('" and the last "')", then undoes three escapes in
		// order: \" to ", \/ to /, and \\ to \. For example, wisp.rpc.message('{\"id\":\"9\"}')
		// gives {"id":"9"}.
		String quoted = script.substring(script.indexOf("('") + 2, script.lastIndexOf("')"));
		return new JSONObject(quoted.replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\"));
	}

	/** Writes down each callback it hears, in order, as "name" or "name:detail". */
	public static class Listener implements AdEventListener, AdErrorEventListener, AdAnimationEventListener,
			AdMediaEventListener {
		/**
		 * Synchronized because callbacks and the test's checks can run on different threads.
		 */
		public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Holds the exception of each onFailedWithError, in the same order as the "error:" entries
		 * in heard.
		 */
		public final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());

		/**
		 * Any earlier entry counts, so tests clear heard when they need a later occurrence.
		 */
		public boolean heard(String event) {
			return heard.contains(event);
		}

		public void waitToHear(String event) throws Exception {
			waitFor(hears(event), heard);
		}

		/**
		 * The check runs again on each call, so waitFor sees entries added after it started.
		 */
		public Callable<Boolean> hears(final String event) {
			return new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return heard(event);
				}
			};
		}

		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType type) {
			heard.add("closing");
		}

		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType type) {
			heard.add("closed");
		}

		@Override
		public void onAdLoading(AdSpace adspace) {
			heard.add("loading");
		}

		@Override
		public void onAdLoaded(AdSpace adspace, AdInfo.AdType adtype) {
			heard.add("loaded");
		}

		@Override
		public void onNoAdRecieved(AdSpace adspace) {
			heard.add("noAd");
		}

		@Override
		public void onPrefetchAd(AdSpace adspace, PrefetchStatus prefetchStatus) {
			heard.add("prefetch:" + prefetchStatus);
		}

		@Override
		public void onAdPresenting(AdSpace adspace, boolean interstitial, AdInfo.AdType adtype) {
			heard.add("presenting");
		}

		@Override
		public void onAdPresented(AdSpace adspace, boolean interstitial, AdInfo.AdType adtype) {
			heard.add("presented");
		}

		@Override
		public void onAdDismissing(AdSpace adspace, boolean interstitial, AdInfo.AdType adtype) {
			heard.add("dismissing");
		}

		@Override
		public void onAdDismissed(AdSpace adspace, boolean interstitial, AdInfo.AdType adtype) {
			heard.add("dismissed");
		}

		@Override
		public void onFailedWithError(Object sender, ExceptionTypes errorType, String message, Exception exception) {
			// errorType's string form follows the prefix, as in "error:NETWORK_ERROR".
			heard.add("error:" + errorType);
			errors.add(exception);
		}

		@Override
		public void onAdExpanded(AdSpace adSpace, com.bellemex.adspace.models.AnimationDirection direction, int width, int height) {
			heard.add("expanded:" + direction);
		}

		@Override
		public void onAdCollapsed(AdSpace adSpace, com.bellemex.adspace.models.AnimationDirection direction, int width, int height) {
			heard.add("collapsed:" + direction);
		}

		@Override
		public void onAnimatingOut(AdSpace adSpace, int x, int y, int width, int height) {
			heard.add("animatingOut");
		}

		@Override
		public void onAnimatedOut(AdSpace adSpace, int x, int y, int width, int height) {
			heard.add("animatedOut");
		}

		@Override
		public void onAnimatingIn(AdSpace adSpace, int x, int y, int width, int height) {
			heard.add("animatingIn");
		}

		@Override
		public void onAnimatedIn(AdSpace adSpace, int x, int y, int width, int height) {
			heard.add("animatedIn");
		}

		@Override
		public void onAdResized(AdSpace adSpace, int width, int height) {
			heard.add("resized:" + width + "x" + height);
		}

		@Override
		public void onMediaStarting(AdSpace adspace, MediaType mediatype) {
			heard.add("mediaStarting:" + mediatype);
		}

		@Override
		public void onMediaStopped(AdSpace adspace, MediaType mediatype) {
			heard.add("mediaStopped:" + mediatype);
		}

		@Override
		public void onMediaCompleted(AdSpace adspace, MediaType mediatype) {
			heard.add("mediaCompleted:" + mediatype);
		}
	}

	/**
	 * A browser app that serves Custom Tabs, its service bound in-process: it writes down the
	 * session it was given and the URLs it was asked to prefetch.
	 */
	public static TabsBrowser installTabsBrowser(Activity activity) {
		// Registers an activity that handles ACTION_VIEW with the http scheme and the DEFAULT
		// category, and a service that answers the Custom Tabs connection action. Binding to that
		// service then connects in-process to the TabsBrowser returned here.
		org.robolectric.shadows.ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		android.content.ComponentName page = new android.content.ComponentName("org.tabs.browser", "org.tabs.browser.Page");
		packageManager.addActivityIfNotPresent(page);
		android.content.IntentFilter web = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
		web.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		packageManager.addIntentFilterForActivity(page, web);
		android.content.ComponentName service = new android.content.ComponentName("org.tabs.browser", "org.tabs.browser.Tabs");
		packageManager.addServiceIfNotPresent(service);
		packageManager.addIntentFilterForService(service,
				new android.content.IntentFilter(android.support.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
		TabsBrowser tabs = new TabsBrowser();
		// A bindService call for this component is connected straight to tabs, in the same
		// process.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, tabs);
		return tabs;
	}

	public static class TabsBrowser extends android.support.customtabs.ICustomTabsService.Stub {
		/**
		 * volatile because newSession may run on a binder thread while the test reads the field.
		 */
		public volatile android.support.customtabs.ICustomTabsCallback session;
		public final List<android.net.Uri> prefetched = Collections.synchronizedList(new ArrayList<android.net.Uri>());

		public boolean warmup(long flags) {
			return true;
		}

		public boolean newSession(android.support.customtabs.ICustomTabsCallback callback) {
			session = callback;
			return true;
		}

		public boolean mayLaunchUrl(android.support.customtabs.ICustomTabsCallback callback, android.net.Uri url,
				android.os.Bundle extras, List<android.os.Bundle> others) {
			// Only the URL is recorded; callback, extras and other bundles are ignored, and true
			// reports the prefetch as accepted.
			prefetched.add(url);
			return true;
		}

		/**
		 * The remaining calls do nothing and only return a fixed answer.
		 */
		public android.os.Bundle extraCommand(String commandName, android.os.Bundle args) {
			return null;
		}

		public boolean updateVisuals(android.support.customtabs.ICustomTabsCallback callback, android.os.Bundle bundle) {
			return false;
		}

		public boolean requestPostMessageChannel(android.support.customtabs.ICustomTabsCallback callback, android.net.Uri origin) {
			return false;
		}

		public int postMessage(android.support.customtabs.ICustomTabsCallback callback, String message, android.os.Bundle extras) {
			return -3;
		}

		public boolean validateRelationship(android.support.customtabs.ICustomTabsCallback callback, int relation,
				android.net.Uri origin, android.os.Bundle extras) {
			return false;
		}
	}
}
