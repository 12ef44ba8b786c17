/*
 * Fixed-message subclass of WSException. The tag is set after super, replacing the default
 * SDK_ERROR.
 */
package com.bellemex.exception;

/**
 * Tagged CONNECTION_LIMIT_ERROR: an ad request came before the request threshold allowed it.
 */
public class BandwidthExceedException extends WSException
{
	private static final String EXCEPTION_MESSAGE = "ad request limit exceeded";

	public BandwidthExceedException()
	{
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.CONNECTION_LIMIT_ERROR);
	}
}
