/*
 * Root of the SDK's checked exceptions. Subclasses pick their tag by calling setExceptionType
 * after super.
 */
package com.bellemex.exception;

/**
 * Base of the SDK's own errors. Each carries an ExceptionTypes tag, SDK_ERROR unless a subclass
 * sets another.
 */
public class WSException extends Exception
{
	private ExceptionTypes exceptionType = ExceptionTypes.SDK_ERROR;

	public WSException(String message)
	{
		super(message);
	}

	public ExceptionTypes getExceptionType()
	{
		return exceptionType;
	}

	/**
	 * Public, so any holder of the exception can retag it after it is thrown.
	 */
	public void setExceptionType(ExceptionTypes exceptionType)
	{
		this.exceptionType = exceptionType;
	}
}
