/*
 * Pins escapeJavaScript: quotes, backslashes, line breaks, tabs and U+2028 become escapes, so the
 * text can sit inside a quoted script string.
 */
package com.bellemex.wisper.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringEscapeUtilsTest
{
	@Test
	public void escapesQuotesBackslashesAndLineBreaks()
	{
		assertEquals("it\\'s \\\"x\\\" a\\\\b\\nc\\r\\n\\t\\u2028",
				StringEscapeUtils.escapeJavaScript("it's \"x\" a\\b\nc\r\n\t\u2028"));
	}
}
