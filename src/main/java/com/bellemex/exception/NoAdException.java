/*
 * Sets no tag, so it keeps the default SDK_ERROR.
 */
package com.bellemex.exception;

/**
 * The ad engine answered with an error instead of an ad; the message is its error text.
 */
public class NoAdException extends WSException
{
	public NoAdException(String message)
	{
		super(message);
	}
}
