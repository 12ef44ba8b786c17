/*
 * Fixed message, with the default SDK_ERROR tag left in place.
 */
package com.bellemex.exception;

/**
 * The ad queue has no room for more ads.
 */
public class QueueOverflowException extends WSException
{
	private static final String EXCEPTION_MESSAGE = "ad queue is full";

	public QueueOverflowException()
	{
		super(EXCEPTION_MESSAGE);
	}
}
