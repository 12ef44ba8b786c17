/*
 * Defines the device-calendar backend that subclasses implement: they resolve a calendar id and
 * insert events and reminders, while storeCalendarEvents drives a parsed iCalendar through them.
 * Each event is wrapped in an ICSEventInfo and added under the held calendarId. For events with a
 * start date, existing reminders on the returned id are cleared and one reminder per alarm is
 * added.
 */
package com.bellemex.internal.calendar;

import android.content.Context;
import android.net.Uri;

import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalAlarm;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;

import java.util.List;

public abstract class BaseCalendar {
    
    private static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 60000;
    /**
     * Null means no calendar was found; both availability checks read only this field.
     */
    protected Long calendarId;
    protected EventInfo eventInfo;
    protected Context context;

    protected abstract Long getCalendarId(Uri uri);

    public boolean isDeviceHasCalendar() {
        return calendarId != null;
    }

    public boolean hasCalendar() {
        return calendarId != null;
    }

    protected abstract long addEvent(Long calendarId, EventInfo eventInfo);

    protected abstract long addReminder(Long currentEventId, long reminderValue);

    protected abstract void deleteReminders(Long currentEventId);

    protected abstract Uri getCalendarBaseUri();

    protected void storeCalendarEvents(ICal calendar) throws WSCalendarException {
        List<ICalEvent> events = calendar.getEvents();

        for (ICalEvent event : events) {
            long eventId = addEvent(event);

            //Reminder
            if (event.getStartDate() != null) {
                deleteReminders(eventId);
                List<ICalAlarm> alarms = event.getAlarms();
                for (ICalAlarm alarm : alarms) {
                    // Minutes are computed relative to the event's start date, which is why the
                    // null check comes first.
                    long minutes = alarm.getTriggerDurationInMinutes(event.getStartDate());
                    addReminder(eventId, minutes);
                }
            }
        }
    }

    protected long addEvent(ICalEvent event) throws WSCalendarException {
        EventInfo eventInfo = new ICSEventInfo(event);
        return addEvent(calendarId, eventInfo);
    }

}
