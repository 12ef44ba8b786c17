/*
 * Subclasses implement createCalendar to read the source and store events through adCalendar. The
 * field stays null until setCalendar runs, and a later setCalendar call replaces it.
 */
package com.bellemex.internal.calendar;

/**
 * Turns one calendar source into events stored through adCalendar, the device calendar given with
 * setCalendar before createCalendar runs.
 */
public abstract class WSCalendar {

    protected BaseCalendar adCalendar;

    public void setCalendar(BaseCalendar adCalendar) {
        this.adCalendar = adCalendar;
    }

    /**
     * Returns the id of the (last) event stored.
     */
    public abstract long createCalendar(Object calendarSource) throws WSCalendarException;

}
