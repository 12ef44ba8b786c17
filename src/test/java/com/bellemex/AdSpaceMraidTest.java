/*
 * Robolectric tests that play an MRAID ad's side of the bridge by calling its "ws_ad" controller
 * directly, and check what native code tells the ad through the scripts that ScriptRecorder
 * catches. setUp builds a fresh host and ad space for every test and waits until the ad is
 * presented before it takes the controller. Each step then idles the main looper so posted work
 * runs, and drains the shared script list with took(). A test that calls took() before an action
 * throws away the earlier scripts, so its assertion sees only what that action produced.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.addAdSpace;
import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.mraid.WSMraidAdController;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.WSWebView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.adservice.AdService;

/**
 * MRAID ads in an AdSpace: the ad's mraid.js calls stand for the script, made on its "ws_ad"
 * interface; what native code tells the ad is read from the scripts it hands the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdSpaceMraidTest.ScriptRecorder.class)
public class AdSpaceMraidTest {

	/** Writes down every script that native code hands a web view. */
	@Implements(WebView.class)
	public static class ScriptRecorder extends ShadowWebView {
		/**
		 * Static, so every web view and every test writes into this one list, which is why setUp
		 * clears it; took() copies and clears it while holding the list's lock, so no add can fall
		 * between the copy and the clear.
		 */
		static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Only javascript: URLs are kept, with the prefix stripped, so assertions compare bare
			// scripts such as mraid.setState('default'); ordinary page loads are not recorded.
			if (url.startsWith("javascript:")) {
				scripts.add(url.substring("javascript:".length()));
			}
			// Passing the call on keeps the shadow's own record of the last loaded URL, which the
			// tests read through getLastLoadedUrl.
			super.loadUrl(url);
		}
	}

	private Activity activity;
	private final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener();
	private AdSpace adSpace;
	private WSWebView webView;
	/**
	 * Its mraid_ methods stand for the calls the ad's mraid.js makes, so each test drives the ad
	 * from the script side without running JavaScript.
	 */
	private WSMraidAdController mraid;

	@Before
	public void setUp() throws Exception {
		// The storePicture test later denies this declared permission at runtime to reach the
		// error path.
		activity = startHost(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Mounted storage lets storePicture find the public cache folder it saves into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared before the ad loads, so the first took() in a test sees the whole set-up
		// sequence that loading produces.
		ScriptRecorder.scripts.clear();
		adSpace = addAdSpace(activity, new AdSpace(activity, "mraid", true, false), listener);
		webView = finishLoading(adSpace, "MRAID ad");
		waitFor(listener.hears("presented"));
		// The controller is taken only after "presented", once loading has registered it under
		// "ws_ad".
		mraid = (WSMraidAdController) shadowOf(webView).getJavascriptInterface("ws_ad");
	}

	@Test
	public void mraidAdLearnsItsPlaceThenExpandsAndClosesBack() throws Exception {
		// This first drain holds everything native code told the ad while it loaded and was
		// presented.
		List<String> told = took();
		assertTrue(told.toString(), told.containsAll(Arrays.asList("mraid.setSupports(\"storePicture\", true);",
				"mraid.setSupports(\"tel\", false);", "mraid.setViewable('true')", "mraid.setState('default')",
				"mraid.fireEvent('ready');", "mraid.fireSizeChangeEvent(320, 50);")));
		// The ready event must come before the first size change, or an ad listening for ready
		// would miss its starting size.
		assertTrue(told.toString(), told.indexOf("mraid.fireEvent('ready');") < told.indexOf("mraid.fireSizeChangeEvent(320, 50);"));
		// These carry JSON that depends on the screen, so only the start of each script is
		// checked.
		assertTrue(told.toString(), has(told, "mraid.setScreenSize('{") && has(told, "mraid.setMaxSize('{")
				&& has(told, "mraid.setDefaultPosition('{") && has(told, "mraid.setCurrentPosition('{"));

		// The web view's grandparent is the ad content that leaves the ad space for the dialog on
		// expand and comes back on close.
		View adContent = (View) webView.getParent().getParent();
		// "undefined" is passed as the URL, so the ad expands its current content rather than
		// loading a new page.
		mraid.mraid_expand("undefined");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("mraid.setState('expanded')"), took());
		assertTrue(listener.heard("expanded:FULLSCREEN"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// While expanded, the content has left the ad space.
		assertNotSame(adSpace, adContent.getParent());

		mraid.mraid_close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("mraid.setState('default')"), took());
		assertTrue(listener.heard("collapsed:FULLSCREEN"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Close puts the very same view back into the ad space.
		assertSame(adSpace, adContent.getParent());
	}

	/** An ad space in a bar that the app keeps hidden has no size yet; its ad still expands. */
	@Test
	public void adWithNoSizeYetStillExpands() throws Exception {
		AdSpaceTestSupport.Listener heard = new AdSpaceTestSupport.Listener();
		AdSpace hidden = addAdSpace(activity, new AdSpace(activity, "mraid", true, false), heard);
		// A GONE parent is never laid out, so the ad space inside it gets no width or height.
		FrameLayout bar = new FrameLayout(activity);
		bar.setVisibility(View.GONE);
		((ViewGroup) hidden.getParent()).removeView(hidden);
		bar.addView(hidden);
		activity.setContentView(bar);
		WSWebView page = finishLoading(hidden, "MRAID ad");
		waitFor(heard.hears("presented"));
		View adContent = (View) page.getParent().getParent();
		// Width 0 shows the ad really has no size when it is asked to expand.
		assertEquals(0, adContent.getWidth());
		((WSMraidAdController) shadowOf(page).getJavascriptInterface("ws_ad")).mraid_expand("undefined");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.heard("expanded:FULLSCREEN"));
		assertNotSame(hidden, adContent.getParent());
	}

	@Test
	public void expandWithUrlShowsThatPageAtTheExpandPropertiesSize() throws Exception {
		// Expand properties come as a query string; values are in MRAID points.
		mraid.mraid_setExpandProperties("width=300&height=200&useCustomClose=true");
		// The URL is passed URL-encoded, as mraid.js sends it; the assertion below shows the
		// controller decodes it, query included.
		mraid.mraid_expand(URLEncoder.encode("https://engine.adnetwork.example/expanded.html?a=b", "utf-8"));
		shadowOf(Looper.getMainLooper()).idle();
		ModalWebView modal = (ModalWebView) ShadowDialog.getLatestDialog();
		assertTrue(modal.isShowing());
		assertEquals("https://engine.adnetwork.example/expanded.html?a=b", shadowOf(modal.getModalAdWebView()).getLastLoadedUrl());
		// The expected size uses the same point-to-pixel helper, so the test holds at any screen
		// density.
		assertEquals(IOUtils.convertMraidPointToDevicePixel(300, activity), modal.getModalAdWebView().getLayoutParams().width);
		assertEquals(IOUtils.convertMraidPointToDevicePixel(200, activity), modal.getModalAdWebView().getLayoutParams().height);
		// The original web view reports EXPANDED even though a separate modal web view shows the
		// page.
		assertEquals(WSMraid.STATES.EXPANDED, webView.getMraidState());
		assertTrue(listener.heard("expanded:FULLSCREEN"));

		mraid.mraid_close();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(modal.isShowing());
		assertEquals(WSMraid.STATES.DEFAULT, webView.getMraidState());
		assertTrue(listener.heard("collapsed:FULLSCREEN"));
	}

	/** Resize and expand from DEFAULT or RESIZED only; close goes one state back; a hidden ad stays hidden. */
	@Test
	public void stateChangesFollowTheMraidRules() throws Exception {
		// Drops the set-up scripts, so the next assertion sees only the resize's output.
		took();
		mraid.mraid_resize();
		shadowOf(Looper.getMainLooper()).idle();
		// Resize before any resize properties are set fails with an error event, and the state
		// stays DEFAULT.
		assertEquals(Arrays.asList("mraid.fireErrorEvent('Resize properties not set', 'resize');"), took());
		assertEquals(WSMraid.STATES.DEFAULT, webView.getMraidState());

		mraid.mraid_setResizeProperties("width=200&height=100&offsetX=10&offsetY=20&customClosePosition=top-left&allowOffscreen=false", "false");
		mraid.mraid_resize();
		shadowOf(Looper.getMainLooper()).idle();
		// The listener is told the resized size in device pixels, while the ad is told it in
		// points.
		int width = IOUtils.convertMraidPointToDevicePixel(200, activity);
		int height = IOUtils.convertMraidPointToDevicePixel(100, activity);
		// Resize reports the new state first, then the size in points: 200 by 100.
		assertEquals(Arrays.asList("mraid.setState('resized')", "mraid.fireSizeChangeEvent(200, 100);"), took());
		assertTrue(listener.heard.toString(), listener.heard("resized:" + width + "x" + height));
		// The current position is reported in points, as strings.
		JSONObject position = new JSONObject(mraid.mraid_getCurrentPosition());
		assertEquals("200", position.getString("width"));
		assertEquals("100", position.getString("height"));

		mraid.mraid_close();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing from RESIZED runs in the opposite order to resize: the 320 by 50 default size
		// first, then the state.
		assertEquals(Arrays.asList("mraid.fireSizeChangeEvent(320, 50);", "mraid.setState('default')"), took());
		// Closing from RESIZED does not hide the ad space.
		assertEquals(View.VISIBLE, adSpace.getVisibility());

		// Resize now works with the stored properties, and expand is then allowed from RESIZED.
		mraid.mraid_resize();
		shadowOf(Looper.getMainLooper()).idle();
		mraid.mraid_expand("undefined");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WSMraid.STATES.EXPANDED, webView.getMraidState());
		took();
		// A second expand while EXPANDED tells the ad nothing; only the error from the following
		// resize is recorded.
		mraid.mraid_expand("undefined");
		mraid.mraid_resize();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("mraid.fireErrorEvent('Resize : cannot resize an ad that is not in default state.', 'resize');"), took());

		// Close from EXPANDED returns to DEFAULT, not to the RESIZED state the ad was in before
		// expanding, so the width is back to 320.
		mraid.mraid_close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WSMraid.STATES.DEFAULT, webView.getMraidState());
		assertEquals("320", new JSONObject(mraid.mraid_getCurrentPosition()).getString("width"));
		took();
		// Close from DEFAULT hides the ad: it becomes hidden and not viewable, and the listener
		// hears "closed".
		mraid.mraid_close();
		listener.waitToHear("closed");
		assertEquals(Arrays.asList("mraid.setState('hidden')", "mraid.setViewable('false')"), took());

		// Once HIDDEN, both close and expand do nothing and tell the ad nothing.
		mraid.mraid_close();
		mraid.mraid_expand("undefined");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.emptyList(), took());
		assertEquals(WSMraid.STATES.HIDDEN, webView.getMraidState());
	}

	@Test
	public void orientationPropertiesHoldOnlyWhileExpanded() throws Exception {
		// The app's own requested orientation is saved so the test can check that close restores
		// it.
		int appOrientation = activity.getRequestedOrientation();
		mraid.mraid_expand("undefined");
		shadowOf(Looper.getMainLooper()).idle();
		// Forced orientation takes effect at once because the ad is expanded.
		mraid.mraid_setOrientationProperties("allowOrientationChange=false&forceOrientation=landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// mraid_getOrientation reports the configuration's current orientation.
		assertEquals(activity.getResources().getConfiguration().orientation, mraid.mraid_getOrientation());

		mraid.mraid_close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(appOrientation, activity.getRequestedOrientation());
		// Orientation properties set outside the expanded state do not touch the activity.
		mraid.mraid_setOrientationProperties("allowOrientationChange=true");
		assertEquals(appOrientation, activity.getRequestedOrientation());
	}

	@Test
	public void openPlayVideoAndCalendarEntryLeaveTheAd() throws Exception {
		// mraid_open takes a URL-encoded address and shows it decoded in a modal browser dialog
		// over the ad.
		mraid.mraid_open(URLEncoder.encode("https://www.example.com/offer?a=b", "utf-8"));
		shadowOf(Looper.getMainLooper()).idle();
		ModalWebView browser = (ModalWebView) ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		assertEquals("https://www.example.com/offer?a=b", shadowOf(browser.getModalAdWebView()).getLastLoadedUrl());
		assertTrue(webView.isModalChildViewShowing());
		// The back key closes the browser, which clears the web view's modal-child flag.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(webView.isModalChildViewShowing());

		mraid.mraid_playVideo("https://engine.adnetwork.example/files/video.mp4");
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertEquals("https://engine.adnetwork.example/files/video.mp4", video.getDataString());

		// Calendar entries arrive as URL-encoded JSON; description becomes the title and location
		// the eventLocation.
		mraid.mraid_createCalendarEntry(URLEncoder.encode("{\"description\":\"Concert\",\"location\":\"Hall\","
				+ "\"start\":\"2030-05-01T20:00:00+02:00\",\"end\":\"2030-05-01T22:00:00+02:00\"}", "utf-8"));
		Intent entry = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, entry.getAction());
		assertEquals("Concert", entry.getStringExtra("title"));
		assertEquals("Hall", entry.getStringExtra("eventLocation"));
		// Start and end share the +02:00 offset and lie two hours apart, so the gap is 2 ×
		// 3,600,000 = 7,200,000 ms, whatever the zone.
		assertEquals(7200000L, entry.getLongExtra("endTime", 0) - entry.getLongExtra("beginTime", 0));
	}

	@Test
	public void storePictureSavesTheDownloadOnceTheUserAgrees() throws Exception {
		final File folder = IOUtils.getExternalStoragePublicCacheDir();
		// storePicture asks the user first, with an alert dialog.
		mraid.mraid_storePicture("https://engine.adnetwork.example/files/picture.png?size=large");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save is polled for until exactly one .png file is in the folder and its length
		// matches the stub picture's.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String[] saved = folder.list();
				return saved != null && saved.length == 1 && saved[0].endsWith(".png")
						&& new File(folder, saved[0]).length() == new File("stubs/ads/files/picture.png").length();
			}
		});
		// The picture is asked for with its whole URL, the query too.
		List<AdService.Received> asked = AdService.requests("/files/picture.png");
		assertEquals(2, asked.size()); // its type, then the picture
		assertEquals("large", asked.get(0).params.get("size"));
		assertEquals("large", asked.get(1).params.get("size"));

		// With the permission now denied, agreeing to save must end in a permission request
		// instead of a download.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Drops earlier scripts so the error can be found among only this attempt's output.
		took();
		mraid.mraid_storePicture("https://engine.adnetwork.example/files/picture.png");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The denial is delivered through AdSpace's static handler with the request code the
		// activity recorded, and reaches the ad as an error event.
		AdSpace.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(took().contains("mraid.fireErrorEvent('Device local storage access permission is denied.', 'storePicture');"));
	}

	@Test
	public void aPlainAdLaterInTheSameWebViewIsNoMraidAd() throws Exception {
		// Switching the SID makes the following runs load a plain banner.
		adSpace.setSID("banner");
		Thread.sleep(300); // past the AdManager's 250 ms (wall clock) between two requests
		adSpace.runAd();
		// The first run fills the other web view; the second run below brings the banner into
		// webView, the one that held the MRAID ad.
		finishLoading(adSpace, "Banner ad"); // in the other web view
		Thread.sleep(300);
		adSpace.runAd();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AdSpaceTestSupport.loadedHtml(webView).contains("Banner ad");
			}
		});
		took();
		// A page start and finish replayed on the web view that once held the MRAID ad must tell
		// the ad nothing, since it now holds a plain ad.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://adengine.example", null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://adengine.example");
		assertEquals(Collections.emptyList(), took());
	}

	/** The scripts handed over since the last call, after the main looper has run. */
	private static List<String> took() {
		// Idling first lets posted loadUrl calls land before the list is copied.
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (ScriptRecorder.scripts) {
			List<String> scripts = new ArrayList<String>(ScriptRecorder.scripts);
			ScriptRecorder.scripts.clear();
			return scripts;
		}
	}

	/**
	 * Matches by prefix, for scripts whose JSON argument depends on the screen.
	 */
	private static boolean has(List<String> scripts, String start) {
		for (String script : scripts) {
			if (script.startsWith(start)) {
				return true;
			}
		}
		return false;
	}
}
