/*
 * Runs the example activity against the local ad service and checks, through what the activity
 * logs under its tag, that its AdSpace requests the banner sid and reports the listener calls in
 * order. The service is started and reset, the network permissions are granted, the activity is
 * built, and finishLoading completes the banner page; waitFor then polls until onAdPresented
 * normal is logged.
 */
package com.bellemex.example;

import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.bellemex.AdSpace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adservice.AdService;

/**
 * Runs the example app under Robolectric against the stand-in ad service (the README's example
 * command, which prints the log): the AdSpace of its layout reads its sid, runs its banner when the
 * activity asks, and the listener calls are logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

	@Test
	public void exampleShowsTheBannerOfItsLayoutAndLogsTheListenerCalls() throws Exception {
		AdService.start();
		// reset clears earlier requests, so index 0 below is this activity's request.
		AdService.reset();
		// What Android grants at install for the manifest's normal permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// No script runs here: the banner's page load is finished as its web view would finish it.
		finishLoading((AdSpace) activity.findViewById(R.id.ad_space), "Banner ad");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return logged().contains("onAdPresented normal");
			}
		}, ShadowLog.getLogsForTag("ExampleActivity"));

		assertEquals("banner", AdService.requests("/map/engine/sdk").get(0).params.get("sid"));
		// Only the first four messages are compared, so later log lines do not affect the test.
		assertEquals(Arrays.asList("onAdLoading banner", "onAdLoaded normal", "onAdPresenting normal",
				"onAdPresented normal"), logged().subList(0, 4));
	}

	private static List<String> logged() {
		List<String> messages = new ArrayList<String>();
		// Only the msg of each item under the ExampleActivity tag is kept, in the order it was
		// logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExampleActivity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
