/*
 * Drives RemoteObjectController with JSON-RPC style strings, as a page would, and reads what it
 * sends back through the gateway callback. Setup passes the application context as an extra and
 * registers the logger, view, web view, channel, gateway and system-properties classes. Each
 * helper call hands over one message, idles the main looper and parses the last message sent. The
 * tests cover static calls, construction with "~", instance calls with ":", property sets with
 * ":!", web view to gateway traffic, error codes, and replies to requests sent from native code.
 */
package com.bellemex.wisper.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.bellemex.adframework.WebViewChannel;
import com.bellemex.adframework.WisperLogger;
import com.bellemex.adframework.device.SystemProperties;
import com.bellemex.adframework.ui.WisperView;
import com.bellemex.adframework.ui.WisperWebView;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.proxy.RemoteGateway;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemoteObjectControllerTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> sent = new ArrayList<String>();
	private RemoteObjectController controller;

	@Before
	public void registerAsFrameworkControllerDoes()
	{
		// Only outgoing messages are recorded: each one the controller generates is appended to
		// sent, in order.
		controller = new RemoteObjectController(new GatewayCallback()
		{
			public void gatewayReceivedMessage(AbstractMessage message)
			{
			}

			public void gatewayGeneratedMessage(String message)
			{
				sent.add(message);
			}
		});
		controller.setExtra("context", context);
		controller.registerClass(WisperLogger.registerRpcClass());
		controller.registerClass(WisperView.registerRpcClass());
		controller.registerClass(WisperWebView.registerRpcClass());
		controller.registerClass(WebViewChannel.registerRpcClass());
		controller.registerClass(RemoteGateway.registerRpcClass());
		controller.registerClass(SystemProperties.registerRpcClass());
	}

	private JSONObject send(String json) throws Exception
	{
		controller.handleMessage(json);
		// Work posted to the main thread runs only when the looper idles; without this, the answer
		// may not be in sent yet.
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes the message produced an answer; if it produced none, this reads an earlier
		// answer, or throws when the list is empty.
		return new JSONObject(sent.get(sent.size() - 1));
	}

	private String construct(String mapName) throws Exception
	{
		// A method name ending in "~" creates an instance; the result holds the id that later
		// calls pass as their first parameter.
		return send("{\"id\":\"new\",\"method\":\"" + mapName + "~\",\"params\":[]}").getJSONObject("result").getString("id");
	}

	private Object instance(String id)
	{
		return controller.getWisperClassInstance(id).getInstance();
	}

	private String lastLoadedUrl(WisperWebView webView)
	{
		return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
	}

	@Test
	public void staticMethodIsCalledAndAnswered() throws Exception
	{
		JSONObject answer = send("{\"id\":\"1\",\"method\":\"Logger.log\",\"params\":[\"hello from the page\"]}");

		assertEquals("1", answer.getString("id"));
		// isNull is also true for a missing key, so has is checked as well: a void call must
		// answer with an explicit null result.
		assertTrue(answer.has("result") && answer.isNull("result"));
		boolean logged = false;
		for(ShadowLog.LogItem item : ShadowLog.getLogs())
			logged |= item.type == Log.DEBUG && item.msg.contains("hello from the page");
		assertTrue(logged);
	}

	@Test
	public void callBlockAnswersScreenSize() throws Exception
	{
		// The expected size is read from the default display at run time, so the test follows
		// whatever screen Robolectric is configured with.
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

		JSONObject answer = send("{\"id\":\"2\",\"method\":\"wisp.device.system.properties.screenSize\",\"params\":[]}");

		assertEquals("2", answer.getString("id"));
		assertEquals(size.x, answer.getJSONObject("result").getInt("width"));
		assertEquals(size.y, answer.getJSONObject("result").getInt("height"));
	}

	@Test
	public void webViewIsConstructedCalledAndItsPropertySet() throws Exception
	{
		String id = construct("wisp.ui.WebView");
		WisperWebView webView = (WisperWebView) instance(id);

		// An instance method is named Class:method and takes the instance id first; evaluate loads
		// the script as a javascript: URL.
		JSONObject answer = send("{\"id\":\"3\",\"method\":\"wisp.ui.WebView:evaluate\",\"params\":[\"" + id + "\",\"go()\"]}");
		assertEquals("3", answer.getString("id"));
		assertEquals("javascript:go()", lastLoadedUrl(webView));

		int answers = sent.size();
		// ":!" sets a property, with the instance id, the property name and the value as params;
		// the message has no id, so no answer should follow, and the unchanged count shows none
		// did.
		controller.handleMessage("{\"method\":\"wisp.ui.WebView:!\",\"params\":[\"" + id + "\",\"url\",\"https://ads.example/page.html\"]}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(answers, sent.size());
		assertEquals("https://ads.example/page.html", webView.getUrl());
		assertEquals("https://ads.example/page.html", lastLoadedUrl(webView));
	}

	@Test
	public void webViewChannelCarriesMessagesBetweenItsWebViewAndTheGateway() throws Exception
	{
		String webViewId = construct("wisp.ui.WebView");
		String channelId = construct("wisper.WebViewChannel");
		String gatewayId = construct("wisper.RemoteGateway");
		send("{\"id\":\"4\",\"method\":\"wisper.WebViewChannel:setWebView\",\"params\":[\"" + channelId + "\",\"" + webViewId + "\"]}");
		send("{\"id\":\"5\",\"method\":\"wisper.RemoteGateway:setChannel\",\"params\":[\"" + gatewayId + "\",\"" + channelId + "\"]}");
		WisperWebView webView = (WisperWebView) instance(webViewId);
		// setWebView resolved the id in its params to the very instance the controller holds.
		assertSame(webView, ((WebViewChannel) instance(channelId)).getWebView());

		// The inner message is JSON inside a JSON string, hence the doubled escapes; the page
		// receives it as the argument of a wisp.rpc.message call.
		send("{\"id\":\"6\",\"method\":\"wisper.RemoteGateway:sendMessage\",\"params\":[\"" + gatewayId + "\",\"{\\\"method\\\":\\\"ad.show\\\"}\"]}");
		assertTrue(lastLoadedUrl(webView).endsWith("wisp.rpc.message('{\\\"method\\\":\\\"ad.show\\\"}')"));

		// The page's script calls native.message(...) on its web view.
		Object script = shadowOf((WebView) webView.getView()).getJavascriptInterface("native");
		// setAccessible lets reflection call the method even when the interface's class is not
		// public.
		Method message = script.getClass().getMethod("message", String.class);
		message.setAccessible(true);
		message.invoke(script, "{\"id\":\"p1\",\"method\":\"ad.ready\"}");

		// No looper idle happens here, so the gateway's event must already be sent when invoke
		// returns.
		JSONObject event = new JSONObject(sent.get(sent.size() - 1));
		assertEquals("wisper.RemoteGateway:!", event.getString("method"));
		JSONArray params = event.getJSONArray("params");
		assertEquals(gatewayId, params.getString(0));
		assertEquals("message", params.getString(1));
		assertEquals("{\"id\":\"p1\",\"method\":\"ad.ready\"}", params.getString(2));
	}

	@Test
	public void unknownClassOrMethodIsAnsweredWithError() throws Exception
	{
		// These are an unknown static method, an unknown class and an unknown instance method;
		// each gets domain RPC and -32601, JSON-RPC's method-not-found code.
		for(String method : new String[] { "Logger.shout", "Nobody.log", "wisp.ui.WebView:fly" })
		{
			JSONObject answer = send("{\"id\":\"7\",\"method\":\"" + method + "\",\"params\":[\"x\"]}");

			assertEquals("7", answer.getString("id"));
			assertEquals("RPC", answer.getJSONObject("error").getString("domain"));
			assertEquals(-32601, answer.getJSONObject("error").getInt("code"));
		}
	}

	@Test
	public void wrongParametersAreAnsweredWithError() throws Exception
	{
		String id = construct("wisp.ui.WebView");
		// A wrong argument type, a missing argument, a wrong type for an instance method and an id
		// never constructed all count as invalid params, -32602 in JSON-RPC.
		String[] calls = {
			"\"Logger.log\",\"params\":[42]",
			"\"Logger.log\",\"params\":[]",
			"\"wisp.ui.WebView:evaluate\",\"params\":[\"" + id + "\",true]",
			"\"wisp.ui.WebView:evaluate\",\"params\":[\"no-such-instance\",\"go()\"]" };
		for(String call : calls)
		{
			JSONObject answer = send("{\"id\":\"8\",\"method\":" + call + "}");

			assertEquals("8", answer.getString("id"));
			assertEquals(-32602, answer.getJSONObject("error").getInt("code"));
		}
	}

	@Test
	public void answerToNativeRequestReachesItsResponseBlock() throws Exception
	{
		final Object[] answer = new Object[2];
		Request request = new Request();
		request.setMethod("AdSpace~");
		request.setParams(new String[] { "sid-1", "root" });
		request.setResponseBlock(new ResponseBlock()
		{
			public void perform(Response response, RPCErrorMessage error)
			{
				answer[0] = response.getResult();
				answer[1] = error;
			}
		});
		controller.sendMessage(request);
		// The controller gives the outgoing request an id; the reply below must carry that same id
		// to reach the block.
		JSONObject out = new JSONObject(sent.get(sent.size() - 1));
		assertEquals("AdSpace~", out.getString("method"));
		assertEquals("sid-1", out.getJSONArray("params").getString(0));

		// The looper is not idled, so the block runs within handleMessage, and the JSON result
		// object arrives as a HashMap.
		controller.handleMessage("{\"id\":\"" + out.getString("id") + "\",\"result\":{\"id\":\"space-9\"}}");

		assertEquals("space-9", ((HashMap<?, ?>) answer[0]).get("id"));
		assertNull(answer[1]);
	}
}
