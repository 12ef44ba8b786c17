/*
 * Holds one calendar entry (dates, text fields, recurrence rule and alarms), built either from a
 * JSON map of named parameters or from a property map produced by iCalendar parsing. The JSON path
 * leaves every field unset when start or end is blank, and turns a reminder into one ICalAlarm.
 * The property path takes the first value of each property and throws ParseException when dtstart
 * or dtend is absent or malformed.
 */
package com.bellemex.internal.calendar.ICalParser;

import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.DateParser;
import com.bellemex.internal.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ICalEvent {

    private String description;
    private String action;
    private Date startDate;
    private Date endDate;
    private String summary;
    private String location;
    private String recurrenceRule;
    /**
     * Set true by both constructors once their checks pass; it stays false when the JSON
     * constructor returns early.
     */
    private boolean status;
    List<ICalAlarm> alarms;

    public ICalEvent(JSONObject eventParameters) {
        if (eventParameters != null) {
            String timeStart = eventParameters.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.START));
            String timeEnd = eventParameters.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.END));

            // If either is blank, the whole event stays empty: dates, text fields and alarms are
            // left null.
            if (StringUtils.isBlank(timeStart) || StringUtils.isBlank(timeEnd)) {
                return;
            }
            this.startDate = DateParser.parse(timeStart);
            this.endDate = DateParser.parse(timeEnd);
            this.location = eventParameters.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.LOCATION));
            this.summary = eventParameters.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.SUMMARY));
            this.description = eventParameters.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.DESCRIPTION));
            this.status = true;

            this.recurrenceRule = eventParameters.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.RECURRENCE));
            this.recurrenceRule = CalendarUtils.createEventRRule(recurrenceRule);
            String reminderData = eventParameters.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.REMINDER));
            // Alarms stay null when no reminder is given; a reminder that is neither an integer
            // nor a parseable date leaves an empty list.
            if (!StringUtils.isBlank(reminderData)) {
                this.alarms = new ArrayList<ICalAlarm>();
                if (StringUtils.isInteger(reminderData)) {
                    // reminder is given in milliseconds
                    int reminderMinutes = Integer.parseInt(reminderData);
                    // For example, "900000" becomes 15 minutes, and values under 60000 truncate to
                    // 0.
                    reminderMinutes /= ICalAlarm.MILLISECOND_MINUTE_CONVERTION_UNIT;
                    this.alarms.add(new ICalAlarm(reminderMinutes));
                } else if (DateParser.parse(reminderData) != null) {
                    // A date reminder becomes the absolute minute gap between that date and the
                    // start date.
                    this.alarms.add(new ICalAlarm(DateParser.parse(reminderData), this.startDate));
                }
            }
        }
    }

    public ICalEvent(Map<String, List<ICalProperty>> prop) throws ParseException {
        // Keys are looked up exactly in lowercase, so the property map must use lowercase names;
        // absent text properties default to an empty string.
        this.description = this.get(prop, "description", "");
        this.action = this.get(prop, "action", "");
        this.summary = this.get(prop, "summary", "");
        this.location = this.get(prop, "location", "");
        this.recurrenceRule = this.get(prop, "rrule", "");
        this.status = true;
        this.startDate = this.getDate(prop, "dtstart");
        this.endDate = this.getDate(prop, "dtend");

    }

    /**
     * Returns the value of the first property under key, or defaultValue when the key is absent or
     * maps to an empty list.
     */
    private String get(Map<String, List<ICalProperty>> prop, String key, String defaultValue) {
        String val = defaultValue;

        List<ICalProperty> p = prop.get(key);

        if (p != null && !p.isEmpty()) {
            val = p.get(0).getValue();
        }

        return val;
    }


    private Date getDate(Map<String, List<ICalProperty>> prop, String date) throws ParseException {
        // "INVALID" marks an absent property so it can be told apart from a real value.
        String d = this.get(prop, date, "INVALID");
        Date newDate;
        if (d.equals("INVALID")) {
            throw new ParseException("Invalid date on the ICS file", 0);
        } else {
            // Reads local time in the device's default zone, or UTC when the value ends in "Z". A
            // date-only value is read as local midnight. A new formatter is built per call because
            // SimpleDateFormat is not thread-safe.
            DateFormat format = new SimpleDateFormat(d.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
            // Eight characters selects the date-only pattern and any other length the date-time
            // one. DateFormat.parse(String) need not consume the whole text, so a trailing Z is
            // left unread and only switches the zone.
            if (d.endsWith("Z")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
            newDate = format.parse(d);
        }
        return newDate;
    }

    public String getDescription() {
        return description;
    }

    public String getAction() {
        return action;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getSummary() {
        return summary;
    }

    public String getLocation() {
        return location;
    }

    public String getRecurrnceRule() {
        return recurrenceRule;
    }

    public List<ICalAlarm> getAlarms() {
        return alarms;
    }

    public void setAlarms(List<ICalAlarm> alarms) {
        this.alarms = alarms;
    }

    public boolean getStatus() {
        return status;
    }
}
