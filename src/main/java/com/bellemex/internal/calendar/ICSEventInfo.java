/*
 * Extends EventInfo by copying one parsed ICalEvent's summary, description, location, dates and
 * rule into the fields that calendar writers read. Only the status is derived, from a boolean.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.util.CalendarUtils;

/**
 * The event fields of one parsed ICS event. A parsed event is confirmed; transparency is always
 * OPAQUE, so the time shows as busy.
 */
class ICSEventInfo extends EventInfo {

    public ICSEventInfo(ICalEvent event) {
        title = event.getSummary();
        description = event.getDescription();
        location = event.getLocation();
        startDate = event.getStartDate();
        endDate = event.getEndDate();
        // ModernCalendar stores an end time only when this rule is null or empty; otherwise it
        // stores a duration.
        rRule = event.getRecurrnceRule();
        // A false status gives TENTATIVE.
        status = event.getStatus() ? CalendarUtils.EventStatus.CONFIRMED : CalendarUtils.EventStatus.TENTATIVE;
        transparency = CalendarUtils.EventTransparency.OPAQUE;
    }

}
