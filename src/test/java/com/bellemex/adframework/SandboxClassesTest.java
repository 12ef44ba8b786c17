/*
 * Drives the shared controller's sandbox classes the way the controller page would, by sending
 * JSON messages through the page's "sdk" interface and reading back the scripts the SDK evaluates
 * in that page. setUp must run in order: it clears the shared controller, warms up AdSpace,
 * reaches the executor and its web view by reflection, finishes the page load by hand and sends
 * the handshake. call sends one message, runs the main looper through idle and picks out the
 * answer whose id matches. idle also appends every outgoing message to sent, so events raised
 * during earlier calls can still be asserted. construct and event build the constructor and
 * property-event messages that the tests chain together.
 */
package com.bellemex.adframework;

import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.bellemex.AdSpace;
import com.bellemex.adframework.ui.WisperRootView;
import com.bellemex.adframework.ui.WisperWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.adservice.AdService;

/**
 * The sandbox classes of the shared controller that AdSpace warms up, called over its "sdk"
 * interface as the controller page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxClassesTest {

	private Activity activity;
	private WebView page;
	private JSExecutor sdk;
	/**
	 * Every message the SDK sent the page during this test, in order; idle appends to it, so the
	 * last entry is always the newest.
	 */
	private final List<JSONObject> sent = new ArrayList<JSONObject>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing the shared instance keeps warmUp and sharedInstance from picking up a
		// controller left behind by an earlier test.
		FrameworkController.instance = null;
		AdSpace.warmUp(activity);
		// The executor and its web view are private fields, so they are read through field;
		// renaming either one breaks setUp.
		JSExecutor executor = (JSExecutor) field(FrameworkController.sharedInstance(), "jsExecutor");
		page = (WebView) field(executor, "webView");
		sdk = (JSExecutor) shadowOf(page).getJavascriptInterface("sdk");
		// Robolectric loads no page, so the page-finished callback is fired by hand, and only then
		// is the handshake sent.
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://sdk-controller.adsdk.example/controller.html");
		call("{\"id\":\"0\",\"method\":\".handshake\",\"params\":[]}");
	}

	/** Sends a message from the controller page and gives the answer to it, if any. */
	private JSONObject call(String message) throws Exception {
		sdk.message(message);
		JSONObject answer = null;
		// Property events carry no id, so id stays null and call returns null for them; when
		// several replies share the id, the last one is returned.
		String id = new JSONObject(message).optString("id", null);
		for (JSONObject out : idle()) {
			if (id != null && id.equals(out.optString("id", null))) {
				answer = out;
			}
		}
		return answer;
	}

	/** Runs the main looper and gives what it sent the controller page meanwhile. */
	private List<JSONObject> idle() throws Exception {
		List<JSONObject> now = new ArrayList<JSONObject>();
		// The shadow keeps only the last evaluated script, so it is read again after each single
		// task to catch every new evaluation.
		String last = shadowOf(page).getLastEvaluatedJavascript();
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String script = shadowOf(page).getLastEvaluatedJavascript();
			// References are compared, so a new evaluation counts even if its text matches the
			// previous one, but if one task evaluates two scripts only the later is seen; only
			// wisp.rpc.message scripts are decoded.
			if (script != null && script != last && script.startsWith("wisp.rpc.message")) {
				now.add(rpcMessage(script));
			}
			last = script;
		}
		sent.addAll(now);
		return now;
	}

	private String construct(String className) throws Exception {
		// Sends className~ with no arguments and returns result.id; with no answer carrying id "c"
		// this throws NullPointerException, and reusing "c" works because only the current idle's
		// messages are searched.
		return call("{\"id\":\"c\",\"method\":\"" + className + "~\",\"params\":[]}").getJSONObject("result").getString("id");
	}

	private Object instance(String id) {
		return FrameworkController.sharedInstance().getRemoteObjectController().getWisperClassInstance(id).getInstance();
	}

	private static String event(String className, String id, String name, Object value) {
		// Builds an id-less className:! event; a String value is JSON-quoted and anything else is
		// written by toString, so true stays true and a JSONArray or JSONObject goes in as its
		// JSON text.
		return "{\"method\":\"" + className + ":!\",\"params\":[\"" + id + "\",\"" + name + "\"," + (value instanceof String ? JSONObject.quote((String) value) : value) + "]}";
	}

	@Test
	public void webViewLoadsContentAndTellsLoadFinishedAndScriptMessages() throws Exception {
		String id = construct("wisp.ui.WebView");
		call(event("wisp.ui.WebView", id, "eventsEnabled", true));
		call("{\"id\":\"1\",\"method\":\"wisp.ui.WebView:setContent\",\"params\":[\"" + id + "\",\"<p>Sandbox</p>\","
				+ "\"https://sdk-controller.adsdk.example/\"]}");
		WebView webView = (WebView) ((WisperWebView) instance(id)).getView();
		assertEquals("<p>Sandbox</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://sdk-controller.adsdk.example/");
		Object script = shadowOf(webView).getJavascriptInterface("native");
		java.lang.reflect.Method message = script.getClass().getMethod("message", String.class);
		message.setAccessible(true); // the page's script reaches it whatever the class's access
		message.invoke(script, "hello");
		List<JSONObject> events = idle();
		assertEquals("[\"" + id + "\",\"loadFinished\",null]", events.get(0).getJSONArray("params").toString());
		assertEquals("wisp.ui.WebView:!", events.get(1).getString("method"));
		assertEquals("[\"" + id + "\",\"scriptMessage\",\"hello\"]", events.get(1).getJSONArray("params").toString());

		// Placed in a view that is placed in another: each child hears its new parent.
		String inner = construct("wisp.ui.View");
		String outer = construct("wisp.ui.View");
		call(event("wisp.ui.View", inner, "children", new JSONArray().put(id)));
		call(event("wisp.ui.View", outer, "children", new JSONArray().put(inner)));
		assertEquals(((WisperRootView) instance(outer)).getView(), ((WisperRootView) instance(inner)).getView().getParent());
		assertEquals(((WisperRootView) instance(inner)).getView(), webView.getParent());
		// The newest message in sent is the event telling the inner view that its parent is outer,
		// raised while the second children event was handled.
		assertEquals("[\"" + inner + "\",\"parent\",\"" + outer + "\"]", sent.get(sent.size() - 1).getJSONArray("params").toString());
	}

	@Test
	public void aViewTakesAFrameWithFractionsInWholePixels() throws Exception {
		String id = construct("wisp.ui.View");
		// Fractions are dropped, not rounded: width 100.5 gives 100, y 20.5 gives a translation of
		// 20, and height 50 stays 50.
		call(event("wisp.ui.View", id, "frame", new JSONObject("{\"x\":10,\"y\":20.5,\"width\":100.5,\"height\":50}")));
		android.view.View view = ((WisperRootView) instance(id)).getView();
		assertEquals(100, view.getLayoutParams().width);
		assertEquals(50, view.getLayoutParams().height);
		assertEquals(20f, view.getTranslationY(), 0f);
	}

	@Test
	public void webViewChannelPassesMessagesBothWaysThroughAGateway() throws Exception {
		String webViewId = construct("wisp.ui.WebView");
		String channelId = construct("wisper.WebViewChannel");
		String gatewayId = construct("wisper.RemoteGateway");
		call("{\"id\":\"1\",\"method\":\"wisper.WebViewChannel:setWebView\",\"params\":[\"" + channelId + "\",\"" + webViewId + "\"]}");
		call("{\"id\":\"2\",\"method\":\"wisper.RemoteGateway:setChannel\",\"params\":[\"" + gatewayId + "\",\"" + channelId + "\"]}");
		WebView webView = (WebView) ((WisperWebView) instance(webViewId)).getView();

		call("{\"id\":\"3\",\"method\":\"wisper.RemoteGateway:sendMessage\",\"params\":[\"" + gatewayId + "\",\"{\\\"method\\\":\\\"ad.show\\\"}\"]}");
		// The gateway's message reaches the web view through loadUrl, so the last loaded URL is
		// decoded with rpcMessage and compared as JSON text.
		assertEquals("{\"method\":\"ad.show\"}", rpcMessage(shadowOf(webView).getLastLoadedUrl()).toString());

		Object script = shadowOf(webView).getJavascriptInterface("native");
		java.lang.reflect.Method message = script.getClass().getMethod("message", String.class);
		message.setAccessible(true);
		// Text posted by the web view's script goes back through the channel and comes out as the
		// gateway's message event, with the raw text as its value.
		message.invoke(script, "{\"method\":\"ad.shown\"}");
		JSONObject event = idle().get(0);
		assertEquals("wisper.RemoteGateway:!", event.getString("method"));
		assertEquals(new JSONArray().put(gatewayId).put("message").put("{\"method\":\"ad.shown\"}").toString(),
				event.getJSONArray("params").toString());
	}

	@Test
	public void applicationNameAndHttpRequestsAreAnswered() throws Exception {
		JSONObject name = call("{\"id\":\"1\",\"method\":\"wisp.application.appName\",\"params\":[]}");
		assertEquals(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString(),
				name.getString("result"));

		AdService.start();
		AdService.reset();
		String request = construct("wisp.network.HTTPRequest");
		// url and method are set by property events before perform, whose answer holds statusCode,
		// payload and headers.
		call(event("wisp.network.HTTPRequest", request, "url", "https://engine.adnetwork.example/map/engine/sdk?sid=banner"));
		call(event("wisp.network.HTTPRequest", request, "method", "GET"));
		JSONObject result = call("{\"id\":\"2\",\"method\":\"wisp.network.HTTPRequest:perform\",\"params\":[\"" + request + "\"]}")
				.getJSONObject("result");
		assertEquals(200, result.getInt("statusCode"));
		assertEquals("banner-1", new JSONObject(result.getString("payload")).getString("adId"));
		assertEquals("banner", AdService.requests("/map/engine/sdk").get(0).params.get("sid"));

		// one that the server refuses is answered with its status, headers and body too
		call(event("wisp.network.HTTPRequest", request, "url", "https://engine.adnetwork.example/files/none.png"));
		result = call("{\"id\":\"3\",\"method\":\"wisp.network.HTTPRequest:perform\",\"params\":[\"" + request + "\"]}").getJSONObject("result");
		assertEquals(404, result.getInt("statusCode"));
		assertEquals("not found", result.getString("payload"));
		assertEquals("text/plain", result.getJSONObject("headers").getJSONArray("Content-type").getString(0));
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException here.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
