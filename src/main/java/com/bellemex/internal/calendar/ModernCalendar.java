/*
 * Extends BaseCalendar with the CalendarContract provider. The calendar id is found once, in the
 * constructor, and every event goes to it. addEvent fills the event row, addReminder adds alert
 * rows against an event id, and deleteReminders clears them. All inserts go through insert, which
 * turns provider refusals and permission errors into 0 instead of throwing.
 */
package com.bellemex.internal.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import java.util.TimeZone;

/**
 * The device calendar, written through CalendarContract. Events go into the primary calendar the
 * app may write to, else into the first such calendar. Without one, or without the permission to
 * read the calendars, calendarId stays null. Every insert returns the new row's id, or 0 when it
 * fails.
 */
public class ModernCalendar extends BaseCalendar {

    public ModernCalendar(Context context) {
        this.context = context;
        // Looked up only here, so calendars added or removed later are not seen by this instance.
        this.calendarId = getCalendarId(getCalendarBaseUri());
    }

    @Override
    protected Uri getCalendarBaseUri() {
        return Calendars.CONTENT_URI;
    }

    @Override
    protected Long getCalendarId(Uri uri) {
        Cursor cursor = null;
        try {
            // Contributor access or higher means the app may write to the calendar. The projection
            // puts _ID at index 0 and IS_PRIMARY at index 1.
            cursor = context.getContentResolver().query(uri, new String[]{Calendars._ID, Calendars.IS_PRIMARY},
                    Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    new String[]{String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
            Long firstId = null;
            while (cursor != null && cursor.moveToNext()) {
                // A primary calendar wins at once; otherwise the first writable row is kept. With
                // no rows the result is null.
                if (cursor.getInt(1) == 1) {
                    return cursor.getLong(0);
                }
                if (firstId == null) {
                    firstId = cursor.getLong(0);
                }
            }
            return firstId;
        } catch (SecurityException e) {
            return null;
        } finally {
            // Runs on every path, the early return of a primary id included, so the cursor is
            // always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An event without a start is not stored. A recurring event gets its rule and a duration in
     * place of an end, as the provider requires.
     */
    @Override
    protected long addEvent(Long calendarId, EventInfo eventInfo) {
        // Returns 0, the same value as a failed insert, so callers need not tell the two cases
        // apart.
        if (calendarId == null || eventInfo.startDate == null) {
            return 0;
        }
        long start = eventInfo.startDate.getTime();
        // A missing end falls back to the start, giving a zero-length event.
        long end = eventInfo.endDate != null ? eventInfo.endDate.getTime() : start;
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, eventInfo.title);
        values.put(Events.DESCRIPTION, eventInfo.description);
        values.put(Events.EVENT_LOCATION, eventInfo.location);
        values.put(Events.DTSTART, start);
        // Times are epoch milliseconds; the zone only tells the provider how to show and repeat
        // them.
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        if (TextUtils.isEmpty(eventInfo.rRule)) {
            values.put(Events.DTEND, end);
        } else {
            values.put(Events.RRULE, eventInfo.rRule);
            // The length in whole seconds. An event from 10:00 to 11:00 becomes "P3600S", and a
            // missing end becomes "P0S".
            values.put(Events.DURATION, "P" + ((end - start) / 1000) + "S");
        }
        // The status and transparency numbers are the provider's STATUS_* and AVAILABILITY_*.
        values.put(Events.STATUS, eventInfo.status.getStatus());
        values.put(Events.AVAILABILITY, eventInfo.transparency.getTransparency());
        return insert(Events.CONTENT_URI, values);
    }

    @Override
    protected long addReminder(Long currentEventId, long reminderValue) {
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, currentEventId);
        // The reminder fires this many minutes before the event.
        values.put(Reminders.MINUTES, reminderValue);
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        return insert(Reminders.CONTENT_URI, values);
    }

    @Override
    protected void deleteReminders(Long currentEventId) {
        try {
            // Removes every reminder row of the event, not only those added by one call.
            context.getContentResolver().delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + " = ?",
                    new String[]{String.valueOf(currentEventId)});
        } catch (SecurityException e) {
            // Without the permission there is nothing this app could have added.
        }
    }

    private long insert(Uri uri, ContentValues values) {
        try {
            Uri row = context.getContentResolver().insert(uri, values);
            // The new row's id is the last path segment of the returned URI.
            return row != null ? ContentUris.parseId(row) : 0;
        } catch (SecurityException | IllegalArgumentException e) {
            return 0;
        }
    }

}
