/*
 * Holds one calendar event's fields, which subclasses fill in and the calendar backend reads when
 * inserting the event.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.util.CalendarUtils;

import java.util.Date;

public abstract class EventInfo {

    protected String title;
    protected String description;
    protected String location;
    protected Date startDate;
    protected Date endDate;
    protected CalendarUtils.EventStatus status;
    protected CalendarUtils.EventTransparency transparency;
    protected String rRule;
    
}
