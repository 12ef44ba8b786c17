/*
 * A WSException tagged BID_ERROR, with the message "no bid found" unless another message is given.
 */
package com.bellemex.exception;

public class WSBidException extends WSException
{
	private static final String EXCEPTION_MESSAGE = "no bid found";

	public WSBidException()
	{
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.BID_ERROR);
	}
	public WSBidException(String message)
	{
		super(message);
		setExceptionType(ExceptionTypes.BID_ERROR);
	}
}
