/*
 * Models a reminder as a lead time in minutes, which is given directly, derived from two dates, or
 * worked out lazily from a trigger property.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.Date;

public class ICalAlarm {

    /**
     * Minutes between the alarm and what it is relative to; 0 means not yet known, so
     * getTriggerDurationInMinutes computes it from trigger.
     */
    private int duration;
    public final static int MILLISECOND_MINUTE_CONVERTION_UNIT = 60000;
    ICalProperty trigger;
    ICalProperty action;
    ICalProperty description;

    public ICalAlarm() {
        this(0);
    }

    public ICalAlarm(int minutes) {
        this.duration = minutes;
    }

    public ICalAlarm(Date alarmDate, Date eventBeginDate) {
        this();
        // Whole minutes with the sign dropped: an alarm 900000 ms before the start gives 900000 /
        // 60000 = 15, and a 90-second gap truncates to 1.
        long difference = (eventBeginDate.getTime() - alarmDate.getTime()) / MILLISECOND_MINUTE_CONVERTION_UNIT;
        this.duration = (int) (difference < 0 ? -difference : difference);
    }

    public long getTriggerDurationInMinutes(Date relativeTo) {
        if (this.duration == 0) {
            String value = this.trigger.getValue();

            ICalDuration duration = new ICalDuration(value);
            Date triggerDate = duration.getTime(relativeTo);

            long difference = (triggerDate.getTime() - relativeTo.getTime()) / MILLISECOND_MINUTE_CONVERTION_UNIT;
            this.duration = (int) (difference < 0 ? -difference : difference);
        }

        return this.duration;
    }


    public void add(String propertyName, ICalProperty prop) {

        if (propertyName.equals("trigger")) {
            this.trigger = prop;
        } else if (propertyName.equals("action")) {
            this.action = prop;
        } else if (propertyName.equals("description")) {
            this.description = prop;
        }
    }
}
