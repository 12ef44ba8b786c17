/*
 * Writes calendar events through ModernCalendar into TestCalendarProvider, registered under the
 * CalendarContract authority, and reads the rows back to check what was stored. Each test inserts
 * calendar rows with an access level and primary flag before building a ModernCalendar, whose
 * calendarId is read right after construction in the third test. Events come either as a map
 * handed to JSONCalendar.createCalendar or as parsed ICS passed to storeCalendarEvents. Reminders
 * are checked in their own table by event id.
 */
package com.bellemex.internal.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.bellemex.internal.calendar.ICalParser.ICalParser;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModernCalendarTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private TestCalendarProvider provider;

	@Before
	public void setUp() {
		// Registering under the calendar authority sends the SDK's resolver calls on
		// CalendarContract URIs to this provider; tearDown closes its database.
		provider = Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		provider.shutdown();
	}

	/**
	 * Inserts with an explicit _id so tests can assert which calendar an event went to.
	 */
	private void addCalendar(long id, int accessLevel, int primary) {
		ContentValues values = new ContentValues();
		values.put(Calendars._ID, id);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
		values.put(Calendars.IS_PRIMARY, primary);
		provider.insert(Calendars.CONTENT_URI, values);
	}

	/**
	 * The one row of the table whose column holds the value; null matches every row.
	 */
	private ContentValues row(Uri uri, String column, Long value) {
		// The value is bound as a selection argument, and the finally closes the cursor even when
		// the count assertion fails.
		Cursor cursor = value == null ? provider.query(uri, null, null, null, null)
				: provider.query(uri, null, column + " = ?", new String[] { String.valueOf(value) }, null);
		try {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			ContentValues row = new ContentValues();
			// Copies the current row into ContentValues so it can be read after the cursor is
			// closed.
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			return row;
		} finally {
			cursor.close();
		}
	}

	@Test
	public void jsonEventAndItsReminderAreWrittenIntoTheCalendar() throws Exception {
		// Calendar 4 is the only one and is owned and primary, so the event is expected there.
		addCalendar(4, Calendars.CAL_ACCESS_OWNER, 1);
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("title", "Launch");
		event.put("description", "The new model");
		event.put("location", "Stockholm");
		event.put("start", 1893492000000L);
		event.put("end", 1893495600000L);
		event.put("reminder", "900000");

		WSCalendar wsCalendar = new JSONCalendar();
		wsCalendar.setCalendar(new ModernCalendar(context));
		// createCalendar returns the new event's row id, which finds both the event and its
		// reminder.
		long eventId = wsCalendar.createCalendar(event);

		ContentValues stored = row(Events.CONTENT_URI, Events._ID, eventId);
		assertEquals(4, (long) stored.getAsLong(Events.CALENDAR_ID));
		assertEquals("Launch", stored.getAsString(Events.TITLE));
		assertEquals("The new model", stored.getAsString(Events.DESCRIPTION));
		assertEquals("Stockholm", stored.getAsString(Events.EVENT_LOCATION));
		assertEquals(1893492000000L, (long) stored.getAsLong(Events.DTSTART));
		assertEquals(1893495600000L, (long) stored.getAsLong(Events.DTEND));
		// Status and availability, which the map does not give, are stored as confirmed and busy.
		assertEquals(Events.STATUS_CONFIRMED, (long) stored.getAsLong(Events.STATUS));
		assertEquals(Events.AVAILABILITY_BUSY, (long) stored.getAsLong(Events.AVAILABILITY));
		ContentValues reminder = row(Reminders.CONTENT_URI, Reminders.EVENT_ID, eventId);
		assertEquals(15, (long) reminder.getAsLong(Reminders.MINUTES));
		// The reminder's minutes come from 900000 ms, and it uses the alert method.
		assertEquals(Reminders.METHOD_ALERT, (long) reminder.getAsLong(Reminders.METHOD));
	}

	@Test
	public void icsEventIsStoredWithOneReminderPerAlarm() throws Exception {
		addCalendar(1, Calendars.CAL_ACCESS_OWNER, 0);
		String ics = "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nDTSTART:20300101T100000\nDTEND:20300101T110000\n"
				+ "SUMMARY:Concert\nLOCATION:Arena\nBEGIN:VALARM\nTRIGGER:-PT30M\nACTION:DISPLAY\nEND:VALARM\n"
				+ "END:VEVENT\nEND:VCALENDAR\n";
		ModernCalendar calendar = new ModernCalendar(context);

		calendar.storeCalendarEvents(new ICalParser().parseICal(ics));

		// Only one event exists, so it is found without a selection.
		ContentValues stored = row(Events.CONTENT_URI, null, null);
		assertEquals("Concert", stored.getAsString(Events.TITLE));
		assertEquals("Arena", stored.getAsString(Events.EVENT_LOCATION));
		// The ICS times have no zone, so they are expected in the JVM default zone, which this
		// SimpleDateFormat also uses.
		SimpleDateFormat icsTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		assertEquals(icsTime.parse("20300101T100000").getTime(), (long) stored.getAsLong(Events.DTSTART));
		assertEquals(icsTime.parse("20300101T110000").getTime(), (long) stored.getAsLong(Events.DTEND));
		ContentValues reminder = row(Reminders.CONTENT_URI, Reminders.EVENT_ID, (long) stored.getAsLong(Events._ID));
		// TRIGGER -PT30M becomes a 30-minute reminder.
		assertEquals(30, (long) reminder.getAsLong(Reminders.MINUTES));
	}

	@Test
	public void eventsGoToThePrimaryWritableCalendarAndFailWithoutOne() throws Exception {
		// The only calendar is primary but read-only, so hasCalendar is false.
		addCalendar(1, Calendars.CAL_ACCESS_READ, 1);
		ModernCalendar readOnly = new ModernCalendar(context);
		assertFalse(readOnly.hasCalendar());
		JSONCalendar wsCalendar = new JSONCalendar();
		wsCalendar.setCalendar(readOnly);
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("start", 1893492000000L);
		event.put("end", 1893495600000L);
		// Without a writable calendar, createCalendar fails with CALENDAR_EVENT_ADD_FAIL.
		try {
			wsCalendar.createCalendar(event);
			fail();
		} catch (WSCalendarException e) {
			assertEquals(WSCalendarException.ErrorCode.CALENDAR_EVENT_ADD_FAIL, e.getErrorCode());
		}
		// calendarId stays null after the failure.
		assertNull(readOnly.calendarId);

		// Given a contributor calendar that is not primary and an owned primary one, a new
		// ModernCalendar picks 3, the primary writable one.
		addCalendar(2, Calendars.CAL_ACCESS_CONTRIBUTOR, 0);
		addCalendar(3, Calendars.CAL_ACCESS_OWNER, 1);
		assertEquals(Long.valueOf(3), new ModernCalendar(context).calendarId);
	}
}
