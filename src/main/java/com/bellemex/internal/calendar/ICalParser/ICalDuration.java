/*
 * Parses the text once, in the constructor, into a signed millisecond count. getTime then adds
 * that count to any date. Text that does not match the pattern, null included, leaves the count at
 * 0.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ICS duration value (RFC 5545), such as "-PT15M", "P1D" or "P1DT2H30M": a sign, then weeks,
 * or days and a time part. A value that is not a duration counts as zero length.
 */
public class ICalDuration {

    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * In the order of regex groups 2 to 6: weeks, days, hours, minutes, seconds.
     */
    private static final long[] UNIT_SECONDS = {7 * 24 * 3600, 24 * 3600, 3600, 60, 1};

    private long milliseconds;

    public ICalDuration(String value) {
        // Trimmed and matched whole; case is ignored, so "p1d" also works. "P" alone matches with
        // no amounts and gives 0.
        Matcher matcher = DURATION.matcher(value == null ? "" : value.trim());
        if (matcher.matches()) {
            long seconds = 0;
            for (int i = 0; i < UNIT_SECONDS.length; i++) {
                // Group 1 is the sign, so unit i reads group i + 2. For "P1DT2H30M" that is 86400
                // + 7200 + 1800 = 95400 s.
                String amount = matcher.group(i + 2);
                if (amount != null) {
                    seconds += Long.parseLong(amount) * UNIT_SECONDS[i];
                }
            }
            // Only a minus sign negates. For example, "-PT15M" gives -900 s, which is -900000 ms.
            milliseconds = ("-".equals(matcher.group(1)) ? -seconds : seconds) * 1000;
        }
    }

    /**
     * The moment this duration away from the given date; a negative duration lies before it.
     */
    public Date getTime(Date relativeTo) {
        // relativeTo must not be null. A duration of -900000 ms on an event at 10:00 gives 09:45.
        return new Date(relativeTo.getTime() + milliseconds);
    }
}
