/*
 * Keeps an HTTP status next to the NETWORK_ERROR tag. Status 0 marks a failure without a response
 * code.
 */
package com.bellemex.exception;

/**
 * Tagged NETWORK_ERROR. Carries the HTTP status that failed, or 0 when the failure had none.
 */
public class NetworkException extends WSException
{
	private int statusCode;

	public NetworkException(String message)
	{
		// Delegates with status 0, so both constructors set the same tag.
		this(message, 0);
	}

	public NetworkException(String message, int statusCode)
	{
		super(message);
		this.statusCode = statusCode;
		setExceptionType(ExceptionTypes.NETWORK_ERROR);
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
