/*
 * Fixed-message subclass of WSException. Its tag replaces the default SDK_ERROR right after super
 * runs.
 */
package com.bellemex.exception;

/**
 * Tagged PERMISSIONS_ERROR: the ad needs a permission that the app has not been granted.
 */
public class InsufficientPermissionException extends WSException
{
	private static final String EXCEPTION_MESSAGE = "the ad needs a permission that is not granted";

	public InsufficientPermissionException()
	{
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
	}
}
