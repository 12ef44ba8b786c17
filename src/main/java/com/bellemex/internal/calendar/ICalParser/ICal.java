/*
 * Holds the result of parsing an iCalendar document: a version and product id, plus four lists
 * into which add() files each parsed component by its lowercased name. Each component's property
 * map becomes an ICalEvent, and only the event list has a getter.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICal {

    private ICalProperty version = null;
    private ICalProperty prodid = null;

    private List<ICalEvent> events;
    private List<ICalEvent> todos;
    private List<ICalEvent> journals;
    private List<ICalEvent> freebusys;

    public ICal() {
        this.events = new ArrayList<ICalEvent>();
        this.todos = new ArrayList<ICalEvent>();
        this.journals = new ArrayList<ICalEvent>();
        this.freebusys = new ArrayList<ICalEvent>();
    }

    public ICalProperty getVersion() {
        return version;
    }

    public void setVersion(ICalProperty version) {
        this.version = version;
    }

    public List<ICalEvent> getEvents() {
        return this.events;
    }

    public void setProdid(ICalProperty prodid) {
        this.prodid = prodid;
    }

    /**
     * Any name other than the four is still turned into an ICalEvent but kept in no list. A
     * ParseException, thrown when dtstart or dtend is missing or unparsable, is printed and the
     * component is dropped.
     */
    public void add(String componentName, Map<String, List<ICalProperty>> prop, List<ICalAlarm> alarms) {
        componentName = componentName.toLowerCase();
        try {
            ICalEvent event = new ICalEvent(prop);

            if (componentName.equals("todo")) {
                this.todos.add(event);
            } else if (componentName.equals("journal")) {
                this.journals.add(event);
            } else if (componentName.equals("freebusy")) {
                this.freebusys.add(event);
            } else if (componentName.equals("event")) {
                this.events.add(event);
            }

            if (alarms != null) {
                event.setAlarms(alarms);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
