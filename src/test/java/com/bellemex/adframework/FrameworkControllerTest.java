/*
 * Tests the FrameworkController singleton that AdSpace.warmUp and AdSpace construction bring up.
 * Its JSExecutor owns a WebView page: messages reach native code through the page's "sdk"
 * JavaScript interface, and answers go back as "wisp.rpc.message" scripts evaluated in the page.
 * Each test clears FrameworkController.instance first, so a new controller and page are made. The
 * helpers read private fields by reflection and run the main looper task by task to collect every
 * answer the page was handed.
 */
package com.bellemex.adframework;

import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.bellemex.AdSpace;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared controller that AdSpace warms up: its sandbox page talks to it over JSExecutor's "sdk"
 * interface.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkControllerTest {

	private static final String HANDSHAKE = "{\"id\":\"h\",\"method\":\".handshake\",\"params\":[]}";

	@Test
	public void answersQueuedBeforeTheHandshakeGoOutAfterItInOrder() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared before warmUp so that the executor read below belongs to this test.
		FrameworkController.instance = null;
		AdSpace.warmUp(activity);
		JSExecutor executor = (JSExecutor) field(FrameworkController.sharedInstance(), "jsExecutor");
		WebView page = (WebView) field(executor, "webView");
		JSExecutor sdk = (JSExecutor) shadowOf(page).getJavascriptInterface("sdk");

		// Two calls and then the handshake are sent before the page reports it has finished
		// loading; the answers must come out as the handshake's first, then 1 and 2 in the order
		// they were sent.
		sdk.message("{\"id\":\"1\",\"method\":\"wisp.device.network.properties.connectionType\",\"params\":[]}");
		sdk.message("{\"id\":\"2\",\"method\":\"wisp.device.locationProvider.location\",\"params\":[]}");
		sdk.message("{\"id\":\"3\",\"method\":\".handshake\",\"params\":[]}");
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://sdk-controller.adsdk.example/controller.html");

		List<JSONObject> sent = sent(page);
		assertEquals(3, sent.size());
		assertEquals("3", sent.get(0).getString("id"));
		assertEquals("1", sent.get(1).getString("id"));
		// The connection-type answer must be a non-empty string, while the location answer only
		// has to carry a "result" key.
		assertTrue(sent.get(1).getString("result").length() > 0);
		assertEquals("2", sent.get(2).getString("id"));
		assertTrue(sent.get(2).has("result"));
	}

	@Test
	public void callsFromTheBridgeThreadRunOnTheMainThread() throws Exception {
		Activity activity = startHost();
		FrameworkController.instance = null;
		// Attaching an AdSpace to the window brings up the controller.
		activity.setContentView(new AdSpace(activity, "a", false, false));
		WebView page = controllerPage();
		// The handshake goes first; the next call's result holds an application id that the
		// following message uses.
		fromBridge(page, HANDSHAKE);
		String app = fromBridge(page, "{\"id\":\"2\",\"method\":\"wisp.application~\",\"params\":[]}").get(0)
				.getJSONObject("result").getString("id");

		// This message has no id, so no answer is collected; it passes the application id,
		// "statusBar" and false, and the check is that the Activity's decor view then carries
		// FULLSCREEN.
		fromBridge(page, "{\"method\":\"wisp.application:!\",\"params\":[\"" + app + "\",\"statusBar\",false]}");
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
	}

	@Test
	public void eachAdSpaceJoinsWithItsRootViewAndSid() throws Exception {
		Activity activity = startHost();
		FrameworkController.instance = null;
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The second slot is filled after the handshake, to check that a late ad space joins as
		// well.
		AdSpace[] adSpaces = { new AdSpace(activity, "a", false, false), null };
		layout.addView(adSpaces[0], ViewGroup.LayoutParams.MATCH_PARENT, 100);
		activity.setContentView(layout);
		WebView page = controllerPage();
		List<JSONObject> sent = fromBridge(page, HANDSHAKE);
		// one made after the handshake joins the same controller, with a class model of its own
		adSpaces[1] = new AdSpace(activity, "b", false, false);
		layout.addView(adSpaces[1], ViewGroup.LayoutParams.MATCH_PARENT, 100);
		// Adds the messages the late join produced to those sent after the handshake.
		sent.addAll(sent(page));

		List<JSONObject> joined = new ArrayList<JSONObject>();
		for (JSONObject message : sent) {
			// Each joining AdSpace is announced with an "AdSpace~" message whose params begin with
			// its sid and a root-view id.
			if ("AdSpace~".equals(message.optString("method"))) {
				joined.add(message);
			}
		}
		assertEquals(2, joined.size());
		for (int i = 0; i < 2; i++) {
			JSONArray params = joined.get(i).getJSONArray("params");
			assertEquals(adSpaces[i].getSID(), params.getString(0));
			// The root-view id resolves to an absolute position whose y must match the AdSpace's
			// location in the window.
			JSONObject position = fromBridge(page, "{\"id\":\"p\",\"method\":\"wisp.ui.RootView:getAbsolutePosition\",\"params\":[\""
					+ params.getString(1) + "\"]}").get(0).getJSONObject("result");
			int[] location = new int[2];
			adSpaces[i].getLocationInWindow(location);
			assertEquals(location[1], position.getInt("y"));
		}

		// Answering the first join with the id "space-a" ties that AdSpace to it, so a later
		// setSID goes out as params [id, "sid", new value].
		fromBridge(page, "{\"id\":\"" + joined.get(0).getString("id") + "\",\"result\":{\"id\":\"space-a\"}}");
		adSpaces[0].setSID("c");
		assertEquals("[\"space-a\",\"sid\",\"c\"]", sent(page).get(0).getJSONArray("params").toString());
	}

	/** Writes down what the web views' remote debugging is switched to. */
	@Implements(WebView.class)
	public static class DebuggingSwitch extends ShadowWebView {
		/**
		 * null means the switch was never called; the test resets it before the first warm-up.
		 */
		static Boolean enabled;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean on) {
			enabled = on;
		}
	}

	@Test
	@Config(shadows = DebuggingSwitch.class)
	public void theControllerPageIsOpenToRemoteDebuggingOnlyInADebuggableApp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DebuggingSwitch.enabled = null;
		FrameworkController.instance = null;
		AdSpace.warmUp(activity);
		assertEquals(null, DebuggingSwitch.enabled); // the example's manifest is a release build's

		// Marks the app debuggable, so the next warm-up of a fresh controller must call the switch
		// with true.
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		FrameworkController.instance = null;
		AdSpace.warmUp(activity);
		assertEquals(Boolean.TRUE, DebuggingSwitch.enabled);
	}

	/** The shared controller's page, loaded. */
	private static WebView controllerPage() throws Exception {
		// Reaches the page through the controller's private jsExecutor field and its webView
		// field, then reports the page as finished.
		WebView page = (WebView) field(field(FrameworkController.sharedInstance(), "jsExecutor"), "webView");
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://sdk-controller.adsdk.example/controller.html");
		return page;
	}

	/** Sends messages over the page's "sdk" interface from a thread named as a WebView names it; gives what the page is handed. */
	private static List<JSONObject> fromBridge(WebView page, final String... messages) throws Exception {
		// join makes sure every message has been handed to the interface before sent runs the main
		// looper.
		final JSExecutor sdk = (JSExecutor) shadowOf(page).getJavascriptInterface("sdk");
		Thread bridge = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String message : messages) {
					sdk.message(message);
				}
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
		return sent(page);
	}

	/** Runs the main looper task by task and gives each RPC message that the page is handed meanwhile. */
	private static List<JSONObject> sent(WebView page) throws Exception {
		List<JSONObject> sent = new ArrayList<JSONObject>();
		String last = shadowOf(page).getLastEvaluatedJavascript();
		// The shadow keeps only the last evaluated script, so the looper runs one task at a time
		// and each script is checked after its task.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String script = shadowOf(page).getLastEvaluatedJavascript();
			if (script != last && script.startsWith("wisp.rpc.message")) { // each script evaluated is a String of its own
				sent.add(rpcMessage(script));
			}
			last = script;
		}
		return sent;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, not in its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
