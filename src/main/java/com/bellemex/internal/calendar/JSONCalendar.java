/*
 * Adds a single event described by a HashMap to the device calendar and returns its id.
 * createCalendar casts the source and builds a JSONEventInfo from it. It then inserts the event
 * and, if a non-null "reminder" entry exists, adds one reminder from that value in milliseconds.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.util.CalendarUtils;

import java.util.HashMap;

public class JSONCalendar extends WSCalendar {
    EventInfo eventInfo;
    HashMap eventMap;
    long eventId;

    @Override
    public  long createCalendar(Object calendarSource) throws WSCalendarException {
        eventMap = convertCalendarSourceToHashMap(calendarSource);
        eventInfo = new JSONEventInfo(eventMap);
        // eventId must be set before addReminder runs, since the reminder is attached to it.
        eventId = addEvent();
        if(hasAnyReminder()) {
            addReminder();
        }
        return eventId;
    }



    private HashMap convertCalendarSourceToHashMap(Object calendarSource) throws WSCalendarException {
        try {
            // Only a non-HashMap fails the cast, giving INVALID_CALENDAR_DATATYPE.
            return (HashMap)calendarSource;
        } catch(ClassCastException exp) {
                throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_CALENDAR_DATATYPE, "JSON");
        }

    }

    private long addEvent() throws WSCalendarException {
        long eventId = adCalendar.addEvent(adCalendar.calendarId,eventInfo);
        if (eventId != 0) {
            return eventId;
        } else {
            throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_EVENT_ADD_FAIL);
        }
    }

    private boolean hasAnyReminder() throws WSCalendarException {
        return eventMap.containsKey("reminder") && eventMap.get("reminder") != null;

    }

    private long addReminder() throws WSCalendarException {

        long reminderValue = getEventReminderValueInLong();
        // Integer division by CalendarUtils' unit drops any partial minute.
        Long minutes= reminderValue / CalendarUtils.MILLISECOND_MINUTE_CONVERTION_UNIT;
        long reminderId = adCalendar.addReminder(eventId, minutes);
        if(reminderId == 0)
            throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_REMINDER_ADD_FAIL);

        return reminderId;
    }

    private long getEventReminderValueInLong() throws WSCalendarException {
        try {
             // Any value whose text is a whole number works, such as a Long or the string
             // "900000"; text like "15m" gives INVALID_LONG.
             String s = eventMap.get("reminder").toString();
            return Long.parseLong(s);

        } catch(NumberFormatException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_LONG, "reminder");
        }

    }


}
