/*
 * Robolectric tests of calendar ads. Each test starts a host activity, adds an AdSpace and
 * finishes its page load. It then drives the ad in one of three ways: a calendar link handed to
 * the web view client, wisp.ai.calendar RPC messages sent into the "sdk" JavaScript interface, or
 * the MRAID controller. A DeviceCalendar content provider, seeded in setUp with one primary owner
 * calendar, takes the place of the device calendar. Results are checked through the event titles,
 * the listener's callbacks and the answers read from the last script loaded into the web view.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.addAdSpace;
import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.rpc;
import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.bellemex.internal.calendar.TestCalendarProvider;
import com.bellemex.internal.mraid.WSMraidAdController;
import com.bellemex.internal.views.WSWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adservice.AdService;

/**
 * Calendar ads: the "SDK Calendar" link and the wisp.ai.calendar RPC class add events to the
 * device calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSpaceCalendarTest {

	/** The device calendar, which, like the real one, refuses an app without the calendar permission. */
	public static class DeviceCalendar extends TestCalendarProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only queries check WRITE_CALENDAR, so a revoked permission surfaces as
			// SecurityException on a read. Inserts and deletes are not checked here.
			if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				throw new SecurityException("calendar permission missing");
			}
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	/**
	 * Records the ad space's callbacks; tests wait on it and compare its heard list.
	 */
	private final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener();
	private TestCalendarProvider provider;

	@Before
	public void setUp() {
		// Registers the provider under the calendar authority. One primary calendar with owner
		// access gives the SDK a calendar to write to, until a test deletes it.
		provider = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		calendar.put(Calendars.IS_PRIMARY, 1);
		provider.insert(Calendars.CONTENT_URI, calendar);
	}

	@After
	public void tearDown() {
		// Shuts down each test's provider; setUp creates a fresh one for the next test.
		provider.shutdown();
	}

	/** The titles of the events in the device calendar. */
	private String events() {
		List<String> titles = new ArrayList<String>();
		// Goes through DeviceCalendar.query, so this check needs WRITE_CALENDAR too. The list's
		// toString gives, for example, "[Sale]", or "[]" when the calendar is empty.
		Cursor cursor = provider.query(Events.CONTENT_URI, new String[] { Events.TITLE }, null, null, null);
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(0));
		}
		cursor.close();
		return titles.toString();
	}

	@Test
	public void calendarLinkDownloadsTheIcsAndAddsItsEventOnceConfirmed() throws Exception {
		// The host starts with WRITE_CALENDAR, which the permission tests below then revoke to
		// reach the error paths.
		Activity activity = startHost(Manifest.permission.WRITE_CALENDAR);
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "calendar", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Calendar ad");
		waitFor(listener.hears("presented"));

		// The link's path carries the calendar command, the ICS file to download and a click URL
		// to count, separated by encoded spaces. The client takes it instead of loading it.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://adengine.example/*SDK%20Calendar%20"
				+ "https://engine.adnetwork.example/files/event.ics%20https://engine.adnetwork.example/map/engine/click?adId=calendar-1*/");
		// Waits for the confirmation dialog. A ProgressDialog is also an AlertDialog and may show
		// first, so it is excluded.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		}, listener.heard);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The click URL from the link is requested exactly once, before the user confirms.
		assertEquals(1, AdService.requests("/map/engine/click").size());
		// Confirming writes the single event from event.ics. The wait below compares the
		// calendar's title list with that one title.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events().equals("[Stand-in ad event]");
			}
		}, listener.heard);
	}

	@Test
	public void calendarLinkWithoutTheCalendarPermissionReachesTheErrorListener() throws Exception {
		Activity activity = startHost(Manifest.permission.WRITE_CALENDAR);
		// Revoked after start, so the link ends at the listener's PERMISSIONS_ERROR and no event
		// is written.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "calendar", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Calendar ad");
		waitFor(listener.hears("presented"));

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://adengine.example/*SDK%20Calendar%20"
				+ "https://engine.adnetwork.example/files/event.ics%20https://engine.adnetwork.example/map/engine/click?adId=calendar-1*/");
		listener.waitToHear("error:PERMISSIONS_ERROR");
	}

	@Test
	public void rpcCalendarAddsJsonAndIcsEventsAndAnswersSuccess() throws Exception {
		Activity activity = startHost(Manifest.permission.WRITE_CALENDAR);
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		final WSWebView webView = finishLoading(adSpace, "Banner ad");

		// rpc sends a request and returns its answer. addEvent gets start and end in epoch
		// milliseconds, one hour apart: 1893495600000 - 1893492000000 = 3600000.
		JSONObject added = rpc(webView, "{\"id\":\"1\",\"method\":\"wisp.ai.calendar.addEvent\",\"params\":[{\"title\":\"Sale\","
				+ "\"start\":1893492000000,\"end\":1893495600000}]}");
		assertEquals("1", added.getString("id"));
		assertTrue(added.has("result"));
		assertEquals("[Sale]", events());

		// The expected list holds both titles in the order they were added, first the JSON event,
		// then the one from event.ics.
		assertTrue(answer(webView, String.format(ADD_ICS, "2", "event.ics"), "2").has("result"));
		assertEquals("[Sale, Stand-in ad event]", events());
	}

	/**
	 * Templates filled by String.format. ADD_EVENT takes an id and an event object. ADD_ICS takes
	 * an id and a file name on the ad service's files path.
	 */
	private static final String ADD_EVENT = "{\"id\":\"%s\",\"method\":\"wisp.ai.calendar.addEvent\",\"params\":[%s]}";
	private static final String ADD_ICS = "{\"id\":\"%s\",\"method\":\"wisp.ai.calendar.addEventFromICS\","
			+ "\"params\":[\"https://engine.adnetwork.example/files/%s\"]}";

	/** Sends an RPC message as the ad's script does and waits for the answer to its id. */
	private static JSONObject answer(final WSWebView webView, String message, final String id) throws Exception {
		// Looks up the "sdk" interface object by name and calls its message method by reflection,
		// as the ad's script does.
		Object bridge = shadowOf(webView).getJavascriptInterface("sdk");
		bridge.getClass().getMethod("message", String.class).invoke(bridge, message);
		// Waits until the last loaded script is a wisp.rpc.message call with this id, so an
		// earlier answer or event in the page is not taken for this one.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String script = shadowOf(webView).getLastLoadedUrl();
				return script != null && script.contains("wisp.rpc.message") && rpcMessage(script).getString("id").equals(id);
			}
		});
		return rpcMessage(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void rpcCalendarAnswersAnErrorForAnEventWithoutAnEndOrACalendarAndStoresNothingFromAnIcsWithoutEvents() throws Exception {
		Activity activity = startHost(Manifest.permission.WRITE_CALENDAR);
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");

		// An event with a start but no end is answered with an error, not a result.
		assertTrue(answer(webView, String.format(ADD_EVENT, "1", "{\"title\":\"Sale\",\"start\":1893492000000}"), "1").has("error"));
		// An ICS file without events is answered with a result, yet nothing is stored.
		assertTrue(answer(webView, String.format(ADD_ICS, "2", "no-events.ics"), "2").has("result"));
		assertEquals("[]", events());

		// Without a calendar to write to, nothing is stored and the page is told so.
		provider.delete(Calendars.CONTENT_URI, null, null);
		// With the calendars table emptied, even a valid ICS file is answered with an error.
		assertTrue(answer(webView, String.format(ADD_ICS, "3", "event.ics"), "3").has("error"));
		assertEquals("[]", events());
	}

	@Test
	public void rpcCalendarAnswersAnErrorWhenThePermissionDialogIsCancelled() throws Exception {
		Activity activity = startHost(Manifest.permission.WRITE_CALENDAR);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		waitFor(listener.hears("presented"));

		String[] messages = { String.format(ADD_EVENT, "1", "{\"title\":\"Sale\",\"start\":1893492000000,\"end\":1893495600000}"),
				String.format(ADD_ICS, "2", "event.ics") };
		// Because WRITE_CALENDAR was revoked, each message leads to a permission request. Idling
		// the main looper lets that request be made before its result is delivered.
		for (int i = 0; i < messages.length; i++) {
			Object bridge = shadowOf(webView).getJavascriptInterface("sdk");
			bridge.getClass().getMethod("message", String.class).invoke(bridge, messages[i]);
			shadowOf(Looper.getMainLooper()).idle();
			// Cancelled, the system dialog hands back no permissions and no results.
			AdSpace.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
			// The answer is read without waiting, so it must already be loaded when
			// onRequestPermissionsResult returns. Its id, "1" and then "2", shows which message it
			// answers.
			JSONObject answer = rpcMessage(shadowOf(webView).getLastLoadedUrl());
			assertEquals(String.valueOf(i + 1), answer.getString("id"));
			assertTrue(answer.has("error"));
		}
	}

	@Test
	public void mraidCalendarEntryKeepsItsRuleWithNoWeekdaysAndAWesternExpiry() throws Exception {
		Activity activity = startHost();
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "mraid", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "MRAID ad");
		waitFor(listener.hears("presented"));

		// The recurrence is weekly with an empty daysInWeek list and an expiry at UTC-5. It is
		// nested as a string inside the event, and the whole event is URL-encoded for the MRAID
		// call.
		JSONObject recurrence = new JSONObject().put("frequency", "weekly").put("daysInWeek", new JSONArray())
				.put("expires", "2030-03-15T10:00-05:00");
		JSONObject event = new JSONObject().put("description", "Sale").put("start", "2030-01-15T10:00-05:00")
				.put("end", "2030-01-15T11:00-05:00").put("recurrence", recurrence.toString());
		((WSMraidAdController) shadowOf(webView).getJavascriptInterface("ws_ad"))
				.mraid_createCalendarEntry(URLEncoder.encode(event.toString(), "utf-8"));
		// The entry opens as an activity. Its rrule keeps FREQ and INTERVAL and adds no day list
		// for the empty daysInWeek. UNTIL keeps the expiry's written clock time of 10:00 rather
		// than its UTC time of 15:00.
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals("Sale", edit.getStringExtra("title"));
		assertEquals("FREQ=WEEKLY;UNTIL=20300315T100000;INTERVAL=1;", edit.getStringExtra("rrule"));
	}
}
