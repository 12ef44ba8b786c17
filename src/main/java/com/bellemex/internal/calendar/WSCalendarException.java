/*
 * A checked exception that carries an ErrorCode and an optional argument string. getErrorMessage
 * joins the two into one text, and callers can branch on getErrorCode instead of parsing that
 * text.
 */
package com.bellemex.internal.calendar;

/**
 * A failure while reading a calendar source or storing its events. The argument names the value
 * or source that failed, where there is one.
 */
public class WSCalendarException extends Exception {

    private final ErrorCode errorCode;
    private final String errorArgument;

    public WSCalendarException(ErrorCode errorCode) {
        // The empty argument makes getErrorMessage print the code alone, for example "Calendar
        // error IO_EXCEPTION".
        this(errorCode, "");
    }

    public WSCalendarException(ErrorCode errorCode, String errorArgument) {
        this.errorCode = errorCode;
        this.errorArgument = errorArgument;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * For example, INVALID_LONG with "start" gives "Calendar error INVALID_LONG: start".
     */
    public String getErrorMessage() {
        // Null and empty arguments are handled alike, so the two-argument constructor given null
        // also leaves out the colon.
        boolean hasArgument = errorArgument != null && !errorArgument.isEmpty();
        return "Calendar error " + errorCode + (hasArgument ? ": " + errorArgument : "");
    }

    public enum ErrorCode {
        OK,
        FILE_NOT_FOUND,
        IO_EXCEPTION,
        NETWORK_EXCEPTION,
        ICS_PARSING_EXP,
        INVALID_CALENDAR_DATATYPE,
        INVALID_LONG,
        INAVLID_STRING,
        CALENDAR_EVENT_ADD_FAIL,
        CALENDAR_REMINDER_ADD_FAIL
    }

}
