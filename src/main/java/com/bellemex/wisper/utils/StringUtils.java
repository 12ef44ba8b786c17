/*
 * Offers static string helpers only; the private constructor keeps the class from being
 * instantiated.
 */
package com.bellemex.wisper.utils;

/**
 * String checks of the RPC bridge.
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
}
