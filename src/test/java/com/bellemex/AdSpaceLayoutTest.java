/*
 * Robolectric tests of how an ad space changes size and moves on screen: splash dialogs, expand
 * and collapse, resize over the wisp.layout RPC class, and the animations around presenting and
 * closing an ad. Besides the callback names the base listener keeps, the listener subclass records
 * the ad type passed to the closing and dismissing callbacks. It also records the frame passed to
 * the animation callbacks, in synchronized lists. Time is moved with idle, which advances the main
 * looper's clock. A few Thread.sleep calls cover the ad manager's wall-clock gap between two
 * requests.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.adWebViews;
import static com.bellemex.AdSpaceTestSupport.addAdSpace;
import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.loadedHtml;
import static com.bellemex.AdSpaceTestSupport.rpc;
import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import com.bellemex.adspace.handlers.JSHandler;
import com.bellemex.internal.views.WSWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Splash, expand, resize and animation jobs of the ad space, started as an app and an ad start them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdSpaceLayoutTest.RealViewAnimator.class)
public class AdSpaceLayoutTest {

	/**
	 * Robolectric's own ViewAnimator shadow switches views without their in and out animations;
	 * this one lets the real ViewSwitcher run them, as a device does.
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	private Activity activity;
	/**
	 * Frames as "x,y WxH", one from onAnimatingIn and one from onAnimatedOut.
	 */
	private final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One type from onAdClosing and one from onAdDismissing, so a closed ad that goes through both
	 * callbacks adds two entries.
	 */
	private final List<AdInfo.AdType> closingTypes = Collections.synchronizedList(new ArrayList<AdInfo.AdType>());
	private final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener() {
		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType type) {
			// Each override calls super first, so the base listener's own record, which the waits
			// read, is kept.
			super.onAdClosing(adSpace, type);
			closingTypes.add(type);
		}

		@Override
		public void onAdDismissing(AdSpace adSpace, boolean interstitial, AdInfo.AdType type) {
			super.onAdDismissing(adSpace, interstitial, type);
			closingTypes.add(type);
		}

		@Override
		public void onAnimatingIn(AdSpace adSpace, int x, int y, int width, int height) {
			super.onAnimatingIn(adSpace, x, y, width, height);
			frames.add(x + "," + y + " " + width + "x" + height);
		}

		@Override
		public void onAnimatedOut(AdSpace adSpace, int x, int y, int width, int height) {
			super.onAnimatedOut(adSpace, x, y, width, height);
			frames.add(x + "," + y + " " + width + "x" + height);
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = startHost();
	}

	@Test
	public void splashAdOpensFullScreenAndClosesByTheAdsScript() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "splash", true, false), listener);
		// The splash page loads in one of the switcher's web views, which the dialog then holds.
		// The web view's root is the dialog's decor view, and its parent is as tall as the
		// display.
		WSWebView webView = finishSplashLoading(adWebViews(adSpace), "Splash ad");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getWindow().getDecorView(), webView.getRootView());
		Point display = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(display);
		assertEquals(display.y, ((View) webView.getParent()).getLayoutParams().height);

		((JSHandler) shadowOf(webView).getJavascriptInterface("ad")).closeJS();
		waitFor(listener.hears("closed"));
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("loading", "loaded", "presenting", "animatingIn", "animatedIn", "presented",
				"closing", "dismissing", "animatingOut", "animatedOut", "dismissed", "closed"), listener.heard);
		// The ad space holds a fresh view switcher with its two web views again.
		assertEquals(2, adWebViews(adSpace).size());
		// The splash's web view went away with its dialog and is not one of the new pair.
		assertFalse(adWebViews(adSpace).contains(webView));
	}

	@Test
	public void splashAdClosesByItselfAfterItsUpdateFrequency() throws Exception {
		// After a banner that the app closed, the splash is told as a splash.
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		finishLoading(adSpace, "Banner ad");
		// The app closes the banner. Clearing both lists afterwards keeps only what the splash
		// does.
		adSpace.closeAd();
		waitFor(listener.hears("closed"));
		listener.heard.clear();
		closingTypes.clear();
		// setSID switches the space to the splash placement, and runAd requests it after the
		// wall-clock gap.
		adSpace.setSID("splash");
		Thread.sleep(300); // past the AdManager's 250 ms (wall clock) between two requests
		adSpace.runAd();
		finishSplashLoading(adWebViews(adSpace), "Splash ad");
		Dialog dialog = ShadowDialog.getLatestDialog();

		// At 9.9 s the dialog is still up and no dismissing has been heard. 100 ms more reaches
		// the full 10 s and closes it.
		idle(9900); // splash.json: updateFrequency 10 (s)
		assertTrue(dialog.isShowing());
		assertFalse(listener.heard("dismissing"));
		idle(100);
		assertFalse(dialog.isShowing());
		waitFor(listener.hears("closed"));
		// Two entries, one from onAdClosing and one from onAdDismissing, both typed as a splash.
		assertEquals(Arrays.asList(AdInfo.AdType.SPLASH, AdInfo.AdType.SPLASH), closingTypes);
	}

	@Test
	public void expandableAdExpandsAndCollapsesTheAdSpace() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "expandable", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Expandable ad");
		waitFor(listener.hears("presented"));
		int height = adSpace.getHeight();
		JSHandler ad = (JSHandler) shadowOf(webView).getJavascriptInterface("ad");

		// After 100 ms of looper time the listener has heard that the ad expanded downward, and
		// the space is taller than before.
		ad.expandJS();
		idle(100);
		assertTrue(listener.heard("expanded:DOWN"));
		// The view switcher runs the expand animation (DOWN: "down"), not the collapse one after it.
		List<Animation> run = shadowOf((View) webView.getParent().getParent()).getAnimations();
		// Only the last recorded animation is checked, so a collapse run after the expand would
		// fail this.
		assertTrue(run.toString(), run.get(run.size() - 1) instanceof TranslateAnimation);
		int expandedHeight = adSpace.getHeight();
		assertTrue(expandedHeight + " > " + height, expandedHeight > height);

		ad.collapseJS();
		idle(100);
		assertTrue(listener.heard("collapsed:UP"));
		// Collapsing returns exactly to the height measured before expanding.
		assertEquals(height, adSpace.getHeight());

		// The next ad gets its own size.
		adSpace.setSID("tall-banner");
		Thread.sleep(300); // past the AdManager's 250 ms (wall clock) between two requests
		adSpace.runAd();
		finishLoading(adSpace, "Tall banner ad");
		idle(100);
		// The next ad's own height replaces the one left by the collapse.
		assertEquals(80, adSpace.getHeight());
	}

	@Test
	public void layoutSetSizeResizesTheAdSpaceAndAConfigurationChangeSendsTheViewport() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));

		// setSize answers under its request id with no error. After 100 ms the listener hears
		// resized:300x250 and the space is 250 high.
		JSONObject answer = rpc(webView, setSize("1", "300", "250"));
		assertEquals("1", answer.getString("id"));
		assertFalse(answer.has("error"));
		idle(100);
		assertTrue(listener.heard("resized:300x250"));
		assertEquals(250, adSpace.getHeight());

		// Turned to landscape: the configuration is new, the layout not yet.
		RuntimeEnvironment.setQualifiers("+land");
		// Dispatching the change makes the page receive a wisp.layout! static event named
		// "viewport". A landscape viewport is wider than it is high.
		activity.getWindow().getDecorView().dispatchConfigurationChanged(activity.getResources().getConfiguration());
		JSONObject event = rpcMessage(shadowOf(webView).getLastLoadedUrl());
		assertEquals("wisp.layout!", event.getString("method"));
		assertEquals("viewport", event.getJSONArray("params").getString(0));
		JSONObject viewport = event.getJSONArray("params").getJSONObject(1);
		assertTrue(viewport.toString(), viewport.getInt("width") > viewport.getInt("height"));
		// Lets tasks that the change posted to the main looper run before the test ends.
		idle(0);
	}

	@Test
	public void badSizesAreAnsweredWithAnErrorAndLeaveTheSize() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));
		int height = adSpace.getHeight();

		// Three bad requests: a string width, a string in WxH form, and a size without a height.
		// Each must be answered with an error under its own id.
		for (String bad : Arrays.asList(setSize("2", "\"wide\"", "250"), setSize("3", "\"3x0\"", "250"),
				"{\"id\":\"4\",\"method\":\"wisp.layout.setSize\",\"params\":[{\"width\":300}]}")) {
			JSONObject answer = rpc(webView, bad);
			assertEquals(bad, new JSONObject(bad).getString("id"), answer.getString("id"));
			assertTrue(answer.toString(), answer.has("error"));
		}
		idle(100);
		// Nothing was resized: the height is unchanged and no resized callback was heard.
		assertEquals(height, adSpace.getHeight());
		assertFalse(listener.heard.toString().contains("resized"));
	}

	@Test
	public void enabledAnimationBringsTheAdInAndTakesItOutWithItsFrame() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		// One second on the looper lets the in animation finish before the ad is closed.
		idle(1000);
		adSpace.closeAd();
		waitFor(listener.hears("closed"));

		// With animation on, a banner is presented before it animates in, unlike the splash above.
		// Both recorded frames equal the web view's layout size at the origin.
		assertEquals(Arrays.asList("loading", "loaded", "presenting", "presented", "animatingIn", "animatedIn",
				"closing", "dismissing", "animatingOut", "animatedOut", "dismissed", "closed"), listener.heard);
		String frame = "0,0 " + webView.getLayoutParams().width + "x" + webView.getLayoutParams().height;
		assertEquals(Arrays.asList(frame, frame), frames);
	}

	@Test
	public void disabledAnimationRunsNone() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		adSpace.setAnimationEnabled(false);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		idle(1000);
		adSpace.closeAd();
		waitFor(listener.hears("closed"));

		// With animation off there are no animating or dismissing callbacks, and no animations on
		// the web view's parent or the switcher.
		assertEquals(Arrays.asList("loading", "loaded", "presenting", "presented", "closing", "closed"), listener.heard);
		View adWebView = (View) webView.getParent();
		assertTrue(shadowOf(adWebView).getAnimations().isEmpty());
		assertTrue(shadowOf((View) adWebView.getParent()).getAnimations().isEmpty());
	}

	/**
	 * Builds a setSize request. Width and height are inserted raw, so callers pass quoted text to
	 * send non-numeric values.
	 */
	private static String setSize(String id, String width, String height) {
		return "{\"id\":\"" + id + "\",\"method\":\"wisp.layout.setSize\",\"params\":[{\"width\":" + width
				+ ",\"height\":" + height + "}]}";
	}

	private static void idle(long millis) {
		// Advances the main looper's fake clock and runs what falls due; idle(0) runs only what is
		// due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits for the splash ad's HTML in one of the ad space's web views (which the splash dialog
	 * takes over), then finishes that page load.
	 */
	private static WSWebView finishSplashLoading(final List<WSWebView> webViews, final String htmlPart) throws Exception {
		// A one-element array lets the anonymous Callable hand back the matching web view, since
		// captured locals must be final.
		final WSWebView[] loading = new WSWebView[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (WSWebView webView : webViews) {
					String html = loadedHtml(webView);
					if (html != null && html.contains(htmlPart)) {
						loading[0] = webView;
						return true;
					}
				}
				return false;
			}
		});
		// Robolectric's web view loads no page by itself, so the client's start and finish
		// callbacks are called by hand.
		shadowOf(loading[0]).getWebViewClient().onPageStarted(loading[0], "http://adengine.example", null);
		shadowOf(loading[0]).getWebViewClient().onPageFinished(loading[0], "http://adengine.example");
		idle(0);
		return loading[0];
	}
}
