/*
 * Escapes text one character at a time so that it can sit inside a JavaScript string literal.
 */
package com.bellemex.wisper.utils;

public class StringEscapeUtils
{
	/**
	 * Escapes value for a JavaScript string literal in single or double quotes: quotes, backslashes and
	 * slashes get a backslash, line breaks, tabs and other control characters become escapes.
	 */
	public static String escapeJavaScript(String value)
	{
		if(value == null) return null;

		// Sixteen extra characters of capacity leave room for a few escapes before the builder has
		// to grow.
		StringBuilder escaped = new StringBuilder(value.length() + 16);
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '\'': escaped.append("\\'"); break;
				case '"': escaped.append("\\\""); break;
				case '\\': escaped.append("\\\\"); break;
				// The slash is escaped as well, so text containing a closing script tag cannot end
				// an enclosing script element.
				case '/': escaped.append("\\/"); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '\t': escaped.append("\\t"); break;
				case '\b': escaped.append("\\b"); break;
				case '\f': escaped.append("\\f"); break;
				default:
					if(c < 0x20 || c == '\u2028' || c == '\u2029')
						escaped.append(String.format("\\u%04X", (int) c));
					else
						escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
