/*
 * Imports an iCalendar file from a URL into the device calendar and returns the id of an added
 * event. createCalendar casts the source to a URL string, downloads it through HttpManager, parses
 * it with ICalParser, then adds each event and its alarms through adCalendar. The calendar,
 * eventInfo and eventId fields carry state between these steps and are overwritten per event. Each
 * failure is mapped to a WSCalendarException code.
 */
package com.bellemex.internal.calendar;

import com.bellemex.exception.NetworkException;
import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalAlarm;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParseException;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ICSCalendar extends WSCalendar {

    private ICal calendar;

    private HttpManager httpManager;
    private EventInfo eventInfo;
    /**
     * Last stored event id; null until an event is added and not reset between createCalendar
     * calls.
     */
    private Long eventId;
    private final String userAgent;


    public ICSCalendar(HttpManager httpManager, String userAgent) {
        this.httpManager = httpManager;
        this.userAgent = userAgent;
    }

    @Override
    public long createCalendar(Object calendarSource) throws WSCalendarException {
        String url = convertCalendarSourceToString(calendarSource);
        try {
            InputStream in = fetchCalender(url);
            calendar = getCalendar(in);
            storeCalendarEvent();
            // Returns the id of the last event stored, or 0 when the file holds no event.
            return eventId != null ? eventId : 0;
        } catch(FileNotFoundException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.FILE_NOT_FOUND, url);
        } catch(IOException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.IO_EXCEPTION);
        } catch (NetworkException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.NETWORK_EXCEPTION);
        } catch (ICalParseException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.ICS_PARSING_EXP);
        }
    }

    private InputStream fetchCalender(String calenderUrl) throws NetworkException, IOException {

        return getDownloadStream(calenderUrl);
    }

    /**
     * Read failures become ICalParseException here, so createCalendar reports them as
     * ICS_PARSING_EXP rather than IO_EXCEPTION.
     */
    private ICal getCalendar(InputStream in) throws ICalParseException {
        try {
            String s = IOUtils.convertInputStreamToString(in);
            ICalParser parser = new ICalParser();
            return parser.parseICal(s);
        } catch (IOException e) {
            throw new ICalParseException();
        }

    }

    private InputStream getDownloadStream(String downloadUrl) throws IOException, NetworkException {

        //Create target http connection using URL in ICS Response
        return httpManager.getResponseStream(downloadUrl, userAgent);
    }

    private String convertCalendarSourceToString(Object calendarSource) throws WSCalendarException {
        try {
            // A non-String source fails the cast and becomes INVALID_CALENDAR_DATATYPE; a null
            // passes the cast and reaches the download unchanged.
            return (String)calendarSource;
        } catch(ClassCastException exp) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_CALENDAR_DATATYPE, "ICS url");
        }

    }

    private void storeCalendarEvent() throws WSCalendarException {

        List<ICalEvent> events = calendar.getEvents();

        for (ICalEvent event : events) {
            eventInfo = new ICSEventInfo(event);
            // A failed insertion throws out of the loop, so later events are not processed.
            eventId = addEvent();

            // Reminders need a start date because alarm triggers are converted to minutes from it.
            if (eventId != null &&  eventInfo.startDate != null) {
                addReminder(event);
            }
        }
    }

    private Long addEvent() throws WSCalendarException {
        long id = adCalendar.addEvent(adCalendar.calendarId,eventInfo);
        // Zero from the backend signals a failed insertion.
        if (id == 0)
            throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_EVENT_ADD_FAIL);
        return id;
    }

    private void addReminder(ICalEvent event) throws WSCalendarException {
        // Existing reminders on the event are removed before the alarms are added.
        adCalendar.deleteReminders(eventId);
        List<ICalAlarm> alarms = event.getAlarms();
        for (ICalAlarm alarm : alarms) {
            long minutes = alarm.getTriggerDurationInMinutes(event.getStartDate());
            long reminderId = adCalendar.addReminder(eventId, minutes);
            // The first failed reminder aborts the remaining alarms and events.
            if(reminderId == 0)
                throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_REMINDER_ADD_FAIL);
        }
    }
}
