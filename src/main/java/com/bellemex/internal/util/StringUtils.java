/*
 * Static helpers only; the class cannot be instantiated.
 */
package com.bellemex.internal.util;

/**
 * String checks used across the SDK.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isBlank(String text)
	{
		return text == null || text.trim().length() == 0;
	}

	/**
	 * True when Integer.parseInt reads the text.
	 */
	public static boolean isInteger(String text)
	{
		try {
			// Accepts a leading sign but not spaces or decimals: "-12" gives true, while " 12" and
			// "1.5" give false. Null also gives false, since parseInt throws NumberFormatException
			// for it.
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The name a cached media file is stored under.
	 */
	public static String getHashedUrl(String url)
	{
		return IOUtils.getHashedUrl(url);
	}
}
