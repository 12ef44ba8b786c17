/*
 * Fills EventInfo from a HashMap as soon as it is constructed: title, description and location
 * come from String entries, start and end from Long epoch-millisecond entries, and status and
 * transparency are fixed to confirmed and opaque. rRule is not set here.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.util.CalendarUtils;

import java.util.Date;
import java.util.HashMap;

class JSONEventInfo extends EventInfo {

    HashMap eventMap;

    public JSONEventInfo(HashMap eventMap) throws WSCalendarException {
        this.eventMap = eventMap;
        parseCalendarEvent();
    }

    protected void parseCalendarEvent() throws WSCalendarException {

        title = getCurrentEventValueInString("title");
        description = getCurrentEventValueInString("description");
        location = getCurrentEventValueInString("location");
        // The Long is read as milliseconds since the epoch, so 3600000 is one hour after it.
        startDate = new Date(getCurrentEventValueInLong("start"));
        endDate = new Date(getCurrentEventValueInLong("end"));
        status = CalendarUtils.EventStatus.CONFIRMED;
        transparency = CalendarUtils.EventTransparency.OPAQUE;

    }

    private long getCurrentEventValueInLong(String currentEventKey) throws WSCalendarException {
        try {
            // The value must be exactly a Long. An Integer or a missing key raises INVALID_LONG.
            Long temp = (Long)eventMap.get(currentEventKey);
            return temp.longValue();
        } catch(ClassCastException | NullPointerException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_LONG, currentEventKey) ;
        }
    }

    private String getCurrentEventValueInString(String currentEventKey) throws WSCalendarException {
        try {
            // A missing key yields null without error; only a non-String value raises
            // INAVLID_STRING.
            return (String)eventMap.get(currentEventKey);
        } catch(ClassCastException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.INAVLID_STRING,  currentEventKey);
        }
    }
}
