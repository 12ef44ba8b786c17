/*
 * Normalizes the zone suffix first, then tries each fixed pattern in turn. It returns the first
 * result whose strict parse consumes the whole text.
 */
package com.bellemex.internal.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of calendar events: the W3C / ISO 8601 form that ads pass
 * ("2013-12-21T10:00-05:00", seconds, milliseconds and zone optional, or a date alone) and the
 * iCal form ("20131221T100000Z"). Without a zone the time is local.
 */
public final class DateParser
{
	private static final String[] PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd",
		"yyyyMMdd'T'HHmmssZ", "yyyyMMdd'T'HHmmss", "yyyyMMdd"
	};

	private DateParser()
	{
	}

	/**
	 * @return the date, or null when the text is blank or in none of the forms
	 */
	public static Date parse(String date)
	{
		if (StringUtils.isBlank(date)) {
			return null;
		}
		// "Z" and "+hh:mm" zones become "+0000" and "+hhmm", the form that the Z pattern reads.
		String text = date.trim().replaceFirst("[zZ]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// Example: "2013-12-21T10:00-05:00" becomes "2013-12-21T10:00-0500". The first two
		// patterns fail at the dash after the minutes, and "yyyy-MM-dd'T'HH:mmZ" reads it fully.
		for (String pattern : PATTERNS) {
			// A new, strict formatter per pattern: SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date parsed = format.parse(text, position);
			// A non-null date is not enough, because parsing stops at the first unread character.
			// Without this check, "2013-12-21x" would pass as that date under yyyy-MM-dd.
			if (parsed != null && position.getIndex() == text.length()) {
				return parsed;
			}
		}
		return null;
	}
}
