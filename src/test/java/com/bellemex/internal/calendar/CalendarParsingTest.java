/*
 * Sets the default time zone to a non-UTC zone for each test and checks ICS parsing, ad JSON
 * events and DateParser against instants that at builds in an explicit zone. Floating times with
 * no Z, offset or TZID are read in the device zone, while Z, offsets and TZID give fixed instants.
 * setUp and tearDown must pair up so the changed default does not leak into other tests.
 */
package com.bellemex.internal.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bellemex.internal.calendar.ICalParser.ICalAlarm;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.util.DateParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules that calendar ads rest on: the dates and alarms read from an ICS file, from an ad's
 * JSON event and from its date strings. The device is not in UTC, so zones show.
 */
public class CalendarParsingTest {

	/**
	 * Any zone other than UTC shows the difference between floating and UTC times; this one is
	 * also the TZID used in the first ICS text.
	 */
	private static final TimeZone DEVICE_ZONE = TimeZone.getTimeZone("Europe/Stockholm");
	private TimeZone zoneBefore;

	@Before
	public void setUp() {
		zoneBefore = TimeZone.getDefault();
		TimeZone.setDefault(DEVICE_ZONE);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zoneBefore);
	}

	/**
	 * month is one-based here and shifted for Calendar's zero-based months, and clear zeroes
	 * seconds and milliseconds so the result compares exactly with parsed dates.
	 */
	private static Date at(TimeZone zone, int year, int month, int day, int hour, int minute) {
		GregorianCalendar calendar = new GregorianCalendar(zone);
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTime();
	}

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	@Test
	public void icsEventKeepsItsZonesRecurrenceAndOneReminderPerAlarm() throws Exception {
		// The SUMMARY line is folded: CRLF followed by a space continues the previous line, so the
		// parser must join it into park.
		String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nDESCRIPTION:Doors open early\r\n"
				+ "DTSTART:20300115T100000Z\r\nDTEND;TZID=Europe/Stockholm:20300115T130000\r\n"
				+ "SUMMARY:Concert in the pa\r\n rk\r\nRRULE:FREQ=WEEKLY;COUNT=3\r\n"
				+ "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\nEND:VALARM\r\n"
				+ "BEGIN:VALARM\r\nTRIGGER;RELATED=START:-P1DT2H\r\nACTION:DISPLAY\r\nEND:VALARM\r\n"
				+ "END:VEVENT\r\nBEGIN:VEVENT\r\nSUMMARY:No start\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

		// The second VEVENT has no DTSTART and is expected to be dropped, leaving one event.
		List<ICalEvent> events = new ICalParser().parseICal(ics).getEvents();

		assertEquals(1, events.size());
		ICalEvent event = events.get(0);
		assertEquals("Concert in the park", event.getSummary());
		// DTSTART ends in Z and is UTC, while DTEND is read in its TZID zone, which here equals
		// the device zone.
		assertEquals(at(UTC, 2030, 1, 15, 10, 0), event.getStartDate());
		assertEquals(at(DEVICE_ZONE, 2030, 1, 15, 13, 0), event.getEndDate());
		assertEquals("FREQ=WEEKLY;COUNT=3", event.getRecurrnceRule());
		List<Long> reminders = new ArrayList<Long>();
		for (ICalAlarm alarm : event.getAlarms()) {
			reminders.add(alarm.getTriggerDurationInMinutes(event.getStartDate()));
		}
		// Triggers before the start give positive minutes: -PT15M is 15, and -P1DT2H is 24*60 +
		// 2*60 = 1560.
		assertEquals("[15, 1560]", reminders.toString());
	}

	@Test
	public void icsPropertyNamesInsideTextAreNotReadAsPropertiesAndAllDayEventsAreKept() throws Exception {
		// Descriptions contain the words location and trigger, which must not be taken for
		// LOCATION or TRIGGER properties.
		String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nDTSTART:20300115T100000\r\n"
				+ "DTEND:20300115T110000\r\nSUMMARY:Launch\r\nDESCRIPTION:The location follows by mail\r\n"
				+ "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\nDESCRIPTION:The alarm will trigger soon\r\nEND:VALARM\r\n"
				+ "END:VEVENT\r\nBEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20300116\r\nDTEND;VALUE=DATE:20300117\r\n"
				+ "SUMMARY:Sale day\r\nBEGIN:VALARM\r\nTRIGGER:-PT1H\r\nACTION:DISPLAY\r\nDESCRIPTION:Reminder\r\nEND:VALARM\r\n"
				+ "END:VEVENT\r\nEND:VCALENDAR\r\n";

		List<ICalEvent> events = new ICalParser().parseICal(ics).getEvents();

		assertEquals(2, events.size());
		// With no LOCATION line the location is an empty string, not null.
		assertEquals("", events.get(0).getLocation());
		assertEquals("The location follows by mail", events.get(0).getDescription());
		assertEquals(15, events.get(0).getAlarms().get(0).getTriggerDurationInMinutes(events.get(0).getStartDate()));
		assertEquals("Sale day", events.get(1).getSummary());
		assertEquals("", events.get(1).getDescription());
		// VALUE=DATE boundaries are taken as midnight in the device zone.
		assertEquals(at(DEVICE_ZONE, 2030, 1, 16, 0, 0), events.get(1).getStartDate());
		assertEquals(at(DEVICE_ZONE, 2030, 1, 17, 0, 0), events.get(1).getEndDate());
	}

	@Test
	public void adJsonEventReadsZonedDatesAndBothKindsOfReminder() throws Exception {
		// start has an offset and no seconds, end has Z and milliseconds, and reminder is a
		// millisecond count given as a string.
		ICalEvent inMilliseconds = new ICalEvent(new JSONObject().put("summary", "Sale")
				.put("start", "2030-01-15T10:00+01:00").put("end", "2030-01-15T10:30:00.000Z").put("reminder", "900000")
				.put("recurrence", new JSONObject().put("frequency", "weekly").put("daysInWeek", "[1,3]").toString()));
		// 10:00 at +01:00 is 09:00 UTC.
		assertEquals(at(UTC, 2030, 1, 15, 9, 0), inMilliseconds.getStartDate());
		assertEquals(at(UTC, 2030, 1, 15, 10, 30), inMilliseconds.getEndDate());
		// 900000 ms is 15 minutes before the start.
		assertEquals(15, inMilliseconds.getAlarms().get(0).getTriggerDurationInMinutes(inMilliseconds.getStartDate()));
		// Weekly on days 1 and 3 becomes BYDAY=MO,WE with a default INTERVAL of 1, each part
		// ending in a semicolon.
		assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=1;", inMilliseconds.getRecurrnceRule());

		// Here the reminder is a time instead of a count: 09:20 before a 10:00 start gives 40
		// minutes, both read in the device zone.
		ICalEvent atADate = new ICalEvent(new JSONObject().put("start", "2030-01-15T10:00:00")
				.put("end", "2030-01-15T11:00:00").put("reminder", "2030-01-15T09:20:00"));
		assertEquals(at(DEVICE_ZONE, 2030, 1, 15, 10, 0), atADate.getStartDate());
		assertEquals(40, atADate.getAlarms().get(0).getTriggerDurationInMinutes(atADate.getStartDate()));

		// A start with minutes but no seconds and no zone is not accepted, so the start date is
		// null.
		assertNull(new ICalEvent(new JSONObject().put("start", "2030-01-15T10:00")).getStartDate());
	}

	@Test
	public void dateParserReadsW3cAndIcsFormsStrictly() {
		// 10:00 at -05:00 is 15:00 UTC.
		assertEquals(at(UTC, 2013, 12, 21, 15, 0), DateParser.parse("2013-12-21T10:00-05:00"));
		assertEquals(at(UTC, 2013, 12, 21, 10, 0), DateParser.parse("20131221T100000Z"));
		// The compact form without Z is floating and is read in the device zone.
		assertEquals(at(DEVICE_ZONE, 2013, 12, 21, 10, 0), DateParser.parse("20131221T100000"));
		assertEquals(at(DEVICE_ZONE, 2013, 12, 21, 0, 0), DateParser.parse("2013-12-21"));
		// Month 13 is rejected rather than rolled over into the next year.
		assertNull(DateParser.parse("2013-13-21"));
		// Trailing text after a valid time makes the whole string fail.
		assertNull(DateParser.parse("2013-12-21T10:00 tomorrow"));
		assertNull(DateParser.parse(" "));
	}
}
