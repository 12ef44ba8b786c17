/*
 * Holds one property, fixed at construction. The map is kept as given, not copied, and only the
 * value has a getter.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.Map;

/**
 * One property line of an ICS component: its name, its value and its parameters.
 */
public class ICalProperty {

    private final String name;
    private final String value;
    private final Map<String, String> parameters;

    public ICalProperty(String name, String value, Map<String, String> parameters) {
        this.name = name;
        this.value = value;
        this.parameters = parameters;
    }

    public String getValue() {
        return value;
    }
}
