package com.bellemex.adframework;

import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.bellemex.AdSpace;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared controller that AdSpace warms up: its sandbox page talks to it over JSExecutor's "sdk"
 * interface.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkControllerTest {

	@Test
	public void answersQueuedBeforeTheHandshakeGoOutAfterItInOrder() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameworkController.instance = null;
		AdSpace.warmUp(activity);
		JSExecutor executor = (JSExecutor) field(FrameworkController.sharedInstance(), "jsExecutor");
		WebView page = (WebView) field(executor, "webView");
		JSExecutor sdk = (JSExecutor) shadowOf(page).getJavascriptInterface("sdk");

		sdk.message("{\"id\":\"1\",\"method\":\"wisp.device.network.properties.connectionType\",\"params\":[]}");
		sdk.message("{\"id\":\"2\",\"method\":\"wisp.device.locationProvider.location\",\"params\":[]}");
		sdk.message("{\"id\":\"3\",\"method\":\".handshake\",\"params\":[]}");
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://sdk-controller.adsdk.example/controller.html");

		List<JSONObject> sent = new ArrayList<JSONObject>();
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String script = shadowOf(page).getLastEvaluatedJavascript();
			if (script != null && script.startsWith("wisp.rpc.message") && (sent.isEmpty()
					|| !sent.get(sent.size() - 1).toString().equals(rpcMessage(script).toString()))) {
				sent.add(rpcMessage(script));
			}
		}
		assertEquals(3, sent.size());
		assertEquals("3", sent.get(0).getString("id"));
		assertEquals("1", sent.get(1).getString("id"));
		assertTrue(sent.get(1).getString("result").length() > 0);
		assertEquals("2", sent.get(2).getString("id"));
		assertTrue(sent.get(2).has("result"));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
