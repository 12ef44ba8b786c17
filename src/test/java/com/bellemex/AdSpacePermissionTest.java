/*
 * Robolectric tests of how ad spaces deal with permissions and with the publisher's GPS switch. An
 * ad that needs the calendar is refused with an InsufficientPermissionException when the app does
 * not declare the permission. An ad RPC that needs an undeclared runtime grant makes the activity
 * ask for it; the ad space pauses while it waits, and the answer goes back to the request through
 * the static AdSpace.onRequestPermissionsResult. The GPS tests read the coordinates parameter from
 * the ad requests that the stub AdService records, taking one new request per runAd.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.adRequestsBeyond;
import static com.bellemex.AdSpaceTestSupport.addAdSpace;
import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.bellemex.exception.InsufficientPermissionException;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.calendar.TestCalendarProvider;
import com.bellemex.internal.views.WSWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.adservice.AdService;

/**
 * Permissions: ads that need a capability the app lacks, runtime permission requests made for an
 * ad, and the publisher's GPS switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSpacePermissionTest {

	/**
	 * RPC template; %s is the id used to match the answer. Start and end are epoch milliseconds
	 * one hour apart: 1893495600000 − 1893492000000 = 3,600,000.
	 */
	private static final String ADD_EVENT = "{\"id\":\"%s\",\"method\":\"wisp.ai.calendar.addEvent\",\"params\":"
			+ "[{\"title\":\"Sale\",\"start\":1893492000000,\"end\":1893495600000}]}";

	private final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener();

	@Test
	public void calendarAdIsRefusedWhenTheAppDoesNotAskForTheCalendar() throws Exception {
		// The host declares no permissions, so the calendar ad is refused before it loads.
		Activity activity = startHost();
		addAdSpace(activity, new AdSpace(activity, "calendar", true, false), listener);

		listener.waitToHear("error:PERMISSIONS_ERROR");
		assertTrue(listener.errors.get(0) instanceof InsufficientPermissionException);
		assertFalse(listener.heard("loaded"));
	}

	@Test
	public void missingPermissionIsAskedFromTheAdsActivityAndTheAnswerGoesToTheWaitingRequest() throws Exception {
		// Declared in the host but denied at runtime, so the ad's calendar call must ask for it.
		Activity activity = startHost(Manifest.permission.WRITE_CALENDAR);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
		// The calendar provider class and authority stand in for the device calendar; one
		// owner-level calendar gives the event a place to go.
		TestCalendarProvider provider = Robolectric.setupContentProvider(AdSpaceCalendarTest.DeviceCalendar.class,
				CalendarContract.AUTHORITY);
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		provider.insert(Calendars.CONTENT_URI, calendar);
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));

		// Granted: the request waits for the answer, the ad space pauses meanwhile.
		assertEquals("{}", rpcOrNothing(webView, String.format(ADD_EVENT, "1")));
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_CALENDAR }, asked.requestedPermissions);
		assertTrue(adSpace.isPaused());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
		// The grant goes through the static handler, which answers the waiting request with id 1
		// and resumes the ad space.
		AdSpace.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The answer reaches the ad as the web view's last loaded URL, which rpcMessage parses.
		JSONObject answer = rpcMessage(shadowOf(webView).getLastLoadedUrl());
		assertEquals("1", answer.getString("id"));
		assertTrue(answer.has("result"));
		assertFalse(adSpace.isPaused());
		assertEquals(1, provider.query(CalendarContract.Events.CONTENT_URI, null, null, null, null).getCount());

		// Denied: the waiting request gets an error.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
		// With the permission denied again, a second request also asks, and this time its answer
		// carries an error.
		rpcOrNothing(webView, String.format(ADD_EVENT, "2"));
		asked = shadowOf(activity).getLastRequestedPermission();
		AdSpace.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		answer = rpcMessage(shadowOf(webView).getLastLoadedUrl());
		assertEquals("2", answer.getString("id"));
		assertTrue(answer.has("error"));
		provider.shutdown();
	}

	@Test
	public void phoneStateAskedForWithACallbackTellsThatCallbackOfTheRequestAndTheAnswer() throws Exception {
		Activity activity = startHost(Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		new AdSpace(activity, "banner", false, false);
		final List<String> told = new ArrayList<String>();
		PermissionResultCallBlock callBlock = new PermissionResultCallBlock() {
			@Override
			public void perform(int requestCode, String[] permissions, int[] grantResults) {
				told.add(permissions[0] + "=" + grantResults[0]);
			}

			@Override
			public void onPermissionRequested() {
				told.add("requested");
			}
		};

		// Returns false while denied and starts a request, and the callback is told about that
		// request first.
		assertFalse(CapabilityManager.isPhoneStateCapabilityPermitted(activity, callBlock, true));
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, asked.requestedPermissions);
		AdSpace.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The request notice comes before the result; 0 is the value of PERMISSION_GRANTED.
		assertEquals(Arrays.asList("requested", Manifest.permission.READ_PHONE_STATE + "=0"), told);
	}

	/** Sends an RPC message; "{}" when nothing was answered to it yet. */
	private static String rpcOrNothing(WSWebView webView, String message) throws Exception {
		// The last loaded URL is kept so a new answer can be told from an old one.
		String before = shadowOf(webView).getLastLoadedUrl();
		// The "sdk" bridge is reached by reflection, calling its message(String) method.
		Object bridge = shadowOf(webView).getJavascriptInterface("sdk");
		bridge.getClass().getMethod("message", String.class).invoke(bridge, message);
		shadowOf(Looper.getMainLooper()).idle();
		String after = shadowOf(webView).getLastLoadedUrl();
		// No URL, or the same URL as before, means nothing was answered.
		return after == null || after.equals(before) ? "{}" : rpcMessage(after).toString();
	}

	@Test
	public void gpsSwitchedOffKeepsTheLocationOutOfTheAdRequestsAndOnBringsItBack() throws Exception {
		Activity activity = startHost(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// An enabled GPS provider with a simulated fix gives the ad requests a location to carry.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(fix(59.33, 18.06));

		AdSpace first = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		listener.waitToHear("loaded");
		// Coordinates are written with six decimals, so 59.33 becomes 59.330000.
		assertTrue(AdService.requests("/map/engine/sdk").get(0).params.get("coordinates").startsWith("59.330000,18.060000"));

		// Switched off, no later request carries it; switched on, the location is asked for again.
		first.setGPSEnabled(false);
		first.setSID("banner");
		// With GPS switched off, the next request carries no coordinates.
		assertNull(nextRequest(first).params.get("coordinates"));
		first.setGPSEnabled(true);
		assertTrue(nextRequest(first).params.get("coordinates").startsWith("59.330000,18.060000"));

		Thread.sleep(300); // past the AdManager's 250 ms between two requests
		AdSpaceTestSupport.Listener second = new AdSpaceTestSupport.Listener();
		AdSpace adSpace = new AdSpace(activity, "banner", true, false);
		adSpace.setGPSEnabled(false);
		addAdSpace(activity, adSpace, second);
		second.waitToHear("loaded");
		// Index 3 is the fourth request: 0 the first load, 1 with GPS off, 2 with it back on, 3
		// this second ad space, which had GPS switched off before it was added.
		assertNull(AdService.requests("/map/engine/sdk").get(3).params.get("coordinates"));
	}

	@Test
	public void aFixAskedForBeforeGpsWasSwitchedOffStaysOutOfTheAdRequests() throws Exception {
		Activity activity = startHost(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(fix(48.2082, 16.3738));
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", false, false), listener);
		assertTrue(nextRequest(adSpace).params.get("coordinates").startsWith("48.208200,16.373800"));

		adSpace.setGPSEnabled(false);
		assertNull(nextRequest(adSpace).params.get("coordinates"));
		// The fresh fix that the start asked for arrives late.
		shadowOf(locationManager).simulateLocation(fix(47.0707, 15.4395));
		shadowOf(Looper.getMainLooper()).idle();
		// The late fix is not used while GPS is off.
		assertNull(nextRequest(adSpace).params.get("coordinates"));

		adSpace.setGPSEnabled(true);
		// Once GPS is back on, the late fix replaces the first one.
		assertTrue(nextRequest(adSpace).params.get("coordinates").startsWith("47.070700,15.439500"));
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamped with the current wall-clock time.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Runs the ad space again and gives the ad request that it sent. */
	private static AdService.Received nextRequest(AdSpace adSpace) throws Exception {
		// The count before the run is the index of the request that the run will add.
		final int sent = AdService.requests("/map/engine/sdk").size();
		Thread.sleep(300); // past the AdManager's 250 ms between two requests
		adSpace.runAd();
		// Waits until a request beyond that count has been recorded.
		waitFor(adRequestsBeyond(sent));
		return AdService.requests("/map/engine/sdk").get(sent);
	}
}
