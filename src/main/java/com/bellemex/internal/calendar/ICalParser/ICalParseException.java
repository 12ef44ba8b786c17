/*
 * Fixed-message subclass of WSException. The tag is set right after super.
 */
package com.bellemex.internal.calendar.ICalParser;

import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.WSException;

/**
 * Tagged ICS_PARSE_ERROR: the text holds no calendar, or it could not be read.
 */
public class ICalParseException extends WSException {

    private static final String EXCEPTION_MESSAGE = "could not parse the ICS calendar";

    public ICalParseException() {
        super(EXCEPTION_MESSAGE);
        setExceptionType(ExceptionTypes.ICS_PARSE_ERROR);
    }
}
