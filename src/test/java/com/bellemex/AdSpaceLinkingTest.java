/*
 * Checks that making an AdSpace sends exactly one request to the linking endpoint, carrying the
 * device's advertising id, and that the browser prefetches a link URL built from the app's package
 * name and that id. A second test first seeds the linking preferences with a link that is still
 * fresh but was made under another id. It then expects the device to be linked again and the
 * stored id to be replaced. Both tests poll with waitFor until the installed browser has
 * prefetched a URL.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.installTabsBrowser;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adservice.AdService;

/**
 * User linking: the advertising id found after an AdSpace is made starts WSUserLinking, which asks
 * the linking service once and has the browser prefetch the URL it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSpaceLinkingTest {

	@Test
	public void advertisingIdLinksTheDeviceOnceAndPrefetchesTheLinkUrl() throws Exception {
		Activity activity = startHost();
		AdSpaceTestSupport.TabsBrowser browser = installTabsBrowser(activity);

		new AdSpace(activity, "banner", false, false);
		waitFor(prefetchedBy(browser), AdService.requests());
		List<AdService.Received> asked = AdService.requests("/lid/v1/getLinkUrl");
		assertEquals(1, asked.size());
		String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		assertEquals(advertisingId, asked.get(0).params.get("id.androidIdfa"));
		// The prefetched URL must carry the same advertising id that was sent to the service,
		// after the app's package name.
		assertEquals(Uri.parse("https://lid.adlinker.example/lid/v1/link?app=" + activity.getPackageName() + "&id="
				+ advertisingId), browser.prefetched.get(0));

		// Linked within the ttl: a second ad space does not ask again.
		new AdSpace(activity, "banner", false, false);
		// Each of twenty rounds advances the main looper 100 ms and then sleeps 20 ms of wall
		// time. A second link request, if one were made, would get 2 s of looper time and time on
		// background threads to go out.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals(1, AdService.requests("/lid/v1/getLinkUrl").size());
	}

	@Test
	public void aDeviceLinkedWithAnAdvertisingIdTheUserHasSinceResetIsLinkedAgain() throws Exception {
		Activity activity = startHost();
		AdSpaceTestSupport.TabsBrowser browser = installTabsBrowser(activity);
		// Linked within the ttl, but with an advertising id that the user has since reset.
		activity.getSharedPreferences("WS_ANDROID_LINKING_PREFS", 0).edit().putBoolean("HAS_LINKED", true)
				.putString("ANDROID_IDFA", "38400000-8cf0-11bd-b23e-10b96e40000d")
				.putLong("TIMESTAMP", System.currentTimeMillis() + 86400000L).commit();

		// The stored timestamp is a day ahead of now (plus 86400000 ms), so only the changed
		// advertising id can make the device link again.
		new AdSpace(activity, "banner", false, false);
		waitFor(prefetchedBy(browser), AdService.requests());
		String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		assertEquals(advertisingId, AdService.requests("/lid/v1/getLinkUrl").get(0).params.get("id.androidIdfa"));
		// The id sent in the new link request replaces the stored one.
		assertEquals(advertisingId, activity.getSharedPreferences("WS_ANDROID_LINKING_PREFS", 0).getString("ANDROID_IDFA", null));
	}

	/**
	 * A waitFor condition that holds once the browser has prefetched at least one URL.
	 */
	private static Callable<Boolean> prefetchedBy(final AdSpaceTestSupport.TabsBrowser browser) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !browser.prefetched.isEmpty();
			}
		};
	}
}
